/*
 * Sends ARS and SMS verification requests to a payment-authentication server and routes the
 * decoded replies back to one registered VPServerCommunicationCallback. reqMsg checks for a phone
 * number, records the Activity and parameters, builds the body with VPCommunicationMakeParam, and
 * hands it with the URL from getReqUrl to a new Trance, which reports back through
 * getResponseData. Replies to the two SP_ID codes store nextOrgCd and then immediately issue the
 * matching ARS or SMS request with the saved parameters, so that request carries the organisation
 * code the server chose. SMS replies store a tid that later retry and confirm bodies read back
 * from this shared instance.
 */
package com.vp.fido.communication;

import android.app.Activity;
import android.content.Context;

import com.vp.fido.VPCManager;
import com.vp.fido.util.Utilities;
import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.auth.common.auth.authinfo.SW_Auth_Info;
import etri.fido.rpclient.exception.RPLog;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class VPCommunication implements Trance.TranceCallback {
	/**
	 * Request codes: each selects a URL in getReqUrl and a body builder in
	 * VPCommunicationMakeParam, and comes back as tranceCode in the response callbacks.
	 */
	public static final int CODE_VP_FIDO_REQ_ARS_SP_ID            = 1;
	public static final int CODE_VP_FIDO_REQ_SMS_SP_ID            = 2;
	public static final int CODE_VP_FIDO_REQ_ARS                  = 100;
	public static final int CODE_VP_FIDO_REQ_ARS_RESULT           = 101;
	public static final int CODE_VP_FIDO_REQ_SMS                  = 200;
	public static final int CODE_VP_FIDO_REQ_SMS_RETRY            = 201;
	public static final int CODE_VP_FIDO_REQ_SMS_CONFIRM          = 300;

	/**
	 * Test and real endpoints use the same paths on different hosts; VPCManager.isTestARSSMS picks
	 * the host for each request.
	 */
	private final String URL_TEST_VP_FIDO_REQ_ARS         = "https://ai-test.payauth.example/ars/arsAuth_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_ARS         = "https://ai.payauth.example/ars/arsAuth_mo.jsp";
	private final String URL_TEST_VP_FIDO_REQ_ARS_RESULT  = "https://ai-test.payauth.example/ars/inqryAuth_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_ARS_RESULT  = "https://ai.payauth.example/ars/inqryAuth_mo.jsp";
	private final String URL_TEST_VP_FIDO_REQ_SMS         = "https://ai-test.payauth.example/sms/reqOtp_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_SMS         = "https://ai.payauth.example/sms/reqOtp_mo.jsp";
	private final String URL_TEST_VP_FIDO_REQ_SMS_RETRY   = "https://ai-test.payauth.example/sms/retryReqOtp_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_SMS_RETRY   = "https://ai.payauth.example/sms/retryReqOtp_mo.jsp";
	private final String URL_TEST_VP_FIDO_REQ_SMS_CONFIRM = "https://ai-test.payauth.example/sms/authOtp_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_SMS_CONFIRM = "https://ai.payauth.example/sms/authOtp_mo.jsp";
	private final String URL_TEST_VP_FIDO_REQ_SP_ID       = "https://ai-test.payauth.example/ratio/nextRatioItem_mo.jsp";
	private final String URL_REAL_VP_FIDO_REQ_SP_ID       = "https://ai.payauth.example/ratio/nextRatioItem_mo.jsp";
	
    private Context mContext;
    /**
     * Built on the first getUsableAAIDs call and reused after that.
     */
    private ArrayList<String> mUsableAAID = null;

	private static VPCommunication mInstance = null;

	/**
	 * The first caller's Context is kept for the life of the process; later calls ignore their
	 * argument. reqMsg sends through the Activity it is given.
	 */
	public static synchronized VPCommunication getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VPCommunication(context);
        }
        return mInstance;
    }
	
    /**
     * Replaced by a new Trance on every reqMsg; getResponseData and getHashResponseData use it, so
     * they always work on the most recent request.
     */
    private Trance mTrance  = null;
    /**
     * Sent as cpHash in every request body except the SP_ID ones; this class has no setter, so it
     * stays "1".
     */
    private String mCpHash  = "1";
    /**
     * Filled from the tid of SMS, retry and confirm replies; retry and confirm bodies send it, so
     * an SMS request must succeed first or they carry an empty tid.
     */
    private String mSMStid  = "";
	/**
	 * Filled from SP_ID replies and sent as arsOrgCd or smsOrgCd; it keeps its last value until
	 * the next SP_ID reply.
	 */
	private String mNextOrgCd = "";
	
	private Activity mActivity;
	/**
	 * Parameters of the latest reqMsg, reused when an SP_ID reply triggers the follow-up ARS or
	 * SMS request.
	 */
	private HashMap<String, String> mPrevReqHashParams;
	private VPServerCommunicationCallback mVPServerCommunicationCallback;
	
    public VPCommunication(Context context) {
    	mContext = context;
	}

	public String getCpHash() {
    	RPLog.i(VPCommunication.class, "getCpHash() mCpHash : " + mCpHash);
    	
		return mCpHash;
	}
	
    public void setSMStid(String tid) {
    	RPLog.i(VPCommunication.class, "setSMStid() tid : " + tid);
    	mSMStid = tid;
	}

	public String getSMStid() {
    	RPLog.i(VPCommunication.class, "getSMStid() mSMStid : " + mSMStid);
    	
		return mSMStid;
	}

	public void setNextOrgCd(String code) {
		RPLog.i(VPCommunication.class, "setNextOrgCd() code : " + code);		
        mNextOrgCd = code;
    }
	
    public String getNextOrgCd() {
    	RPLog.i(VPCommunication.class, "getNextOrgCd() mNextOrgCd : " + mNextOrgCd);    	
        return mNextOrgCd;
    }
    
    public void setActivity(Activity activity) {
    	mActivity = activity;
    }
    
    public Activity getActivity() {
    	return mActivity;
    }
	
	/**
	 * Entry point for every request code. Without a usable phone number the callback receives
	 * tranceCode 0 with responseData "No Phone Number", and nothing is sent. An unknown reqCode or
	 * a missing required parameter raises NullPointerException in the builders or in getReqUrl; it
	 * is caught and logged here, so no request goes out and no callback fires.
	 */
	public void reqMsg(Activity activity, int reqCode, HashMap<String, String> hashParams) {
		if(!UtilitiesForAndroid.isUsablePhNum(activity)) {
			RPLog.i(VPCommunication.class, "Device Have No Phone Number!!");
			
			if(mVPServerCommunicationCallback != null) {
				HashMap<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("responseData", "No Phone Number");
				
				mVPServerCommunicationCallback.getResponseData(0, resultMap);
			}
			
			return;
		}
		
		// Saved before building so an SP_ID reply can replay the same Activity and map.
		resetUsedParam(activity, reqCode, hashParams);
		
		try {
			RPLog.i(VPCommunication.class, "VPCManager.isTest : " + VPCManager.isTestARSSMS);
			RPLog.i(VPCommunication.class, "reqMsg reqCode : " + reqCode);
			RPLog.i(VPCommunication.class, "reqMsg hashParams : " + hashParams.keySet().toString());
            
            VPCommunicationMakeParam vpcmp = new VPCommunicationMakeParam(activity);
            String params = "";
            
            // The same flag also picks the host in getReqUrl, so body and URL always come from the
            // same mode.
            if(VPCManager.isTestARSSMS)
            	params = vpcmp.getSendParamTest(reqCode, hashParams);
            else
            	params = vpcmp.getSendParam(reqCode, hashParams);
            
            RPLog.i(VPCommunication.class, "reqMsg params length : " + params.length());
            
            mTrance = new Trance(activity);
            mTrance.setCallback(this);
            // reqCode is passed along so Trance can hand it back as tranceCode in getResponseData.
            mTrance.sendRaonHttpData(getReqUrl(reqCode), params, reqCode, true);
		} catch (NullPointerException e) {
			RPLog.i(VPCommunication.class, "reqMsg exception : " + e.toString());
		}
	}
	
	/**
	 * Trance callback. Error replies are passed on raw under "responseData"; other replies are
	 * first decrypted and parsed into a map. For codes 1 and 2 a follow-up request is started
	 * before the caller is told, so the callback sees the SP_ID result and later a second reply
	 * for code 100 or 200.
	 */
	@Override
	public void getResponseData(String responseData, int tranceCode, int tranceType) {
		RPLog.i(VPCommunication.class, "getResponseData responseData : " + responseData);
		RPLog.i(VPCommunication.class, "getResponseData tranceCode : " + tranceCode);
		RPLog.i(VPCommunication.class, "getResponseData tranceType : " + tranceType);
		
        if(mTrance.checkErrorResponseData(responseData)) {
			RPLog.i(VPCommunication.class, "getResponseData response error");
			
			if(mVPServerCommunicationCallback != null) {
				HashMap<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("responseData", responseData);
				mVPServerCommunicationCallback.getResponseData(tranceCode, resultMap);
			}
        } else {
			HashMap<String, String> resultMap = getHashResponseData(responseData);
			
			switch (tranceCode) {			
			case CODE_VP_FIDO_REQ_ARS_SP_ID:
				// Must be set before reqMsg so the ARS body built next carries this value as
				// arsOrgCd.
				setNextOrgCd(resultMap.get(VPCommunicationMakeParam.nextOrgCd));
				reqMsg(getActivity(), CODE_VP_FIDO_REQ_ARS, mPrevReqHashParams);
				break;
				
			case CODE_VP_FIDO_REQ_SMS_SP_ID:
				setNextOrgCd(resultMap.get(VPCommunicationMakeParam.nextOrgCd));
				reqMsg(getActivity(), CODE_VP_FIDO_REQ_SMS, mPrevReqHashParams);
				break;

			// All three SMS replies refresh the stored tid, so a later retry or confirm uses the
			// tid from the latest reply; a reply without a tid stores null.
			case CODE_VP_FIDO_REQ_SMS:
			case CODE_VP_FIDO_REQ_SMS_RETRY:
			case CODE_VP_FIDO_REQ_SMS_CONFIRM:
				setSMStid(resultMap.get(VPCommunicationMakeParam.tid));
				break;

			default:
				break;
			}
			
			// Called for every non-error reply, including the SP_ID ones after their follow-up
			// request has been started.
			if(mVPServerCommunicationCallback != null)
				mVPServerCommunicationCallback.getResponseData(tranceCode, resultMap);
        }
	}
	
	/**
	 * Keeps the caller's map itself, so changes the caller later makes to it show up in a replayed
	 * request.
	 */
	private void resetUsedParam(Activity activity, int reqCode, HashMap<String, String> hashParams) {
		setActivity(activity);
		mPrevReqHashParams = new HashMap<String, String>();
		mPrevReqHashParams = hashParams;
	}
	
    /**
     * Maps a request code to the test or real endpoint. Both SP_ID codes share one URL and are
     * told apart only by the authTpcd they send; any other code throws NullPointerException, which
     * reqMsg catches.
     */
    private String getReqUrl(int reqCode) {
    	if(VPCManager.isTestARSSMS) {
            switch (reqCode) { 
            case CODE_VP_FIDO_REQ_ARS:
            	return URL_TEST_VP_FIDO_REQ_ARS;
            	
			case CODE_VP_FIDO_REQ_ARS_RESULT:
				return URL_TEST_VP_FIDO_REQ_ARS_RESULT;
            	
            case CODE_VP_FIDO_REQ_SMS:            	
            	return URL_TEST_VP_FIDO_REQ_SMS;
            	
            case CODE_VP_FIDO_REQ_SMS_RETRY:
            	return URL_TEST_VP_FIDO_REQ_SMS_RETRY;
            	
            case CODE_VP_FIDO_REQ_SMS_CONFIRM:
            	return URL_TEST_VP_FIDO_REQ_SMS_CONFIRM;

            case CODE_VP_FIDO_REQ_ARS_SP_ID:
            	return URL_TEST_VP_FIDO_REQ_SP_ID;

            case CODE_VP_FIDO_REQ_SMS_SP_ID:
            	return URL_TEST_VP_FIDO_REQ_SP_ID;

            default:
    			throw new NullPointerException();
            }  	
    	} else {
            switch (reqCode) { 
            case CODE_VP_FIDO_REQ_ARS:
            	return URL_REAL_VP_FIDO_REQ_ARS;
            	
			case CODE_VP_FIDO_REQ_ARS_RESULT:
				return URL_REAL_VP_FIDO_REQ_ARS_RESULT;
            	
            case CODE_VP_FIDO_REQ_SMS:
            	return URL_REAL_VP_FIDO_REQ_SMS;
            	
            case CODE_VP_FIDO_REQ_SMS_RETRY:
            	return URL_REAL_VP_FIDO_REQ_SMS_RETRY;
            	
            case CODE_VP_FIDO_REQ_SMS_CONFIRM:
            	return URL_REAL_VP_FIDO_REQ_SMS_CONFIRM;

            case CODE_VP_FIDO_REQ_ARS_SP_ID:
            	return URL_REAL_VP_FIDO_REQ_SP_ID;

            case CODE_VP_FIDO_REQ_SMS_SP_ID:
            	return URL_REAL_VP_FIDO_REQ_SP_ID;

            default:
    			throw new NullPointerException();
            }  		
    	}
	}
    
	/**
	 * Decrypts the reply with the Trance's HTTP client, URL-decodes it as EUC-KR and splits it
	 * using '&' between pairs and '=' inside a pair, the same layout the request bodies use. If
	 * decoding throws, the decoded string stays empty and that empty text is what gets split.
	 */
	private HashMap<String, String> getHashResponseData(String responseData) {
		String resultDecryptStr = "";
		String resultDecryptStrDecodeStr = "";
		
		// trim removes surrounding whitespace, such as a trailing newline, before decryption.
		resultDecryptStr = mTrance.getRaonHttpClient().decryptData(responseData.trim());
		
		try {
			resultDecryptStrDecodeStr = URLDecoder.decode(resultDecryptStr, "euc-kr");
		} catch (Exception e) {
			RPLog.i(VPCommunication.class, e.toString());
		}

		RPLog.i(VPCommunication.class, "getResponseData resultDecryptStr length : " + (resultDecryptStr == null ? 0 : resultDecryptStr.length()));
		RPLog.i(VPCommunication.class, "getResponseData resultDecryptStrDecodeStr length : " + resultDecryptStrDecodeStr.length());
		
		HashMap<String, String> resDataMap = Utilities.pairMapByDelim(resultDecryptStrDecodeStr.trim(), "&", "=");			
		return resDataMap;
	}
	
	public void setVPServerCommunicationCallback(VPServerCommunicationCallback callback) {
		mVPServerCommunicationCallback = callback;
	}
	
	/**
	 * Forwards Trance's request-data notice to the registered callback, if there is one.
	 */
	@Override
	public void getRequestData() {
		if(mVPServerCommunicationCallback != null)
			mVPServerCommunicationCallback.getRequestData();
	}
	
	/**
	 * Implemented by the caller: getResponseData receives the request code, or 0 when no phone
	 * number is available, together with either the parsed reply or a single "responseData" entry.
	 */
	public interface VPServerCommunicationCallback extends Serializable {
		void getRequestData();
		void getResponseData(int tranceCode, HashMap<String, String> resultMap);
	}

	/**
	 * pkgName is not used. The first call creates a one-element list holding SECP256R1_RAW_AAID,
	 * and every call returns that same list object, so changes a caller makes to it persist.
	 */
	public ArrayList<String> getUsableAAIDs(String pkgName) {
		// Fixed list of usable AAIDs
		if(mUsableAAID == null) {
			mUsableAAID = new ArrayList<String>();
			
			mUsableAAID.add(SW_Auth_Info.SECP256R1_RAW_AAID);

			return mUsableAAID;
		} else {
			return mUsableAAID;
		}
	}
}
