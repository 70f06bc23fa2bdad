/*
 * Runs an ASM OpenSettings request as a five-stage message chain on a background looper. Stage 1
 * parses and checks the JSON request. Stage 2 encodes an authenticator OpenSettings command that
 * carries the authenticator index as TLV bytes. Stage 3 passes those bytes with the activity to
 * Auth_OpenSettings, and Stage 4 decodes the returned TLV and maps its status to an ASM status.
 * Stage 5 sends a JSON response through the ASMProcessor. Each stage stores its output in a field
 * and sends the next what-code to itself, so the stages run in order on one thread, and any
 * failure skips straight to Stage 5.
 */
package etri.fido.auth.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vp.fido.util.Logger;

import etri.fido.auth.auth.api.Auth_OpenSettings;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.OpenSettingsRequest;
import etri.fido.auth.common.asm.command.OpenSettingsResponse;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.auth.command.OpenSettingsCmd;
import etri.fido.auth.common.auth.command.OpenSettingsCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class ASMOpenSettingsHandlerThread extends Handler {
	
	private static final String TAG = ASMOpenSettingsHandlerThread.class.getSimpleName();
	
	/**
	 * What-codes of the chain; only Stage1_Start needs to be sent from outside, since each later
	 * code is sent by the stage before it.
	 */
	public static final int Stage1_Start = 1;
	public static final int Stage2_GenerateOpenSettingsCmd = 2;
	public static final int Stage3_CallOpenSettings = 3;
	public static final int Stage4_CheckOpenSettingsCmdResp = 4;
	public static final int Stage5_ReturnOpenSettingsResponse = 5;
	
	//참조객체
	private Activity m_activity;
	private String m_strRequest;
	ASMDBHelper m_asmDbHelper;
	
	//내부객체
	private HandlerThread mHandlerThread;
	private ASMProcessor mASMProcessor;
	
	int m_currentStage;
	
	private short m_statusCode;

	OpenSettingsRequest m_request;
	/**
	 * Encoded command produced in Stage 2 and consumed in Stage 3.
	 */
	byte[] m_openSettingsCmdTLV;
	/**
	 * Raw authenticator reply stored in Stage 3 and decoded in Stage 4.
	 */
	byte[] m_openSettingsRespTLV;
	OpenSettingsCmdResp m_openSettingsResp;
	
	
	
	ASMOpenSettingsHandlerThread(HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String strRequest, ASMDBHelper asmDbHelper){
		super(handlerThread.getLooper());
		mHandlerThread = handlerThread;
		mASMProcessor = asmProcessor;
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
	}
	
	/**
	 * Returns null when encoding throws AuthException, and Stage 2 turns that into an error
	 * status. The short index is cast to a byte, which keeps only its low 8 bits: index 3 is
	 * encoded as 3, while 300 would be encoded as 44.
	 */
	private byte[] createOpenSettingsCmdTLV(){
		byte[] openSettingsCmdTLV = null;
		OpenSettingsCmd openSettingsCmd = new OpenSettingsCmd();
		// m_request is non-null here because Stage 2 is sent only after Stage 1 has stored a valid
		// request.
		short authenticatorIndex = m_request.getAuthenticatorIndex();
		openSettingsCmd.setAuthenticatorIndex((byte)authenticatorIndex);
		
		try {			
			openSettingsCmdTLV = openSettingsCmd.encode();			
		} catch (AuthException e) {
			e.printStackTrace();
		}
		
		return openSettingsCmdTLV;
	}
	
	/**
	 * Applies the same rules as the GetRegistrations check: the version, if present, must be 1.0,
	 * authenticatorIndex must be present, and every extension needs an id, data and a
	 * fail_if_unknown value that is not true. Any breach returns null.
	 */
	private OpenSettingsRequest createOpenSettingsRequest(){
		OpenSettingsRequest osReq = null;
		
		try {
			osReq = OpenSettingsRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
				
		Version version = osReq.getAsmVersion();
		if(version != null){
			if(version.getMajor() != 1 || version.getMinor() != 0){
				Logger.d(TAG, "version이 1.0이 아님.");
				return null;
			}
		}

		// The boxed index is checked for null here so that the unboxing in
		// createOpenSettingsCmdTLV cannot fail.
		if(osReq.getAuthenticatorIndex() == null){
			Logger.d(TAG, "authenticatorIndex가 존재하지 않음");
			return null;
		}
		Extension[] exts = osReq.getExts();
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
			return osReq;
		}

		return osReq;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case ASMOpenSettingsHandlerThread.Stage1_Start:
			this.m_currentStage = Stage1_Start;
			m_request = createOpenSettingsRequest();
			if(m_request == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				return;
			}
			
			this.sendEmptyMessage(Stage2_GenerateOpenSettingsCmd);
			break;
		case ASMOpenSettingsHandlerThread.Stage2_GenerateOpenSettingsCmd:
			this.m_currentStage = Stage2_GenerateOpenSettingsCmd;

			m_openSettingsCmdTLV = createOpenSettingsCmdTLV();
			if(m_openSettingsCmdTLV == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				return;
			}
			
			this.sendEmptyMessage(Stage3_CallOpenSettings);
			break;
		case ASMOpenSettingsHandlerThread.Stage3_CallOpenSettings:
			this.m_currentStage = Stage3_CallOpenSettings;
			
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrOpenSettingsReq:[" + Base64URLHelper.encodeToString(m_openSettingsCmdTLV) +"]");
			}
			
			Auth_OpenSettings authOpenSettings = new Auth_OpenSettings();
			// The authenticator call runs synchronously on this handler thread, and Stage 4 is
			// queued only after it returns.
			m_openSettingsRespTLV = authOpenSettings.process(m_activity, m_openSettingsCmdTLV);
			
			this.sendEmptyMessage(Stage4_CheckOpenSettingsCmdResp);
			break;
		case ASMOpenSettingsHandlerThread.Stage4_CheckOpenSettingsCmdResp:
			this.m_currentStage = Stage4_CheckOpenSettingsCmdResp;
			
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrOpenSettingsResp:[" + Base64URLHelper.encodeToString(m_openSettingsRespTLV)+"]");
			}
			
			try {
				// A reply that cannot be decoded is reported as an ASM error and never reaches the
				// status mapping below.
				m_openSettingsResp = OpenSettingsCmdResp.decode(m_openSettingsRespTLV);
			} catch (AuthException e) {
				e.printStackTrace();
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				return;
			}
			
			// Any authenticator error, 6 (not supported) included, is an ASM error.
			m_statusCode = m_openSettingsResp.getStatusCode() == 0 ? StatusCode.UAF_ASM_Status_Ok : StatusCode.UAF_ASM_Status_Error;
			this.sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
			
			break;
		case ASMOpenSettingsHandlerThread.Stage5_ReturnOpenSettingsResponse:
			this.m_currentStage = Stage5_ReturnOpenSettingsResponse;
			
			OpenSettingsResponse osResp = new OpenSettingsResponse();
			// The OpenSettings response carries only a status code and no response data.
			osResp.setStatusCode(m_statusCode);
			String strResponse = osResp.toJSON();
			
			if(FIDODebug.Debug) Logger.d(TAG, "ASM OpenSettings 응답 메시지: " + strResponse);
			
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmOpenSettingsResp:" + strResponse);
			}
			
			//Activity로 전달하는 코드
			Intent resIntent = new Intent();
			resIntent.putExtra("message", strResponse);
			// RESULT_OK is sent even on failure; the caller must read the status from the JSON in
			// the "message" extra.
			mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, resIntent);
			
			break;
		}
	}
}
