/*
 * Runs an ASM GetRegistrations request as a two-stage message chain on the looper of the given
 * HandlerThread. Stage 1 parses and checks the JSON request, loads the authenticator for the
 * requested index from the database, and collects the app IDs and key IDs registered for the
 * calling app and persona. Stage 2 builds the JSON response and hands it to the ASMProcessor as a
 * result intent. The stages share state only through instance fields, so one instance serves one
 * request, and every failure in Stage 1 still jumps to Stage 2 so that an error response is sent.
 */
package etri.fido.auth.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.asm.command.AppRegistration;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.GetRegistrationsOut;
import etri.fido.auth.common.asm.command.GetRegistrationsRequest;
import etri.fido.auth.common.asm.command.GetRegistrationsResponse;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.asm.utility.ASMUtility;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class ASMGetRegistrationsHandlerThread extends Handler {
	
	private static final String TAG = ASMGetRegistrationsHandlerThread.class.getSimpleName();
	
	/**
	 * Message what-codes; a caller starts the chain by sending Stage1_Start, and Stage 1 sends
	 * Stage 2 to this same handler.
	 */
	public static final int Stage1_Start = 1;
	public static final int Stage2_ReturnGetRegistrationsResponse = 2;
	
	//참조객체
	private Activity m_activity;
	private String m_strRequest;	
	ASMDBHelper m_asmDbHelper;
	
	//내부객체
	private HandlerThread mHandlerThread;
	private ASMProcessor mASMProcessor;
	
	int m_currentStage;
	
	private short m_statusCode;
	
	GetRegistrationsRequest m_request;
	ASMAuthenticator m_authenticator;
	private GetRegistrationsOut m_getRegistrationsOut;
	
	
	
	
	/**
	 * The looper is taken from the HandlerThread here, so that thread must already be running;
	 * handleMessage then runs on it rather than on the activity's UI thread.
	 */
	ASMGetRegistrationsHandlerThread(HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String strRequest, ASMDBHelper asmDbHelper){
		super(handlerThread.getLooper());
		mHandlerThread = handlerThread;
		mASMProcessor = asmProcessor;
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
	}
	
	/**
	 * Returns null on any parse failure or broken rule, and handleMessage turns null into an error
	 * status. The asmVersion is optional but must be 1.0 when present, authenticatorIndex is
	 * required, and each extension needs an id, data and a fail_if_unknown value that is not true.
	 * For example, one extension with fail_if_unknown true rejects the whole request.
	 */
	private GetRegistrationsRequest createGetRegistrationsRequest(){
		GetRegistrationsRequest grReq = null;
		
		try {
			grReq = GetRegistrationsRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Version version = grReq.getAsmVersion();
		if(version != null){
			if(version.getMajor() != 1 || version.getMinor() != 0){
				Logger.d(TAG, "version이 1.0이 아님.");
				return null;
			}
		}

		// The index is a boxed value, and this check is what makes the later unboxing in
		// handleMessage safe.
		if(grReq.getAuthenticatorIndex() == null){
			Logger.d(TAG, "authenticatorIndex가 존재하지 않음");
			return null;
		}
		Extension[] exts = grReq.getExts();
		// A missing or empty extension array needs no checks, so the request is returned as
		// parsed.
		if(exts != null && exts.length != 0){
			for(int i=0; i < exts.length; i++){
				if(exts[i].getId() == null){
					Logger.d(TAG, i + "번째 Extension의 Id 필드가 존재하지 않음");
					return null;
				}
				if(exts[i].getData() == null){
					Logger.d(TAG, i + "번째 Extension의 Data 필드가 존재하지 않음");
					return null;
				}
				if(exts[i].isFail_if_unknown_Null()){
					Logger.d(TAG, i + "번째 Extension의 fail_if_unknown_Null 필드가 존재하지 않음");
					return null;
				}
				if(exts[i].isFail_if_unknown() == true){
					Logger.d(TAG, i + "번째 Extension의 fail_if_unknown 필드가 true로 설정됨");
					return null;
				}
			}
		}else{
			return grReq;
		}

		return grReq;
	}

	// getRegistrationsOut 데이터 설정을 위해 DB로부터 appId 목록과 keyId 목록 얻어옴
	private AppRegistration[] getAppRegistrations(String strCallerID, String strPersonaID){
		AppRegistration[] appRegs = null;
		
		// App IDs are filtered by the authenticator's AAID, the caller ID and the persona ID; a
		// null result becomes an empty array so the response carries an empty list instead of
		// nothing.
		String[] appIds = m_asmDbHelper.getAppIds(m_authenticator.getAAID(), strCallerID, strPersonaID);
		if(appIds == null){
			appRegs = new AppRegistration[0];
			return appRegs;
		}
		
		int appIdCnt = appIds.length;
		appRegs = new AppRegistration[appIdCnt];
		String[] keyIds = null;
		// One key-ID query per app ID: three app IDs mean three getKeyIds calls, and each
		// AppRegistration pairs one app ID with its keys.
		for(int i=0; i < appIdCnt; i++){
			keyIds = m_asmDbHelper.getKeyIds(m_authenticator.getAAID(), appIds[i]);
			appRegs[i] = new AppRegistration(appIds[i], keyIds);
		}
		
		return appRegs;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case ASMGetRegistrationsHandlerThread.Stage1_Start:
			this.m_currentStage = Stage1_Start;
			m_request = createGetRegistrationsRequest();
			if(m_request == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
				return;
			}
			
			short authenticatorIndex = m_request.getAuthenticatorIndex(); 
			
			//데이터베이스에서 인증장치 정보를 가져옴
			m_authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
			// Using break here has the same effect as return, since nothing follows the switch.
			if(m_authenticator == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
				break;
			}
			
			// Caller and persona IDs come from the activity as bytes and are base64url-encoded
			// before being used as database filters.
			byte[] baCallerID = ASMUtility.getCallerID(m_activity);
			String strCallerID = Base64URLHelper.encodeToString(baCallerID);
			
			byte[] baPersonaID = ASMUtility.getPersonaId(m_activity);
			String strPersonaID = Base64URLHelper.encodeToString(baPersonaID);
			
			AppRegistration[] appRegs = getAppRegistrations(strCallerID, strPersonaID);
			
			m_getRegistrationsOut = new GetRegistrationsOut();
			m_getRegistrationsOut.setAppRegs(appRegs);
			
			this.sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
			
			break;
		case ASMGetRegistrationsHandlerThread.Stage2_ReturnGetRegistrationsResponse:
			this.m_currentStage = Stage2_ReturnGetRegistrationsResponse;
			
			GetRegistrationsResponse grResp = new GetRegistrationsResponse();
			grResp.setStatusCode(m_statusCode);
			// Registration data is attached only on the Ok status; an error response carries just
			// the status code.
			if(m_statusCode == StatusCode.UAF_ASM_Status_Ok){
				grResp.setResponseData(m_getRegistrationsOut);				
			}
			String strResponse = grResp.toJSON();	
			if(FIDODebug.Debug) Logger.d(TAG, "ASM GetRegistrations 응답 메시지: " + strResponse);
						
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmGetRegsResp:" + strResponse);
			}
			
			//Activity로 전달하는 코드
			Intent resIntent = new Intent();
			resIntent.putExtra("message", strResponse);
			// The result code is always RESULT_OK; success or failure is carried only by the
			// status inside the JSON "message" extra.
			mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, resIntent);
			
			break;
		}
	}
}
