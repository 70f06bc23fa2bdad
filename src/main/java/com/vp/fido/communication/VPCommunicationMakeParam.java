/*
 * Builds the plain key=value&key=value request bodies for each request code of VPCommunication.
 * getSendParam and getSendParamTest dispatch on the code to private builders, which combine values
 * supplied by the caller, device data from UtilitiesForAndroid, and state kept in the
 * VPCommunication instance (cpHash, the stored SMS tid, nextOrgCd). Values are concatenated as
 * they are, without URL encoding, except userName, which is first re-read as ISO-8859-1.
 */
package com.vp.fido.communication;

import android.app.Activity;

import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.rpclient.exception.RPLog;

import java.util.HashMap;

public class VPCommunicationMakeParam {
	/**
	 * These keys are used in request bodies, and tid and nextOrgCd are also used when
	 * VPCommunication reads reply maps.
	 */
	public static final String cpHash       = "cpHash";        // CP해쉬값
	public static final String svcCd        = "svcCd";         // 상점코드
	public static final String tid          = "tid";           // 거래번호	
	public static final String mphono       = "mphono";        // 회원휴대전화번호
	public static final String userIdKey    = "userIdKey";     // 회원아이디
	public static final String userName     = "userName";      // 회원성명
	public static final String payAmt       = "payAmt";        // 결제금액
	public static final String cardCode     = "cardCode";      // 카드번호
	public static final String issuerCode   = "issuerCode";    // 발급사코드
	public static final String trgtSvcCd    = "trgtSvcCd";     // ARS인증대상
	public static final String arsOrgCd     = "arsOrgCd";      // ARS요청기관
	public static final String sessionId    = "sessionId";     // 디바이스ID
	public static final String telCo        = "telCo";         // 이동통신사
	public static final String rcvTelNo     = "rcvTelNo";      // 수신전화번호
	public static final String userIpAddr   = "userIpAddr";    // 회원IP주소
	public static final String birthDate    = "birthDate";     // 생년월일
	public static final String nationTpcd   = "nationTpcd";    // 내외국인구분코드
	public static final String genderTpcd   = "genderTpcd";    // 성별구분코드
	public static final String sndTelNo     = "sndTelNo";      // 발신전화번호
	public static final String smsOrgCd     = "smsOrgCd";      // SMS기관코드
	public static final String otp          = "otp";           // OTP코드
	public static final String authTpcd     = "authTpcd";      // 인증구분
	public static final String nextOrgCd    = "nextOrgCd";     // 다음순서기관코드
	public static final String resultCode   = "resultCode";	   // 결과코드
	public static final String resultMsg    = "resultMsg";     // 결과메세지
	
	private Activity mActivity;
	private VPCommunication mVPCommunication;
	
	/**
	 * Uses getInstance, so it reads state from the instance that already exists; the Activity
	 * given here is used only if no instance exists yet, and for device lookups.
	 */
	public VPCommunicationMakeParam(Activity activity) {
		mActivity = activity;
		mVPCommunication = VPCommunication.getInstance(mActivity);
	}
	
	/**
	 * Real-mode dispatch; an unknown code throws NullPointerException, which reqMsg catches and
	 * logs.
	 */
	public String getSendParam(int reqCode, HashMap<String, String> params) {
		switch (reqCode) {
        case VPCommunication.CODE_VP_FIDO_REQ_ARS:	            	
        	return getReqARSParam(params);
        	
		case VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT:
			return getReqARSResultParam(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS:            	
        	return getReqSMSParam(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS_RETRY:
        	return getReqSMSRetryParam(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS_CONFIRM:
        	return getReqSMSConfrimParam(params);

		case VPCommunication.CODE_VP_FIDO_REQ_ARS_SP_ID:
			return getReqSPIdConfrimParam(params);

		case VPCommunication.CODE_VP_FIDO_REQ_SMS_SP_ID:
			return getReqSPIdConfrimParam(params);

		default:
			throw new NullPointerException();
		}  	
	}
	
	/**
	 * Test-mode dispatch. Each Test builder builds the same string as its real-mode counterpart,
	 * so the two modes differ only in the URL VPCommunication chooses, and a body change has to go
	 * into both builders to keep it that way.
	 */
	public String getSendParamTest(int reqCode, HashMap<String, String> params) {
		switch (reqCode) {
        case VPCommunication.CODE_VP_FIDO_REQ_ARS:	            	
        	return getReqARSParamTest(params);
        	
		case VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT:
			return getReqARSResultParamTest(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS:            	
        	return getReqSMSParamTest(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS_RETRY:
        	return getReqSMSRetryParamTest(params);
        	
        case VPCommunication.CODE_VP_FIDO_REQ_SMS_CONFIRM:
        	return getReqSMSConfrimParamTest(params);

		case VPCommunication.CODE_VP_FIDO_REQ_ARS_SP_ID:
			return getReqSPIdConfrimParamTest(params);

		case VPCommunication.CODE_VP_FIDO_REQ_SMS_SP_ID:
			return getReqSPIdConfrimParamTest(params);

		default:
			throw new NullPointerException();
		}  	
	}
	
	/**
	 * Requires svcCd, userIdKey, payAmt, cardCode and issuerCode in params, because a missing one
	 * fails at trim with NullPointerException. tid is not trimmed, and a missing tid is written as
	 * the text "null".
	 */
	private String getReqARSParam(HashMap<String, String> params) {
		String result = "";
		// userName is optional here: null makes getEncodedUserName return an empty string.
		String encodeUserName = getEncodedUserName(params.get(userName));
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += svcCd + "=" + params.get(svcCd).trim() + "&";
		result += tid + "=" + params.get(tid) + "&";
		// mphono is read from the device, not from params.
		result += mphono + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += userIdKey + "=" + params.get(userIdKey).trim() + "&";
		result += userName + "=" + encodeUserName + "&";
		result += payAmt + "=" + params.get(payAmt).trim() + "&";
		result += cardCode + "=" + params.get(cardCode).trim() + "&";
		result += issuerCode + "=" + params.get(issuerCode).trim() + "&";
		// trgtSvcCd is fixed at "02". arsOrgCd comes from the last SP_ID reply, or is empty if
		// none has arrived yet.
		result += trgtSvcCd + "=" + "02";
		
		result += "&" + arsOrgCd + "=" + mVPCommunication.getNextOrgCd();
		
		return result;
	}
	
	/**
	 * Example: with the initial cpHash "1" and tid "T1" this returns "cpHash=1&tid=T1".
	 */
	private String getReqARSResultParam(HashMap<String, String> params) {
		String result = "";

		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += tid + "=" + params.get(tid);
		
		return result;
	}
	
	/**
	 * Requires telCo, birthDate, nationTpcd and genderTpcd. sessionId, the IP address and both the
	 * receiving and sending numbers come from the device.
	 */
	private String getReqSMSParam(HashMap<String, String> params) {
		String result = "";
		String encodeUserName = getEncodedUserName(params.get(userName));
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += telCo + "=" + params.get(telCo).trim() + "&";
		result += rcvTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += userName + "=" + encodeUserName + "&";
		result += userIpAddr + "=" + UtilitiesForAndroid.getIP(mActivity) + "&";
		result += birthDate + "=" + params.get(birthDate).trim() + "&";
		result += nationTpcd + "=" + params.get(nationTpcd).trim() + "&";
		result += genderTpcd + "=" + params.get(genderTpcd).trim() + "&";
		result += sndTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		// smsOrgCd carries the nextOrgCd stored from the SMS_SP_ID reply that starts this request.
		result += smsOrgCd + "=" + mVPCommunication.getNextOrgCd();
		
		return result;
	}
	
	/**
	 * The tid comes from the VPCommunication instance, where it was stored from the previous SMS
	 * reply, not from params.
	 */
	private String getReqSMSRetryParam(HashMap<String, String> params) {
		String result = "";
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += tid + "=" + mVPCommunication.getSMStid() + "&";
		result += rcvTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += birthDate + "=" + params.get(birthDate).trim() + "&";
		result += nationTpcd + "=" + params.get(nationTpcd).trim() + "&";
		result += genderTpcd + "=" + params.get(genderTpcd).trim() + "&";
		result += sndTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity);
		
		return result;
	}
	
	/**
	 * Sends the user's trimmed otp with the stored SMS tid; otp must be present.
	 */
	private String getReqSMSConfrimParam(HashMap<String, String> params) {
		String result = "";
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += tid + "=" + mVPCommunication.getSMStid() + "&";
		result += otp + "=" + params.get(otp).trim();
		
		return result;
	}
	
	/**
	 * Maps authTpcd case-insensitively after trimming: " ars " gives "authTpcd=0002", "sms" gives
	 * "authTpcd=0001", and any other value gives "authTpcd=" with no value. A missing authTpcd
	 * throws NullPointerException.
	 */
	private String getReqSPIdConfrimParam(HashMap<String, String> params) {
		String result = "";
		String param = "";
		
		if("ARS".equals(params.get(authTpcd).trim().toUpperCase())) {
			param = "0002";
		} else if("SMS".equals(params.get(authTpcd).trim().toUpperCase())) {
			param = "0001";
		}
		
		result += authTpcd + "=" + param;
		
		return result;
	}
	
	/**
	 * Test-mode twin of getReqARSParam, with identical output and the same required keys.
	 */
	private String getReqARSParamTest(HashMap<String, String> params) {
		String result = "";
		String encodeUserName = getEncodedUserName(params.get(userName));
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += svcCd + "=" + params.get(svcCd).trim() + "&";
		result += tid + "=" + params.get(tid) + "&";
		result += mphono + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += userIdKey + "=" + params.get(userIdKey).trim() + "&";
		result += userName + "=" + encodeUserName + "&";
		result += payAmt + "=" + params.get(payAmt).trim() + "&";
		result += cardCode + "=" + params.get(cardCode).trim() + "&";
		result += issuerCode + "=" + params.get(issuerCode).trim() + "&";
		result += trgtSvcCd + "=" + "02";
		
		result += "&" + arsOrgCd + "=" + mVPCommunication.getNextOrgCd();
		
		return result;
	}
	
	private String getReqARSResultParamTest(HashMap<String, String> params) {
		String result = "";

		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += tid + "=" + params.get(tid);
		
		return result;
	}
	
	/**
	 * Test-mode twin of getReqSMSParam, also relying on nextOrgCd from the SMS_SP_ID reply.
	 */
	private String getReqSMSParamTest(HashMap<String, String> params) {
		String result = "";
		String encodeUserName = getEncodedUserName(params.get(userName));
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += telCo + "=" + params.get(telCo).trim() + "&";
		result += rcvTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += userName + "=" + encodeUserName + "&";
		result += userIpAddr + "=" + UtilitiesForAndroid.getIP(mActivity) + "&";
		result += birthDate + "=" + params.get(birthDate).trim() + "&";
		result += nationTpcd + "=" + params.get(nationTpcd).trim() + "&";
		result += genderTpcd + "=" + params.get(genderTpcd).trim() + "&";
		result += sndTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += smsOrgCd + "=" + mVPCommunication.getNextOrgCd();
		
		return result;
	}
	
	private String getReqSMSRetryParamTest(HashMap<String, String> params) {
		String result = "";
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += tid + "=" + mVPCommunication.getSMStid() + "&";
		result += rcvTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity) + "&";
		result += birthDate + "=" + params.get(birthDate).trim() + "&";
		result += nationTpcd + "=" + params.get(nationTpcd).trim() + "&";
		result += genderTpcd + "=" + params.get(genderTpcd).trim() + "&";
		result += sndTelNo + "=" + UtilitiesForAndroid.getHpNum(mActivity);
		
		return result;
	}
	
	private String getReqSMSConfrimParamTest(HashMap<String, String> params) {
		String result = "";
		
		result += cpHash + "=" + mVPCommunication.getCpHash() + "&";
		result += sessionId + "=" + UtilitiesForAndroid.getDeviceId(mActivity) + "&";
		result += tid + "=" + mVPCommunication.getSMStid() + "&";
		result += otp + "=" + params.get(otp).trim();
		
		return result;
	}
	
	private String getReqSPIdConfrimParamTest(HashMap<String, String> params) {
		String result = "";
		String param = "";
		
		if("ARS".equals(params.get(authTpcd).trim().toUpperCase())) {
			param = "0002";
		} else if("SMS".equals(params.get(authTpcd).trim().toUpperCase())) {
			param = "0001";
		}
		
		result += authTpcd + "=" + param;
		
		return result;
	}
		
	/**
	 * Takes the bytes of userName in the default charset (UTF-8 on Android) and reads each byte as
	 * one ISO-8859-1 character, so a Hangul syllable of three UTF-8 bytes becomes three
	 * characters. A null name or a conversion error is logged and yields an empty string.
	 */
	private String getEncodedUserName(String userName) {
		String result = "";
		
		try {
			result = new String(userName.getBytes(), "ISO-8859-1");
		} catch (Exception e) {
       	 	RPLog.i(VPCommunication.class, "getEncodedUserName() exception : " + e.toString());
		}
		
		return result;
	}
}
