/*
 * Runs one FIDO UAF registration, authentication or deregistration, from device checks through the
 * relying-party server and back to the UAF client. Each constructor calls onCreate, which queues a
 * permission check on mInitHandler. The handler checks the phone number and network and issues an
 * ASM GetInfo request when the authenticator table is empty. It then sends a DISCOVER intent
 * through UAFClient, and resResultIntent handles that result: it builds the usable authenticator
 * list, reads the operation code from reqIntent and derives the user name. The handler then sends
 * a GetUAFRequest to the request URL, forwards the server's UAF request to the client, posts the
 * client's response to the result URL and broadcasts outcomes through VerifyResultPublisher.
 * Instance fields such as mType, mMessage, mChannelBinding, temp_client and selectedclient carry
 * state between these asynchronous steps, and static fields are shared by all instances.
 */
package com.vp.fido;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.vp.fido.asm.request.AAIDInfo;
import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.publisher.InitASMResultPublisher;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.util.ASMUtility;
import com.vp.fido.util.PreferenceUtil;
import com.vp.fido.util.Utilities;
import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.auth.asm.api.ASMProcessor;
import etri.fido.auth.auth.api.UVConst;
import etri.fido.auth.common.auth.authinfo.SW_Auth_Info;
import etri.fido.auth.common.asm.command.ASMRequest;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.client.process.UAFClient;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.https.HTTPRequest;
import etri.fido.https.IHTTPCallback;
import etri.fido.rpclient.PropertiesManager;
import etri.fido.rpclient.exception.RPException;
import etri.fido.rpclient.exception.RPLog;
import etri.fido.uaf.application.Authenticator;
import etri.fido.uaf.application.DiscoveryData;
import etri.fido.uaf.application.GetUAFRequest;
import etri.fido.uaf.application.ReturnUAFRequest;
import etri.fido.uaf.application.SendUAFResponse;
import etri.fido.uaf.application.ServerResponse;
import etri.fido.uaf.application.StatusCode;
import etri.fido.uaf.application.UAFContext;
import etri.fido.uaf.application.UAFMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Passes itself to ASMProcessor and UAFClient; resResultIntent overrides a method of
 * IntentInterfaceClass and is where results for the Constants.GetInfo and REQRESVALUE request
 * codes are handled.
 */
public class VPClient extends IntentInterfaceClass implements ActivityCompat.OnRequestPermissionsResultCallback {

	//Create Option Code Meta data
	public static final int REQLISTVALUE = 3000;
	/**
	 * REQRESVALUE is the request code given to both UAFClient constructions in this class and
	 * matched again in resResultIntent; dispatchRequest ignores REQLISTVALUE and any other value.
	 */
	public static final int REQRESVALUE= 3500;
	 
	/**
	 * These start out holding the extra key names. mType, mMessage and mChannelBinding are
	 * overwritten before each operation send, while mOrigin and mResCode are not reassigned in
	 * this class, so sendIntentToFClient sends mOrigin's initial text and reads the response code
	 * under the responseCode key.
	 */
	private String 	mType    	  = "Type";
	private String 	mMessage      = "message";
	private String 	mOrigin       = "origin";
	private String 	mChannelBinding = "channelBindings";
	private String 	mResCode = "responseCode";

	/**
	 * deviceID is filled on HANDLER_MSG_PERMISSION_RESULT and goes into every server request
	 * context; selectedclient is the package the last client intent was addressed to, used in
	 * resResultIntent to reject replies from other packages.
	 */
	private String 	deviceID, selectedclient;
	/**
	 * The last intent sent to UAFClient; sendResultToFClient reuses and modifies this same object,
	 * so sendIntentToFClient must have run first.
	 */
	private Intent temp_client;
	private String mOPCode = null;
	/**
	 * These three are static, so all VPClient instances in the process share them; once
	 * mUsableAuthList is non-null, later instances skip discovery in initAAIDInfo.
	 */
	private static String mPkgName;
	private static String authID;
	private static ArrayList<Authenticator> mUsableAuthList;
	private Activity mContext;

	/**
	 * Message codes for mInitHandler; each one is one step of the sequential init and dispatch
	 * flow.
	 */
	private static final int HANDLER_MSG_DEREG_ALL = 0;
	private static final int HANDLER_MSG_DISPATCH_OPERATION = 1;
	private static final int HANDLER_MSG_PERMISSION_CHECK = 2;
	private static final int HANDLER_MSG_PERMISSION_RESULT = 3;
	/**
	 * Request code that onRequestPermissionsResult uses to recognise the READ_PHONE_STATE request.
	 */
	private static final int REQUEST_READ_PHONE_STATE_PERMISSION = 255;

	/**
	 * Base64URL form of the string from getUserInfo, set in setUserInfo before any server request
	 * is built from it.
	 */
	private String mUserID;
	private PreferenceUtil mPrefUtil;
	
	/**
	 * Set to null by clear(); mAsmProcessor holds the ASMProcessor created by getInfo until then.
	 */
	private UAFClient  mUafClient = null;
	private ASMProcessor mAsmProcessor = null;
	
	/**
	 * Order matters: mContext must be set before the DB helper, preferences and handler steps use
	 * it, and m_dbHelper must exist before initAAIDInfo reads the authenticator table.
	 */
	private void onCreate() {
		RPLog.i(VPClient.class,"======================== onCreate() ========================");

		// get Activity.
		mContext = VPCManager.getActivity();

		m_dbHelper = ASMDBHelper.getInstance(mContext);
		mPkgName = mContext.getPackageName();
		mPrefUtil = new PreferenceUtil(mContext);

		// The permission check is only queued, so it runs after the constructor returns and after
		// getFacetID below, whose return value is discarded here.
		mInitHandler.sendEmptyMessage(HANDLER_MSG_PERMISSION_CHECK);
		getFacetID();
		return;
	}
	
	public VPClient() {
		onCreate();
	}
	
	/**
	 * Each Intent constructor gives the intent (and request type) to IntentInterfaceClass before
	 * onCreate starts the flow.
	 */
	public VPClient(Intent intent) {
		super(intent);
		onCreate();
	}
	
	public VPClient(int reqType, Intent intent) {
		super(reqType, intent);
		onCreate();
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * VPClient; every sendEmptyMessage returns at once and its step runs later on that thread, one
	 * message at a time.
	 */
	Handler mInitHandler = new Handler(){
    	
		public void handleMessage(Message msg) {
			super.handleMessage(msg) ;
			switch (msg.what){
			// Reached from setUserInfo when first-run init has not finished; it only marks init
			// finished and publishes the init result, and does not dispatch the pending operation.
			case HANDLER_MSG_DEREG_ALL:
    			RPLog.i(VPClient.class, "mInitHandler handle HANDLER_MSG_DEREG_ALL msg");
    			
				// 최초 초기화 완료 flag 설정
				mPrefUtil.setFirstExeInitFinished(true);
				
				// 앱으로 초기화 완료 결과 전달
				InitASMResultPublisher.getInstance().setNewInitASMyResult();
				
				break;
				
				
				
			// mOPCode comes from dispatchOperation; matching ignores case, and an unrecognised
			// code falls through without any broadcast.
			case HANDLER_MSG_DISPATCH_OPERATION:
				RPLog.i(VPClient.class, "mInitHandler handle HANDLER_MSG_DISPATCH_OPERATION msg mOPCode : " + mOPCode);
				
    			if(mOPCode != null) {
    				if(mOPCode.equalsIgnoreCase("Reg")) {
    					reqRegistToServer();
    				} else if(mOPCode.equalsIgnoreCase("Auth")) {
    					reqAuthToServer();
    				} else if(mOPCode.equalsIgnoreCase("Dereg")) {
    					reqDeRegistToServer();
    				}
    			} else {
    				RPLog.i(VPClient.class, "bundle have no valid op code");
    			}

				break;
			
			// On API 23 and later the next step waits for the permission; when
			// checkReadPhoneStatePermission returns false a system request is made instead, and
			// onRequestPermissionsResult posts HANDLER_MSG_PERMISSION_RESULT on grant.
			case HANDLER_MSG_PERMISSION_CHECK:
				RPLog.i(VPClient.class, "mInitHandler handle HANDLER_MSG_PERMISSION_CHECK");
				// 6.0 이상 버전은 READ_PHONE_STATE 권한 요청함
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            // Check if the READ_PHONE_STATE permission has been granted
		            if (checkReadPhoneStatePermission()) {
		                // CALL METHOD THAT USES PERMISSION
		            	mInitHandler.sendEmptyMessage(HANDLER_MSG_PERMISSION_RESULT);
		            }
		        } else { // 그 이하 버전은 permission 이 AndroidManifest 에서 설정되어 바로 수행 가능
		        	mInitHandler.sendEmptyMessage(HANDLER_MSG_PERMISSION_RESULT);
		        }
				break;
				
				
			// Each failing check broadcasts an error and returns, so initAAIDInfo runs only when a
			// phone number is usable (or isSupportNoPN allows none) and a network is connected.
			case HANDLER_MSG_PERMISSION_RESULT:
				RPLog.i(VPClient.class, "mInitHandler handle HANDLER_MSG_PERMISSION_RESULE");
				
				// 단말에 설정된 ID값을 읽어옴
				deviceID = UtilitiesForAndroid.getDeviceId(mContext);

				// 설정값 로그 출력
				 RPLog.i(VPClient.class, "----------------------------- properties -----------------------------" );
				 RPLog.i(VPClient.class, "isSupportNoPN : "    	+ VPCManager.isSupportNoPN );
				 RPLog.i(VPClient.class, "isTestARSSMS : "   		+ VPCManager.isTestARSSMS );
				 RPLog.i(VPClient.class, "isTestTrance : "   		+ VPCManager.isTestTrance );
				 RPLog.i(VPClient.class, "isFIDOForNonBIO : "   + VPCManager.isFIDOForNonBIO );
				 RPLog.i(VPClient.class, "isShowToast : "   	+ VPCManager.isShowToast );
				 RPLog.i(VPClient.class, "isLogalble : "   		+ PropertiesManager.getLogalble() );

				 RPLog.i(VPClient.class, "----------------------------- properties -----------------------------" );

				 // PN 되는 폰이 아닌데 PN 기반 인증을 사용하려는 경우 사용할 수 없음을 알리 후 종료
				if(!VPCManager.isSupportNoPN && !UtilitiesForAndroid.isUsablePhNum(mContext))
				{
					// 끊을 때 Toast 메시지 팝업
					if(VPCManager.isShowToast) Toast.makeText(mContext, "전화번호가 없는 폰에서는 바이오인증 기능을 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
					finishActivity(Constants.BC_CODE_REQ_SETTING, Constants.ERROR_CODE_NO_PHONE_NUMBER);
					return;

				}
				
				// 네트워크 처리가 필요하므로 네트워크 상태 체크 
				if(isOnline()) { 
					initAAIDInfo();
				} else { // 끊을 때 Toast 메시지 팝업
					if(VPCManager.isShowToast) Toast.makeText(mContext, "네트워크 연결이 필요합니다.", Toast.LENGTH_SHORT).show();
					finishActivity(Constants.BC_CODE_REQ_SETTING, Constants.ERROR_CODE_NO_NETWORK_CONNECTION);
					return;
				}

				break;
			}
		}
	};
	
	/**
	 * getActiveNetworkInfo is called twice; a null result means no active network and gives false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
		RPLog.i(VPClient.class, "isOnline : " + isConnected);
		
		return isConnected;

	}

	/**
	 * Chooses the starting point. An empty authenticator table triggers GetInfo. A populated table
	 * with no static list triggers discovery. A populated table with a list from an earlier
	 * instance goes straight to dispatchOperation. Example: first launch with no rows runs
	 * getInfo, and a later call in the same process after discovery runs dispatchOperation.
	 */
	private void initAAIDInfo() {
		AAIDInfo[] aaidInfos = getInstalledAAID(mContext);
		RPLog.i(VPClient.class, "initAAIDInfo() m_aaidInfos length : " + aaidInfos.length);
		
		// ASM 이 설치한 인증장치가 없는 경우는 getInfo 부터 실행
		if (aaidInfos.length == 0) {
			getInfo();
			// The first-exe preference is cleared as soon as the GetInfo request is made, whatever
			// its result.
			mPrefUtil.setFirstExe(false);
		} else{
			if(mUsableAuthList == null) {
				// The list is assigned before discovery starts, so a second call meanwhile takes
				// the dispatchOperation path instead of starting another discovery;
				// resResultIntent later replaces it with the discovered items.
				mUsableAuthList = new ArrayList<Authenticator>();
				requestUsableAuthenticators();
			} else {
				dispatchOperation();
			}
		}
		
	}


	/*
	 * GetInfo to ASM
	 */
	public void getInfo() {
		RPLog.i(VPClient.class, "getInfo()");
		// Builds a GetInfo ASM request as JSON in the message extra of an intent with the lifeshop
		// FIDO action and the UAF ASM MIME type; Constants.GetInfo is the request code that
		// resResultIntent checks first. A failure creating ASMProcessor is only logged.
		ASMRequest asm = new ASMRequest();
		asm.setRequestType("GetInfo");
		String  strRequest =  asm.toJSON();
		Intent intent = new Intent();
		intent.setAction("org.fidoalliance.intent.FIDO_OPERATION.lifeshop");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("application/fido.uaf_asm+json");
		intent.putExtra("message", strRequest);		

    	int action = Constants.GetInfo;
		try {
			mAsmProcessor = new ASMProcessor(this, action, intent);
		} catch (Exception ex) {
			RPLog.i(VPClient.class, "getInfo() exception : " + ex.toString());
		}
	
	}
	
	/**
	 * A DISCOVER type makes sendIntentToFClient add no message, origin or channel binding extras.
	 */
	private void requestUsableAuthenticators() {

		RPLog.i(VPClient.class, "requestUsableAuthenticators() called");
		mType = "DISCOVER";
		dispatchRequest(REQRESVALUE);
	}

	// Send request to FIDO Client.
	private void dispatchRequest(int option) {
		
		// Only REQRESVALUE sends. The target is this app's own package with UAFClient's class
		// name. An RPException for a missing attribute is printed and dropped, so nothing is sent
		// in that case.
		if(option !=REQLISTVALUE){
			if(option==REQRESVALUE){
				try {
					sendIntentToFClient(mType, VPCManager.getActivity().getPackageName(),UAFClient.class.getName());
				} catch (RPException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every intent carries UAFIntentType. CHECK_POLICY requires mMessage. UAF_OPERATION requires
	 * mMessage and mChannelBinding. UAF_OPERATION_COMPLETION_STATUS requires mMessage and copies
	 * the short response code from reqIntent. Other types such as DISCOVER get no further extras.
	 * A missing required value throws RPException before temp_client or selectedclient change.
	 */
	private void sendIntentToFClient(String type, String packagename, String activityname) throws RPException{
		RPLog.i(VPClient.class, "sendIntentToFClient type: " +type);
		RPLog.i(VPClient.class, "sendIntentToFClient packagename: " +packagename);
		RPLog.i(VPClient.class, "sendIntentToFClient activityname: " +activityname);
		
		// Use lifeshop action
		Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION.lifeshop");
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("application/fido.uaf_client+json");
		intent.putExtra("UAFIntentType", type);
		
		if(type.equals("CHECK_POLICY")){
			if(mMessage != null){
				intent.putExtra("message", mMessage);
			} else {
				throw new RPException("message is requried attribute");
			}
			if(mOrigin != null)
				intent.putExtra("origin",  mOrigin);
			
		} else if(type.equals("UAF_OPERATION")){

			//Add message
			if(mMessage != null){
				intent.putExtra("message", mMessage);
			} else {
				throw new RPException("message is requried attribute");
			}
			
			//Add origin
			if(mOrigin != null)
				intent.putExtra("origin",  mOrigin);
			
			//Add channel binding.
			if(mChannelBinding != null)
				intent.putExtra("channelBindings", mChannelBinding);
			else {
				throw new RPException("channelbinding is requried attribute");
			}
		} else if(type.equals("UAF_OPERATION_COMPLETION_STATUS")) {
			//Add message
			if(mMessage != null){
				RPLog.p(VPClient.class, "msg : " +mMessage);
				intent.putExtra("message", mMessage);

			} else {
				throw new RPException("message is requried attribute");
			}
			
			// reqIntent must have extras here; a missing key yields getShort's default of 0.
			Short rescode = reqIntent.getExtras().getShort(mResCode);
			intent.putExtra("responseCode", rescode);
		}
		
		// selectedclient and temp_client are recorded before the UAFClient is created, so
		// resResultIntent can match the replying package and sendResultToFClient can reuse the
		// intent.
		ComponentName name = new ComponentName(packagename, activityname);
		selectedclient = packagename;
		intent.setComponent(name);
		temp_client	  =	intent;
		RPLog.i(VPClient.class, "sendIntentToFClient selectedclient: " +selectedclient);		
		RPLog.i(VPClient.class, "sendIntentToFClient name: " +name);		
		RPLog.i(VPClient.class, "sendIntentToFClient intent: " +intent);
		// The UAFClient instance is not stored; its outcome is handled in resResultIntent under
		// REQRESVALUE.
		new UAFClient(this, REQRESVALUE, intent);
	}

	// Get response data from FIDO clients.
	@Override
	public void resResultIntent(int requsetCode, int resultCode, Intent intent) {

		// Dispatches on request code. Constants.GetInfo continues to discovery or reports a
		// GetInfo failure. REQRESVALUE handles discovery, operation results and client errors.
		// Other codes only merge the intent. clear() runs at the end except on the early returns
		// for a foreign client or a missing authenticator array.
		RPLog.i(VPClient.class, "resResultIntent requestCode : " + requsetCode);
		RPLog.i(VPClient.class, "resResultIntent resultCode : " + resultCode);
		RPLog.i(VPClient.class, "resResultIntent OPCode : " + mOPCode);
		RPLog.i(VPClient.class, "resResultIntent intent UAFIntentType : " + (intent != null ? intent.getStringExtra("UAFIntentType") : null));
		
		// add intent data to reqIntent for putting extra data on reqIntent.
		if(intent != null){
			// Later replies are merged with addIntentDataToExistIntent rather than replacing
			// reqIntent, so extras read later by dispatchOperation and sendIntentToFClient come
			// from this combined intent.
			if(reqIntent == null) {
				reqIntent = intent;
			} else {
				reqIntent = UtilitiesForAndroid.addIntentDataToExistIntent(VPClient.class, reqIntent, intent);
			}
		}
		
		// requestCode 로 getInfo 에 대한 응답인지 먼저 판별한다.
    	if(requsetCode == Constants.GetInfo) {
    		
    		// The GetInfo payload is only logged; success moves on to discovery, just as when
    		// authenticators already exist.
    		if (resultCode == Activity.RESULT_OK) { 
				if(intent == null) {
					RPLog.i(VPClient.class, "GetInfo result ok, intent is null");
					finishActivity(Constants.BC_CODE_REQ_ASM, Constants.ERROR_CODE_NO_INTENT_INFO);
				} else {
					// No need to get Info from response for UAF
					String response = intent.getStringExtra("message");
					RPLog.i(VPClient.class, "GetInfo result ok, response : " + response);

					requestUsableAuthenticators();
				}
			} 
			else {
				RPLog.i(VPClient.class, "GetInfo result fail");
				finishActivity(Constants.BC_CODE_REQ_ASM, Constants.ERROR_CODE_NO_GETINFO);
			}
    		
    	} 
		else if(requsetCode == REQRESVALUE){
			if(resultCode == Activity.RESULT_OK){
				try{
					// A null intent or missing extras throws here and is reported through the
					// catch below as RPException.UNKNOWN.
					String componentName = intent.getExtras().getString("componentName");
					RPLog.i(VPClient.class, "resResultIntent componentName : " + componentName);
					RPLog.i(VPClient.class, "resResultIntent send name : " + getSelectedClientName());
					// A response from a package other than the selected client is reported with
					// 7100 and not processed.
					if(componentName.indexOf(getSelectedClientName()) == -1){
						RPLog.i(VPClient.class, "setResultIntent Not requested Client's response..");
						finishActivity(Constants.BC_CODE_REQ_ASM, Constants.ERROR_CODE_NO_SELECTED_CLIENT);
						// Returning here skips clear(), so mAsmProcessor and mUafClient keep their
						// values.
						return;
					}
					
					// A missing UAFIntentType makes equalsIgnoreCase throw, which the catch
					// reports as UNKNOWN.
					String uaftype = intent.getExtras().getString("UAFIntentType");
					RPLog.i(VPClient.class, "resResultIntent uaftype : " + uaftype);
					
					if(uaftype.equalsIgnoreCase("UAF_OPERATION_RESULT"))
					{
						// getErrorCode 가 정상인 경우는 0 이다.
						short errorCode = intent.getExtras().getShort("errorCode");
						
						//Operation success
						if( (errorCode == 0) ){												
						}

						//Operation has some error
						else {	
							RPLog.i(VPClient.class, "resResultIntent erroCode : " + errorCode);
							RPLog.i(VPClient.class, "resResultIntent Errorcode from FIDO Client is " +errorCode);
							// A nonzero errorCode is broadcast, but execution continues, so a
							// message in the same reply is still processed below.
							finishActivity(Constants.BC_CODE_REQ_ASM, errorCode);	
						}
						
						// Only a successful deregistration broadcasts success here and clears the
						// stored authID; Reg and Auth report through processRegResp and
						// processAuthResp.
						if("Dereg".equalsIgnoreCase(mOPCode) && errorCode == 0) {
							VerifyResultPublisher.getInstance().sendBroadCastMsgUIUpdate(Constants.BC_CODE_REQ_ASM,
									Constants.BC_CODE_RESULT_SUCCESS, mOPCode);
							setAuthID("");
						}
						
						//Get message from FIDO Client
						String uafmsg = intent.getExtras().getString("message");
						RPLog.i(VPClient.class, "resResultIntent uafmsg = " + uafmsg);
						if(uafmsg != null){
							//Get Reg response message from FIDO Client.
							if("Reg".equalsIgnoreCase(mOPCode)){
								// An exception from processRegResp reaches the outer catch and
								// skips setAuthID; on return, authID receives the encoded mUserID,
								// not the raw user string.
								processRegResp(uafmsg);

								// 인증 등록 후에는 최신의 ID 를 update
								setAuthID(mUserID);

							}
							//Get Auth response message from FIDO Client.
							else if("Auth".equalsIgnoreCase(mOPCode)){
								processAuthResp(uafmsg);

							}
						}
					}
					else if(uaftype.equalsIgnoreCase("DISCOVER_RESULT")){
						
						if(resultCode == Activity.RESULT_OK)
						{
							RPLog.p(getClass(), "uafType " + uaftype);
							
							
							short errorCode = intent.getExtras().getShort("errorCode");
							RPLog.p(getClass(), "errorCode = "  + errorCode);
							
							// A nonzero discovery errorCode or a missing discoveryData extra is
							// only logged, so nothing is broadcast or dispatched in either case.
							if( (errorCode == 0) ){ 
								String discovermsg = intent.getExtras().getString("discoveryData");

								if(discovermsg  != null)
								{
							
									RPLog.p(getClass(), "discovermsg = "  + discovermsg);
									DiscoveryData discoverdata = new DiscoveryData();
									discoverdata.fromJSON(discovermsg);
									ArrayList<Authenticator> items = new ArrayList<Authenticator>();
									Authenticator[] auth = null;
									
									// discoverdata cannot be null here because it was just
									// constructed. When the authenticator array is null, 7101
									// is broadcast and nothing is dispatched.
									if( discoverdata==null || (auth = discoverdata.getAvailableAuthenticators())==null)
									{
										RPLog.p(getClass(), "no available Authenticators" );
										finishActivity(Constants.BC_CODE_REQ_ASM, Constants.ERROR_CODE_NO_AVAILABLE_AUTHENTICATOR);
										// This return also skips clear().
										return;
									}
									
									// Null entries are dropped, e.g. three entries with one null
									// give a list of two; an empty result still goes on to
									// dispatchOperation.
									for(int i=0; i<auth.length;i++)
									{
										if(auth[i] != null)
										{
											RPLog.p(getClass(), "aaid = " +auth[i].getAaid());
											items.add(auth[i]);
										}
									}

									// Replacing the static list makes every later VPClient in this
									// process skip discovery in initAAIDInfo.
									mUsableAuthList = items;
									
									dispatchOperation();
								}
							}
							else {
								RPLog.p(getClass(), "error, discover aapid info failed");
							}

						}
					}	
					
				}catch(Exception e){
					e.printStackTrace();
					// Any exception in this branch, including from processRegResp and
					// processAuthResp, is broadcast as RPException.UNKNOWN with the current
					// operation code.
					finishActivity(Constants.BC_CODE_REQ_ASM, RPException.UNKNOWN, mOPCode);
				}
			}
			else {
				// For a non-OK result the client's errorCode is broadcast with the operation code;
				// without an intent the code is RPException.UNKNOWN.
				if(intent != null) {
					short errorCode = intent.getExtras().getShort("errorCode");
					RPLog.i(VPClient.class, "resResultIntent errorCode : " + errorCode);
					RPLog.i(VPClient.class, "resResultIntent errorMsg : " + RPException.getErrorMessage(errorCode));
					RPLog.i(VPClient.class, "resResultIntent mOPCode : " + mOPCode + "Broadcast error code and finish activity");
					finishActivity(Constants.BC_CODE_REQ_ASM, errorCode, mOPCode);
				} 
				else {
					finishActivity(Constants.BC_CODE_REQ_ASM, RPException.UNKNOWN, mOPCode);
				}
				
			} 
		}		
		clear();
	}

	
	
	/**
	 * Reads the operation code from reqIntent's extras, replacing any value from setOPCode (with
	 * null when the key is absent), then runs initClient; reqIntent must be non-null here.
	 */
	private void dispatchOperation() {

		Bundle bundle = reqIntent.getExtras();
		
		RPLog.i(VPClient.class, "dispatchOperation() bundle : " + bundle);
		// Get operation code.
		if (bundle != null) {

			mOPCode = bundle.getString(Constants.INTENT_KEY_OPERATION_CODE);
			RPLog.i(VPClient.class, "dispatchOperation() mOPCode : " + mOPCode);

		} else {
			RPLog.i(VPClient.class, "activity started with null bundle");
		}

		initClient();
		
	}

	/**
	 * On API 19 and below the security provider update runs first; then the user name is built and
	 * setUserInfo queues the next handler step.
	 */
	private void initClient() {

		// tls protocol 미설치 문제로 설치가 필요할 때 아래과 같이 설정한다.
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			enableTLS12();
		}
		
		// 추가적인 인증을 위해 usrInfo 를 받음 선택된 AAID 정보를 받아 저장
		String usrInfo = getUserInfo();
		setUserInfo(usrInfo);

	}
	    
	    /**
	     * READ_PHONE_STATE 권한이 있으면 true, 없으면 권한을 요청하고 false 를 반환한다.
	     */
	    
	    private boolean checkReadPhoneStatePermission()
	    {
	        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
	            return true;
	        } else {
	        	RPLog.i(VPClient.class, "Current app does not have READ_PHONE_STATE permission");
	            // The result arrives asynchronously through onRequestPermissionsResult, so false
	            // means wait, not denied.
	            ActivityCompat.requestPermissions(mContext, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE_PERMISSION);
	        }
	        return false;
	    }
	
	/**
	 * Example: a user string "abc" is stored as "YWJj", and the decoded log line prints "abc"
	 * back. Any exception here is only logged, so no handler message is sent and the flow stops.
	 */
	private void setUserInfo(String user) {
		try {
			mUserID = Base64URLHelper.encodeToString(user.getBytes());
			
			RPLog.i(VPClient.class, "setUserInfo() user : " + user);
			RPLog.i(VPClient.class, "setUserInfo() mUserID : " + mUserID );
			RPLog.i(VPClient.class, "setUserInfo() Base64 decoded mUserID : " + new String(Base64URLHelper.decode(mUserID.getBytes())) );
		
			
			// 최초 초기화가 끝나지 않았으면 초기화 메시지를 먼저 보낸다.
			if(!mPrefUtil.isFirstExeInitFinished()) {
		    		// DEREG_ALL ends the init sequence without contacting the server for the
		    		// operation.
		    		mInitHandler.sendEmptyMessage(HANDLER_MSG_DEREG_ALL);
			} else {
				mInitHandler.sendEmptyMessage(HANDLER_MSG_DISPATCH_OPERATION);
			}

		} catch (Exception ex) {
			RPLog.i(VPClient.class, ex.toString());
	
		} 
	}


	// RP 에 제출할 유저 정보 생성
	private String getUserInfo() {
		
		// Builds userID_serviceCode_suffix, where the suffix is the selected AAID without its
		// first five characters, e.g. "1A2B#0001" gives "0001". A null AAID, or any other
		// NullPointerException in the try, falls back to userID_serviceCode.
		try {
			
			// 현재 디폴트 인증 선택을 통해서만 수행한 시나리오 위주
			String aaid = ASMUtility.getInstance().getUserSelectedAAID();
			RPLog.i(VPClient.class, "getUserInfo() aaid : " + aaid);
	
			if(mPrefUtil.getUserID()  == null)  {
				
				// The 16-character random user ID is created once and kept in preferences, so
				// later runs reuse it.
				mPrefUtil.setUserID(Utilities.randomString(16));
			}
			return mPrefUtil.getUserID() + "_" + Constants.APP_SERVICE_CODE + "_" + aaid.substring(5);
		
		} catch (NullPointerException nullEx) {

			RPLog.i(VPClient.class, "getUserInfo() no selected aaid");
			
			if(mPrefUtil.getUserID() == null) {
				
				mPrefUtil.setUserID(Utilities.randomString(16));
			}
			return mPrefUtil.getUserID() + "_" + Constants.APP_SERVICE_CODE;
			
		} 

	}


	
	
    /**
     * Only the READ_PHONE_STATE request code is handled; an empty grantResults counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
           String[] permissions, int[] grantResults) {
        // Make sure it's our original READ_PHONE_STATE request
        if (requestCode == REQUEST_READ_PHONE_STATE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                RPLog.i(VPClient.class, "Permission Granted");
                
                // Resumes at the same step that a granted permission reaches directly from
                // HANDLER_MSG_PERMISSION_CHECK.
                mInitHandler.sendEmptyMessage(HANDLER_MSG_PERMISSION_RESULT);
     
            } else {
                RPLog.i(VPClient.class, "Permission Denied");
                
              // 끊을 때 Toast 메시지 팝업
				if(VPCManager.isShowToast)
					Toast.makeText(mContext, "폰 정보에 접근할 수 없습니다. 바이오 인증을 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
        		
        		// On denial, first-run init is still marked finished and published before the
        		// error broadcast, so a listener for the init result receives one.
        		if(!VPCManager.getInstance(mContext).isFirstExeInitFinished()) {
        			mPrefUtil.setFirstExeInitFinished(true);
        			InitASMResultPublisher.getInstance().setNewInitASMyResult();
        		}
				
				finishActivity(Constants.BC_CODE_REQ_SETTING, Constants.ERROR_CODE_NO_PHONE_NUMBER);
            }
        }
    }
	
	
	/**
	 * Set in onCreate; getInstalledAAID reads all authenticators from it.
	 */
	ASMDBHelper m_dbHelper;
	/**
	 * Returns one AAIDInfo per database row with a display name and authenticator index, or an
	 * empty array when the helper returns null, so callers test length without a null check.
	 */
	private AAIDInfo[] getInstalledAAID(Context mContext){
		ASMAuthenticator[] asms = null;
		asms =  m_dbHelper.getAllAuthenticators();
		
		if(asms== null){
			
			AAIDInfo[] ainfo = new AAIDInfo[0];
			return ainfo;
		}
		
		int cnt  =  asms.length;
		AAIDInfo[] ainfo = new AAIDInfo[cnt];
		for(int i = 0; i<cnt ;i++){
			
			String aaid_name = getAAIDName(asms[i].getAAID());
			short  idx = asms[i].getAuthenticatorIndex();
			ainfo[i] = new AAIDInfo(aaid_name, idx);
		}
		
		return ainfo;
	}
	
	/**
	 * Case-insensitive lookup against the software authenticator AAIDs in SW_Auth_Info; an AAID
	 * with no match gets an empty name.
	 */
	private String getAAIDName(String aaid){
		
		if(aaid.equalsIgnoreCase(SW_Auth_Info.SECP256R1_RAW_AAID)){
			
			return SW_Auth_Info.SECP256R1_RAW_NAME;				
		} else if(aaid.equalsIgnoreCase(SW_Auth_Info.SECP256R1_DER_AAID)){
			
			return SW_Auth_Info.SECP256R1_DER_NAME;
		} else if(aaid.equalsIgnoreCase(SW_Auth_Info.RSASSA_RAW_AAID)){
			
			return SW_Auth_Info.RSASSA_RAW_NAME;
		} else if(aaid.equalsIgnoreCase(SW_Auth_Info.RSASSA_DER_AAID)){
			
			return SW_Auth_Info.RSASSA_DER_NAME;
		} else if(aaid.equalsIgnoreCase(SW_Auth_Info.SECP256K1_RAW_AAID)){
			
			return SW_Auth_Info.SECP256K1_RAW_NAME;
		} else if(aaid.equalsIgnoreCase(SW_Auth_Info.SECP256K1_DER_AAID)){
			
			return SW_Auth_Info.SECP256K1_DER_NAME;
        } else if(aaid.equalsIgnoreCase(SW_Auth_Info.SECP256R1_RAW_AAID2)){

            return SW_Auth_Info.SECP256R1_RAW_NAME2;
        }else { // ETC AAID.. we have not considered yet.
			
			return "";
		}
		
		
	}
	
	
	/**
	 * 일부 폰에서는 기본적으로 적용되어 있지 않음. TLS 설정 추가 필요
	 */
	private void enableTLS12() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(VPCManager.getActivity());
		
		// Any result other than SUCCESS shows the Play Services error dialog. The provider
		// install below is still attempted.
		if(resultCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, VPCManager.getActivity(),69);
			if(dialog != null) {
				dialog.show();
				
			} else {
				RPLog.i(VPClient.class, "Google Play Service is not installed.");
			}
			
		}
		
		// ProviderInstaller.installIfNeeded updates the device security provider through Google
		// Play services so newer TLS versions become available; either failure cancels the current
		// operation with the same code through cancelFIDOOperation.
		try{
			ProviderInstaller.installIfNeeded(VPCManager.getActivity());
		} catch(GooglePlayServicesRepairableException e){
			//Connectivity Error
			cancelFIDOOperation(Constants.BC_CODE_REQ_SETTING, 1403, VPCManager.getOperation());
			e.printStackTrace();
		} catch(GooglePlayServicesNotAvailableException e){
			//Google play services are not installed.
			cancelFIDOOperation(Constants.BC_CODE_REQ_SETTING, 1403, VPCManager.getOperation());
			e.printStackTrace();
		}	
	}
	
	
	
	/**
	 * The RP context carries the encoded user name, device ID, auth type and selected AAID;
	 * mUserID and deviceID are set earlier in the handler sequence, and requestRegCallback handles
	 * the reply.
	 */
	private void reqRegistToServer() {
		GetUAFRequest request = new GetUAFRequest();
		request.setOp("Reg");

		UAFContext context = new UAFContext();

		context.getRpContext().setUserName(mUserID);
		context.getRpContext().setDeviceId(deviceID);
		context.getRpContext().setAuthType(getAuthTypeParam());
		context.getRpContext().setAuthenticator(ASMUtility.getInstance().getUserSelectedAAID());

		
		request.setContext(context.toJSON());

		String strRequest = request.toJSON();
		
		RPLog.i(VPClient.class, "reqRegistToServer() strRequest : " + strRequest);
		RPLog.i(VPClient.class, "send ReqReg to (" + PropertiesManager.getReqUrl() + ")...");
		// HTTPRequest.response passes the body and a channel value to the callback; the callbacks
		// treat a null or empty body as a failed request.
		HTTPRequest.response(PropertiesManager.getReqUrl(), strRequest, requestRegCallback);
	}
	
	/**
	 * Same request shape as registration with op Auth; requestAuthCallback handles the reply.
	 */
	private void reqAuthToServer() {

		GetUAFRequest request = new GetUAFRequest();		
		request.setOp("Auth");

		UAFContext context = new UAFContext();

		context.getRpContext().setUserName(mUserID);
		context.getRpContext().setDeviceId(deviceID);
		context.getRpContext().setAuthType(getAuthTypeParam());
		context.getRpContext().setAuthenticator(ASMUtility.getInstance().getUserSelectedAAID());
		
		
		request.setContext(context.toJSON());
		
		String strRequest = request.toJSON();
		RPLog.i(VPClient.class, "reqAuthToServer() strRequest : " + strRequest);

		RPLog.i(VPClient.class, "send ReqAuth to (" + PropertiesManager.getReqUrl() + ")...");
		HTTPRequest.response(PropertiesManager.getReqUrl(), strRequest, requestAuthCallback);
	}
	
	
	/**
	 * Differs from reqDeRegistToServer in taking the AAID as an argument and using a fresh
	 * callback from getDeregsterCallback, which counts replies toward first-run init.
	 */
	private void reqDeRegistToServerOnStart(String aaid)
	{
		GetUAFRequest request = new GetUAFRequest();
		
		request.setOp("Dereg");
		
		UAFContext context = new UAFContext();

		context.getRpContext().setUserName(mUserID);
		context.getRpContext().setDeviceId(deviceID);
		context.getRpContext().setAuthType(getAuthTypeParam());
		context.getRpContext().setAuthenticator(aaid);

		request.setContext(context.toJSON());

		String strRequest = request.toJSON();
		RPLog.i(VPClient.class, "reqDeRegistToServer() strRequest : " + strRequest);

		RPLog.i(VPClient.class, "send ReqDeReg to (" + PropertiesManager.getReqUrl() + ")...");
		HTTPRequest.response(PropertiesManager.getReqUrl(), strRequest,
				getDeregsterCallback());
	}

	
	/**
	 * Deregisters the user-selected AAID; requestDeregisterCallback handles the reply.
	 */
	private void reqDeRegistToServer()
	{
		GetUAFRequest request = new GetUAFRequest();
		
		request.setOp("Dereg");
		
		UAFContext context = new UAFContext();

		context.getRpContext().setUserName(mUserID);
		context.getRpContext().setDeviceId(deviceID);
		context.getRpContext().setAuthType(getAuthTypeParam());
		context.getRpContext().setAuthenticator(ASMUtility.getInstance().getUserSelectedAAID());

		request.setContext(context.toJSON());

		String strRequest = request.toJSON();
		RPLog.i(VPClient.class, "reqDeRegistToServer() strRequest : " + strRequest);

		RPLog.i(VPClient.class, "send ReqDeReg to (" + PropertiesManager.getReqUrl() + ")...");
		HTTPRequest.response(PropertiesManager.getReqUrl(), strRequest,
				requestDeregisterCallback);
	}
	
	
	/**
	 * Rejects, in order, an empty body, unparsable JSON, a null object and a non-success status,
	 * each through cancelFIDOOperation with its own code; a null object also broadcasts through
	 * finishActivity. On success, the server's UAF request and the HTTP channel become a
	 * UAF_OPERATION intent for the client, and the status is published afterwards.
	 */
	private IHTTPCallback requestRegCallback = new IHTTPCallback() {
		public void onSuccess(String ResponseBody, String channel) {

			RPLog.i(VPClient.class, "requestRegCallback ResponseBody: " + ResponseBody);
			RPLog.i(VPClient.class, "requestRegCallback channel: " + channel);
			
			if (ResponseBody == null || ResponseBody.isEmpty()) {
				RPLog.i(VPClient.class, "https failed or server response is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RESULT, "Reg");
				return;
			}

			ReturnUAFRequest objMsg = null;

			try {

				objMsg = ReturnUAFRequest.fromJSON(ResponseBody);
			} catch (Exception e) {
				RPLog.i(VPClient.class, "ReturnUAFRequest decoding error");
				
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_CANT_PARSING, "Reg");
				
				return;
			}
			
			if (objMsg == null) {
				RPLog.i(VPClient.class, "ReturnUAFRequest is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RETURN_REQUEST, "Reg");
				
				finishActivity(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RETURN_REQUEST);
				return;
			}
			
			try {
				// A NullPointerException while reading the status is reported as
				// ERROR_CODE_NO_RESULT instead of reaching the caller.
				if(objMsg.getStatusCode() != Constants.BC_CODE_RESULT_SUCCESS) {
					RPLog.i(VPClient.class, "requestRegCallback ReturnUAFRequest status code : " + objMsg.getStatusCode());
					RPLog.i(VPClient.class, "requestRegCallback ReturnUAFRequest status msg : " + StatusCode.getStatusMessage((int)objMsg.getStatusCode()));
					RPLog.i(VPClient.class, "requestRegCallback ReturnUAFRequest UafRequest : " + objMsg.getUafRequest());
					
					// 서버 응답값이 1200 이 아닌 경우 설정된 오류 메시지 세팅하기 위함.
					cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , (int)objMsg.getStatusCode(), "Reg");
					return;
				}
			} catch (NullPointerException ex) {
				RPLog.i(VPClient.class, "requestRegCallback NullPointerException : " + ex.toString());
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , Constants.ERROR_CODE_NO_RESULT,
						"Reg");
				return;
			}
			
			// TODO: later, we should use constant value
			mType = "UAF_OPERATION";
			// These three fields must be set before dispatchRequest because sendIntentToFClient
			// reads them; the callback's channel value is sent as channelBindings.
			mMessage = objMsg.getUafRequest();
			mChannelBinding = channel;
			dispatchRequest(REQRESVALUE);
			
			// RP 의 반응에 따른 합당한 이벤트 발생
			VerifyResultPublisher.getInstance().setNewUIVerifyResult(Constants.BC_CODE_REQ_HTTP_PREPARE, (int)objMsg.getStatusCode(), "Reg"); 
			
		}
	};

	/**
	 * Same checks and order as requestRegCallback with op Auth, except that a null object is only
	 * cancelled and not also broadcast through finishActivity.
	 */
	private IHTTPCallback requestAuthCallback = new IHTTPCallback() {
		public void onSuccess(String ResponseBody, String channel) {


			Log.e("asdf", "requestAuthCallback onSuccess");
			RPLog.i(VPClient.class, "requestAuthCallback ResponseBody: " + ResponseBody);
			RPLog.i(VPClient.class, "requestAuthCallback channel: " + channel);

			if (ResponseBody == null || ResponseBody.isEmpty()) {
				RPLog.i(VPClient.class, "https failed or server response is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RESULT, "Auth");
				return;
			}

			ReturnUAFRequest objMsg = null;

			try {

				objMsg = ReturnUAFRequest.fromJSON(ResponseBody);

			} catch (Exception e) {
				RPLog.i(VPClient.class, "ReturnUAFRequest decoding error");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_CANT_PARSING, "Auth");
				return;
			}
			
			if (objMsg == null) {
				RPLog.i(VPClient.class, "ReturnUAFRequest is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RETURN_REQUEST, "Auth");
				return;
			}
			
			try {
				
				if(objMsg.getStatusCode() != Constants.BC_CODE_RESULT_SUCCESS) {
					RPLog.i(VPClient.class, "requestAuthCallback ReturnUAFRequest status code : " + objMsg.getStatusCode());
					RPLog.i(VPClient.class, "requestAuthCallback ReturnUAFRequest status msg : " + StatusCode.getStatusMessage((int)objMsg.getStatusCode()));
					RPLog.i(VPClient.class, "requestAuthCallback ReturnUAFRequest UafRequest : " + objMsg.getUafRequest());
					
					// 서버 응답값이 1200 이 아닌 경우 설정된 오류 메시지 세팅하기 위함.
					cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , (int)objMsg.getStatusCode(), "Auth");
					return;
				}
			} catch (NullPointerException ex) {
				RPLog.i(VPClient.class, "requestRegCallback NullPointerException : " + ex.toString());
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , Constants.ERROR_CODE_NO_RESULT,
						"Auth");
				return;
			}
			
			
			// TODO: later, we should use constant value
			mType = "UAF_OPERATION";
			mMessage = objMsg.getUafRequest();
			mChannelBinding = channel;
			dispatchRequest(REQRESVALUE);
			
			// RP 의 반응에 따른 합당한 이벤트 발생
			VerifyResultPublisher.getInstance()
					.setNewUIVerifyResult(Constants.BC_CODE_REQ_HTTP_PREPARE, (int)objMsg.getStatusCode(),
							"Auth"); 
			
		}
	};

	/**
	 * Same checks and order as requestAuthCallback with op Dereg; the client's reply for this
	 * deregistration is handled under the Dereg branch of resResultIntent.
	 */
	private IHTTPCallback requestDeregisterCallback = new IHTTPCallback() {
		public void onSuccess(String ResponseBody, String channel) {

			RPLog.i(VPClient.class, "requestDeregisterCallback ResponseBody: " + ResponseBody);
			RPLog.i(VPClient.class, "requestDeregisterCallback channel: " + channel);

			if (ResponseBody == null || ResponseBody.isEmpty()) {
				RPLog.i(VPClient.class, "https failed or server response is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RESULT, "Dereg");
				return;
			}

			ReturnUAFRequest objMsg = null;

			try {

				objMsg = ReturnUAFRequest.fromJSON(ResponseBody);

			} catch (Exception e) {
				RPLog.i(VPClient.class, "ReturnUAFRequest decoding error");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_CANT_PARSING, "Dereg");
				return;
			}
			
			if (objMsg == null) {
				RPLog.i(VPClient.class, "ReturnUAFRequest is null");
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RETURN_REQUEST, "Dereg");
				return;
			}
			
			
			
			try {
				
				if(objMsg.getStatusCode() != Constants.BC_CODE_RESULT_SUCCESS) {
					RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest status code : " + objMsg.getStatusCode());
					RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest status msg : " + StatusCode.getStatusMessage((int)objMsg.getStatusCode()));
					RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest UafRequest : " + objMsg.getUafRequest());
					
					// 서버 응답값이 1200 이 아닌 경우 설정된 오류 메시지 세팅하기 위함.
					cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , (int)objMsg.getStatusCode(), "Dereg");
					return;
				}
			} catch (NullPointerException ex) {
				RPLog.i(VPClient.class, "requestRegCallback NullPointerException : " + ex.toString());
				cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , Constants.ERROR_CODE_NO_RESULT,
						"Dereg");
				return;
			}
			
			
			// TODO: later, we should use constant value
			mType = "UAF_OPERATION";
			mMessage = objMsg.getUafRequest();
			mChannelBinding = channel;
			dispatchRequest(REQRESVALUE);
			
			// RP 의 반응에 따른 합당한 이벤트 발생
			VerifyResultPublisher.getInstance()
					.setNewUIVerifyResult(Constants.BC_CODE_REQ_HTTP_PREPARE, (int)objMsg.getStatusCode(),
							"Dereg"); 
			
		}
	};
	
	
	
	/**
	 * Returns a new callback on each call. Unlike requestDeregisterCallback, a
	 * NullPointerException while reading the status is ignored and processing continues, each
	 * accepted reply is counted by checkFirstExeInitFinished, and no UI verify result is published
	 * after dispatch.
	 */
	private IHTTPCallback getDeregsterCallback() {

		return new IHTTPCallback() {
			public void onSuccess(String ResponseBody, String channel) {
				
				RPLog.i(VPClient.class, "requestDeregisterCallback ResponseBody: " + ResponseBody);
				RPLog.i(VPClient.class, "requestDeregisterCallback channel: " + channel);

				// 서버 응답의 status code 가 NullPointerException 을 일으켜도 별도의 처리 없이 무시함.
				if(ResponseBody != null && !ResponseBody.isEmpty()) {
					ReturnUAFRequest objMsg = null;
					
					try {

						objMsg = ReturnUAFRequest.fromJSON(ResponseBody);

					} catch (Exception e) {
						RPLog.i(VPClient.class, "ReturnUAFRequest decoding error");
						// Parse failures and null objects still cancel here and are not counted by
						// checkFirstExeInitFinished.
						cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_CANT_PARSING, "Dereg");
						return;
					}
					
					if (objMsg == null) {
						RPLog.i(VPClient.class, "ReturnUAFRequest is null");
						cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RETURN_REQUEST, "Dereg");
						return;
					}
					
					
					try {
						if(objMsg.getStatusCode() != Constants.BC_CODE_RESULT_SUCCESS) {
							RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest status code : " + objMsg.getStatusCode());
							RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest status msg : " + StatusCode.getStatusMessage((int)objMsg.getStatusCode()));
							RPLog.i(VPClient.class, "requestDeregisterCallback ReturnUAFRequest UafRequest : " + objMsg.getUafRequest());
							
							// 서버 응답값이 1200 이 아닌 경우 설정된 오류 메시지 세팅하기 위함.
							cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE , (int)objMsg.getStatusCode(), "Dereg");
							return;
						}
					} catch (NullPointerException ex) {
						RPLog.i(VPClient.class, "requestRegCallback NullPointerException : " + ex.toString());
					}
					
					// Inside this branch the body is non-null and non-empty, so this condition
					// holds for every reply that gets here.
					if(ResponseBody == null || !ResponseBody.isEmpty()) {
						
						checkFirstExeInitFinished();
					}
					
					
					
					// TODO: later, we should use constant value
					mType = "UAF_OPERATION";
					mMessage = objMsg.getUafRequest();
					mChannelBinding = channel;
					dispatchRequest(REQRESVALUE);

				} else {
					RPLog.i(VPClient.class, "https failed or server response is null");
					cancelFIDOOperation(Constants.BC_CODE_REQ_HTTP_PREPARE, Constants.ERROR_CODE_NO_RESULT, "Dereg");
				}
				
			}
		};
	}

	
	/**
	 * Static count of deregistration replies, kept across VPClient instances in the process and
	 * not reset in this class.
	 */
	private static int reqDeregAAIDCnt = 0;
	/**
	 * Marks first-run init finished once the count equals the installed authenticator count.
	 * Example: with two installed AAIDs, the first reply makes the count 1 and does nothing, and
	 * the second makes it 2 and sets the flag; a third reply makes it 3, which no longer matches.
	 */
	private void checkFirstExeInitFinished() {
		RPLog.i(VPClient.class, "checkFirstExeInitFinished() called");
		
		AAIDInfo[] aaidInfos = getInstalledAAID(VPCManager.getActivity());
		reqDeregAAIDCnt++;
		
		if(aaidInfos.length == reqDeregAAIDCnt) {
			RPLog.i(VPClient.class, "checkFirstExeInitFinished() m_aaidInfos.length == reqDeregAAIDCnt");
			mPrefUtil.setFirstExeInitFinished(true);
		}

	}
	
	/**
	 * Process Regresponse data and send post to server.. Receive txt msg
	 * 
	 * @param uafMsg
	 * @throws Exception
	 */
	public void processRegResp(String uafMsg) throws Exception {
		// Wraps the client's UAF protocol message in a SendUAFResponse and posts it to the result
		// URL. In the callback, a new UAF request from the server first goes back to the client as
		// a completion status, then the status is broadcast with mOPCode. Both status branches
		// broadcast the same values. If sendResultToFClient throws RPException, the broadcast is
		// skipped.
		RPLog.i(VPClient.class, "RegRespons in..");
		RPLog.i(VPClient.class, uafMsg);

		// get a unified UAFMessage instance.
		UAFMessage uafmsg = UAFMessage.fromJSON(uafMsg);
		RPLog.i(VPClient.class, "uafmsg = " + uafmsg.getUafProtocolMessage());
		
		SendUAFResponse sendUmsg = new SendUAFResponse(); 
		sendUmsg.setUafResponse(uafmsg.getUafProtocolMessage());
		String msg = sendUmsg.toJSON();
		RPLog.i(VPClient.class, "[GEN] server send msg is "+ msg);
		
		RPLog.i(VPClient.class, "uafmsg.getUafProtocolMessage() = " + uafmsg.getUafProtocolMessage());
		HTTPRequest.response(PropertiesManager.getResUrl(), msg, new IHTTPCallback() {
			@Override
			public void onSuccess(String ResponseBody, String channel) {

				RPLog.i(VPClient.class, "processRegResp ResponseBody: " + ResponseBody);
				RPLog.i(VPClient.class, "processRegResp channel: " + channel);
				
				// Empty or unparsable server replies are broadcast as errors without notifying the
				// client.
				if (ResponseBody == null || ResponseBody.isEmpty()) {
					RPLog.i(VPClient.class, "processRegResp server response is null");
					finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, Constants.ERROR_CODE_NO_RESULT);
					return;
				}
				ServerResponse resp = null;
				
				try {
					resp = ServerResponse.fromJSON(ResponseBody);
				} catch (Exception e) {
					e.printStackTrace();
					
					finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, Constants.ERROR_CODE_CANT_PARSING);
					return;
				}
				
				int statusCode = resp.getStatusCode();
				
				
				try {
					
				if(resp.getNewUAFRequest() != null){
					// The int status is narrowed to short for the client's responseCode extra.
					sendResultToFClient((short)statusCode, resp.getNewUAFRequest());
				}

					
					if (statusCode == Constants.BC_CODE_RESULT_SUCCESS) {
						
						RPLog.i(VPClient.class, "RegResp success(1200) responsemsg : " + ResponseBody);
						finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, statusCode, mOPCode);
						
					} else {
						RPLog.i(VPClient.class, "RegResp Fail responsemsg : " + ResponseBody);
						finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, statusCode, mOPCode);
					}
				} catch (RPException e) {
					RPLog.i(VPClient.class, e.getMessage());
					e.printStackTrace();
				}
				
			}
		});
	}

	/**
	 * Process Authresponse data and send post to server.. Receive txt msg
	 * 
	 * @param uafMsg
	 * @throws Exception
	 */
	public void processAuthResp(String uafMsg) throws Exception {
		
		// Same exchange as processRegResp, except that a success status also passes the server's
		// post data to the broadcast.
		RPLog.i(VPClient.class, uafMsg);
		UAFMessage uafmsg = UAFMessage.fromJSON(uafMsg);

		SendUAFResponse sendUmsg = new SendUAFResponse();
		sendUmsg.setUafResponse(uafmsg.getUafProtocolMessage());
		RPLog.i(VPClient.class, "[AuthRespons] uafmsg.getUafProtocolMessage() := "
				+ uafmsg.getUafProtocolMessage());
		RPLog.i(VPClient.class, "responseAuth url : " + PropertiesManager.getResUrl());

		String msg = sendUmsg.toJSON();
		RPLog.i(VPClient.class, "[GEN] server send msg is "+ msg);
		HTTPRequest.response(PropertiesManager.getResUrl(), msg, new IHTTPCallback() {
			@Override
			public void onSuccess(String ResponseBody, String channel) {

				if (ResponseBody == null || ResponseBody.isEmpty()) {
					RPLog.i(VPClient.class, "Server response is null");
					finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, Constants.ERROR_CODE_NO_RESULT);
					return;
				}
				ServerResponse resp = null;

				try {
					resp = ServerResponse.fromJSON(ResponseBody);
				} catch (Exception e) {
					e.printStackTrace();
					finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, Constants.ERROR_CODE_CANT_PARSING);
					return;
				}

				int statusCode = resp.getStatusCode();
				
				
				try {
				if(resp.getNewUAFRequest() != null){
					sendResultToFClient((short)statusCode, resp.getNewUAFRequest());
				}
				
					
					if (statusCode == Constants.BC_CODE_RESULT_SUCCESS) {

						RPLog.i(VPClient.class, "AuthResp success(1200) responsemsg : " + ResponseBody);

						// RP 로부터 전송 받은 Post Data 를 함께 전달
						finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, statusCode, mOPCode, resp.getPostData());
				
					} else {
						RPLog.i(VPClient.class, "AuthResp Fail responsemsg : " + ResponseBody);
						finishActivity(Constants.BC_CODE_REQ_HTTP_RESULT, statusCode, mOPCode);
					}
				} catch (RPException e) {
					RPLog.i(VPClient.class, e.getMessage());
					e.printStackTrace();
					
				}
			}
		});
	}

	// Send response data to fide Client.
	public void sendResultToFClient(short rescode, String uafMsg) throws RPException{
		
		// Reuses the intent from sendIntentToFClient, so its component and earlier extras stay.
		// UAFIntentType and responseCode are overwritten, and when uafMsg is null the previous
		// message extra remains. Throws RPException when no client intent has been sent yet.
		RPLog.i(VPClient.class, "sendResultToFClient rescode: "+rescode);
		RPLog.i(VPClient.class, "sendResultToFClient uafMsg: "+uafMsg);
			
		Intent tempClient = getFidoClientInfo();
		if(tempClient == null){
			throw new RPException("Not initialized Fido client app");
		} else {
			tempClient.putExtra("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS");
			tempClient.putExtra("responseCode", rescode);
			if(uafMsg != null){
				tempClient.putExtra("message", uafMsg);
			}
		}
		new UAFClient(this, REQRESVALUE, tempClient);
	}

	/**
	 * Null until some instance has finished discovery; returns the shared list object itself.
	 */
	public static ArrayList<Authenticator> getUsableAuthList(){
		return mUsableAuthList;
	}
	
	public static String getPkgName(){
		RPLog.i(VPClient.class, "getPkgName mPkgName : " + mPkgName);
		return mPkgName;
	}
	
	// Get selected FIDO client.
	public Intent getFidoClientInfo(){
		return temp_client;
	}
	
	/**
	 * authID is static: it becomes empty after a successful deregistration and the encoded user ID
	 * after a registration reply.
	 */
	private void setAuthID(String regID){
		authID=regID;
	}
	
	// Get FIDO Client name.
	public String getSelectedClientName(){
		return selectedclient;
	}
	
	// Get Operation Code information.
	public String getOPCode() {
		
		return mOPCode;
	}

	//Set Operation Code information.
	public void setOPCode(String opCode) {
		
		mOPCode = opCode;
	}
	
	// Get FaceId from APP signature.
	public String getFacetID() {
		// Computes "android:apk-key-hash:" plus the Base64 of the SHA-1 digest of the signing
		// certificate, writes it to rpclient/facetids.txt on external storage and returns it. Any
		// caught exception is printed and null is returned, including when only the file write
		// fails.
		PackageInfo info;
		try {
			info = VPCManager.getActivity().getPackageManager().getPackageInfo(VPCManager.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			
			// Only the first signature is used when several are present.
			byte[] cert = info.signatures[0].toByteArray();
		
			InputStream input = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			
			// NO_PADDING and NO_WRAP give a single line without trailing '=' characters.
			String rpfacetinfo = "android:apk-key-hash:" + Base64.encodeToString(md.digest(c.getEncoded()),Base64.NO_PADDING | Base64.NO_WRAP);
			File sdCard = Environment.getExternalStorageDirectory();
		    // mkdirs runs on every call and leaves an existing directory as it is.
		    File rpdir = new File(sdCard.getAbsolutePath() + "/rpclient");
		    rpdir.mkdirs();
		    File facetfile = new File(rpdir, "facetids.txt");
		    // FileOutputStream without append truncates facetids.txt, so the file holds only the
		    // latest value.
		    FileOutputStream facetstream =new FileOutputStream(facetfile);
		    facetstream.write(rpfacetinfo.getBytes());
		    facetstream.flush();
		    facetstream.close();


			return rpfacetinfo;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Despite the name, these overloads end nothing themselves; they only broadcast the request
	 * type, code and optional operation code and post data through VerifyResultPublisher.
	 */
	private void finishActivity(int reqType, int cancelCode) {
		RPLog.i(VPClient.class, "finishActivity(int reqType, int cancelCode)");
		// 바이오 인증 세션 종료후 UI 메시지 전달하기
		VerifyResultPublisher.getInstance().sendBroadCastMsgUIUpdate(reqType, cancelCode);
		
	}
	
	private void finishActivity(int reqType, int cancelCode, String opCode) {
		RPLog.i(VPClient.class, "finishActivity(int reqType, int cancelCode, String opCode)");
		// 바이오 인증 세션 종료후 UI 메시지 전달하기
		VerifyResultPublisher.getInstance().sendBroadCastMsgUIUpdate(reqType, cancelCode, opCode);
		
	}
	
	private void finishActivity(int reqType, int cancelCode, String opCode, String postData) {
		RPLog.i(VPClient.class, "finishActivity(int reqType, int cancelCode, String opCode, String postData)");
		// 바이오 인증 세션 종료후 UI 메시지 전달하기
		VerifyResultPublisher.getInstance().sendBroadCastMsgUIUpdate(reqType, cancelCode, opCode, postData);
	}
	 
	/**
	 * Publishes a verify result marked as both user cancel and internal error, then the UI result
	 * carrying the code; the failure bundle is set before the code is broadcast.
	 */
	private void cancelFIDOOperation(int reqType, int cancelCode, String opCode) {
		RPLog.i(VPClient.class, "finishActivityWithCancelFIDOOperation() called, 서버 응답값이 유효하지 않습니다.");
		
		// resultCode 값을 설정하고 메인 UI 로 돌아가는 intent 설정
		Intent responseIntent = new Intent();
		Bundle uvResult = new Bundle();
		uvResult.putBoolean(UVConst.Key_UserCancel, true);
		uvResult.putBoolean(UVConst.Key_InternalError, true);
		responseIntent.putExtra(UVConst.Bundle_UVResult, uvResult);
	
		//넘어온 intent 로 ResultIntent 설정
		VerifyResultPublisher.getInstance().setNewFIDOVerifyResult(responseIntent);
		// 오류에 따른 메시지 설정 및 브로드캐스팅
        VerifyResultPublisher.getInstance().setNewUIVerifyResult(reqType, cancelCode, opCode);
	}
	
	
	/**
	 * Publishes only the UI result, without a verify-result bundle.
	 */
	private void successFIDOOperation(int reqType, int statusCode, String opCode) {
		RPLog.i(VPClient.class, "finishActivityWithCancelFIDOOperation() called, 서버 응답값이 유효.");
		
		// RP 의 반응에 따른 합당한 이벤트 발생
		VerifyResultPublisher.getInstance().setNewUIVerifyResult(reqType, statusCode, opCode); 
	}
	

	/**
	 * Maps the execution option to L, A or E after the service code, e.g. EXE_OPTION_AUTH gives
	 * APP_SERVICE_CODE + "_A"; an unknown option leaves the letter empty, so the value ends with
	 * the underscore.
	 */
	private String getAuthTypeParam() {
		
		String exeOption = "";
		int option = VPCManager.getInstance(mContext).getExeOption();
		switch (option) {
		case Constants.EXE_OPTION_LOGIN:
			
			exeOption = "L";
			break;
			
		case Constants.EXE_OPTION_AUTH:
			
			exeOption = "A";
			break;
			
		case Constants.EXE_OPTION_ETC:
			
			exeOption = "E";
			break;

		default:
			break;
		}
		
		return Constants.APP_SERVICE_CODE + "_" + exeOption;
	}
	
	// resResultIntent 처리 후 호출됨
	private void clear() {
		// Drops only these two references after each result; temp_client, selectedclient, mOPCode
		// and the message fields are kept for the next step.
		RPLog.i(VPClient.class, "clear() called");
		mUafClient = null;
		mAsmProcessor = null;
	}
	
		
}
