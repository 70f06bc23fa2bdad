package etri.fido.auth.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vp.fido.util.Logger;

import etri.fido.auth.auth.api.Auth_Deregister;
import etri.fido.auth.common.asm.command.ASMResponse;
import etri.fido.auth.common.asm.command.DeregisterIn;
import etri.fido.auth.common.asm.command.DeregisterRequest;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.asm.utility.ASMUtility;
import etri.fido.auth.common.auth.command.DeregisterCmd;
import etri.fido.auth.common.auth.command.DeregisterCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

/**
 * Runs one ASM Deregister request as a chain of stages on the looper of the given HandlerThread.
 * Both DB transactions opened in Stage1 stay open until Stage6, so the authenticator's key delete
 * and the ASM's registration delete are committed or rolled back together.
 */
public class ASMDeregisterHandlerThread extends Handler {

	private static final String TAG = ASMDeregisterHandlerThread.class.getSimpleName();

	/**
	 * These are the Message.what values. Stage1_Start is sent from outside; every stage posts the
	 * next one itself, and every failure jumps straight to Stage6.
	 */
	public static final int Stage1_Start = 1;
	public static final int Stage2_GenerateDeregisterCmd = 2;
	public static final int Stage3_CallAuthDeregister = 3;
	public static final int Stage4_CheckDeregisterCmdResp = 4;
	public static final int Stage5_DeleteASMRegisterInfo = 5;
	public static final int Stage6_ReturnDeregisterResponse = 6;

	//참조객체
	private Activity m_activity;
	private String m_strRequest;
	ASMDBHelper m_asmDbHelper;
	AuthDBHelper m_authDbHelper;

	//내부객체
	private ASMProcessor mASMProcessor;

	/**
	 * Set on every path before Stage6 is posted; Stage6 commits both databases only when it equals
	 * Ok.
	 */
	private short m_statusCode;

	DeregisterRequest m_request;
	DeregisterIn m_deregisterIn;
	ASMAuthenticator m_authenticator;
	byte[] m_deregisterCmdTLV;
	byte[] m_deregisterRespTLV;
	DeregisterCmdResp m_deregisterResp;

	/**
	 * handlerThread must already be started so that getLooper() can return its looper.
	 */
	ASMDeregisterHandlerThread(HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String strRequest, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper){
		// All stages run one at a time on that looper's thread, so they never overlap and share
		// the fields below without locks.
		super(handlerThread.getLooper());
		mASMProcessor = asmProcessor;
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
		m_authDbHelper = authDbHelper;
	}

	/**
	 * Returns null when the JSON cannot be parsed, the version is not 1.0, authenticatorIndex,
	 * args, appID or keyID is missing, or any extension is incomplete or marked fail_if_unknown.
	 */
	private DeregisterRequest createDeregisterRequest(){
		DeregisterRequest drReq = null;

		try {
			drReq = DeregisterRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Version version = drReq.getAsmVersion();
		if(version != null){
			// A missing version is accepted; only an explicit version other than 1.0 is refused.
			if(version.getMajor() != 1 || version.getMinor() != 0){
				Logger.d(TAG, "version이 1.0이 아님.");
				return null;
			}
		}

		if(drReq.getAuthenticatorIndex() == null){
			Logger.d(TAG, "authenticatorIndex가 존재하지 않음");
			return null;
		}

		DeregisterIn deregisterIn = drReq.getArgs();
		if(deregisterIn == null){
			Logger.d(TAG, "DeregisterIn 필드가 존재하지 않음");
			return null;
		}
		if(deregisterIn.getAppID() == null){
			Logger.d(TAG, "appID 필드가 존재하지 않음");
			return null;
		}
		if(deregisterIn.getKeyID() == null){
			Logger.d(TAG, "keyID 필드가 존재하지 않음");
			return null;
		}

		Extension[] exts = drReq.getExts();
		// A missing or empty exts array passes. Each extension needs id and data, and
		// fail_if_unknown must be present and false.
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
		}

		return drReq;
	}

	/**
	 * The token is built from the same inputs as at registration, because the authenticator
	 * compares it with the token stored with the key and refuses (status 2) if they differ.
	 * Returns null if the token cannot be made or encoding throws AuthException.
	 */
	private byte[] createDeregisterCmdTLV(){
		// getBytes() uses the platform default charset, and the token below is derived from these
		// bytes.
		byte[] appID = m_deregisterIn.getAppID().getBytes();
		byte[] asmToken = m_asmDbHelper.getASMToken();
		byte[] personaId = ASMUtility.getPersonaId(m_activity);
		byte[] callerId = ASMUtility.getCallerID(m_activity);

		byte[] khAccessToken = ASMUtility.generateKHAccessToken(appID, asmToken, personaId, callerId);
		// A token that cannot be made ends the request as Error in Stage2.
		if(khAccessToken == null){
			return null;
		}

		DeregisterCmd deregisterCmd = new DeregisterCmd();
		// For example, authenticatorIndex 300 reaches the authenticator as 44 (300 & 0xFF).
		short authenticatorIndex = m_request.getAuthenticatorIndex();
		// Only the low 8 bits of the index are sent, as in the Register command.
		deregisterCmd.setAuthenticatorIndex((byte)authenticatorIndex);
		deregisterCmd.setAppId(appID);
		// keyID is Base64URL text; the authenticator keeps the raw key id bytes.
		deregisterCmd.setKeyId(Base64URLHelper.decode(m_deregisterIn.getKeyID()));
		deregisterCmd.setKHAccessToken(khAccessToken);

		byte[] deregisterCmdTLV = null;
		try {
			deregisterCmdTLV = deregisterCmd.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}

		return deregisterCmdTLV;
	}

	// 인증장치 상태 코드를 ASM 상태 코드로 변환 (2 -> Access_Denied, 5 -> User_Cancelled, 그 외 -> Error)
	private short getASMErrorCode(Short statusCode){
		// Only nonzero authenticator codes arrive here; 2 and 5 keep their meaning and every other
		// code becomes a generic Error.
		if(statusCode == 2){
			return StatusCode.UAF_ASM_Status_Access_Denied;
		}else if(statusCode == 5){
			return StatusCode.UAF_ASM_Status_User_Cancelled;
		}else{
			return StatusCode.UAF_ASM_Status_Error;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case ASMDeregisterHandlerThread.Stage1_Start:
		{
			// Transaction 시작.
			m_authDbHelper.beginTransaction();
			// The transactions open before validation, so even a rejected request goes through
			// Stage6, which ends them.
			m_asmDbHelper.beginTransaction();

			m_request = createDeregisterRequest();
			if(m_request == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			m_deregisterIn = m_request.getArgs();
			short authenticatorIndex = m_request.getAuthenticatorIndex();

			//데이터베이스에서 인증장치 정보를 가져옴
			m_authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
			// The index must name an authenticator row in the ASM DB; otherwise the request ends
			// as Error before any command is built.
			if(m_authenticator == null){
				Logger.d(TAG, "입력 인자로 전달된 authenticatorIndex가 유효하지 않음");
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			this.sendEmptyMessage(Stage2_GenerateDeregisterCmd);
		}
			break;
		case ASMDeregisterHandlerThread.Stage2_GenerateDeregisterCmd:
			m_deregisterCmdTLV = createDeregisterCmdTLV();
			if(m_deregisterCmdTLV == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			this.sendEmptyMessage(Stage3_CallAuthDeregister);
			break;
		case ASMDeregisterHandlerThread.Stage3_CallAuthDeregister:
			// Bulk-test logging only; the flow is the same either way.
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrDeregReq:[" + Base64URLHelper.encodeToString(m_deregisterCmdTLV) + "]");
			}

			Auth_Deregister authDeregister = new Auth_Deregister();
			// The authenticator is called synchronously on this thread, and Stage4 decodes
			// whatever it returns.
			m_deregisterRespTLV = authDeregister.process(m_activity, m_deregisterCmdTLV);

			this.sendEmptyMessage(Stage4_CheckDeregisterCmdResp);
			break;
		case ASMDeregisterHandlerThread.Stage4_CheckDeregisterCmdResp:
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrDeregResp:[" + Base64URLHelper.encodeToString(m_deregisterRespTLV) + "]");
			}

			try {
				// A response that cannot be decoded becomes Error, not a status taken from the
				// authenticator.
				m_deregisterResp = DeregisterCmdResp.decode(m_deregisterRespTLV);
			} catch (AuthException e) {
				e.printStackTrace();
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			// On any nonzero status, Stage5 is skipped and Stage6 rolls back the authenticator's
			// DB change as well.
			if(m_deregisterResp.getStatusCode() != 0){
				m_statusCode = getASMErrorCode(m_deregisterResp.getStatusCode());
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			this.sendEmptyMessage(Stage5_DeleteASMRegisterInfo);
			break;
		case ASMDeregisterHandlerThread.Stage5_DeleteASMRegisterInfo:
		{
			// registerinfotbl keeps the key id as unpadded Base64URL (see Register), so the given
			// keyID is re-encoded that way before the delete.
			String keyId = Base64URLHelper.encodeToString(Base64URLHelper.decode(m_deregisterIn.getKeyID()));
			boolean result = m_asmDbHelper.deleteASMRegisterInfo(m_deregisterIn.getAppID(), keyId);
			// A failed delete also undoes the authenticator's key delete, because neither
			// transaction is marked successful.
			if(result == false){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
				return;
			}

			m_statusCode = StatusCode.UAF_ASM_Status_Ok;
			this.sendEmptyMessage(Stage6_ReturnDeregisterResponse);
		}
			break;
		case ASMDeregisterHandlerThread.Stage6_ReturnDeregisterResponse:
			// 성공한 경우에만 두 DB의 변경을 확정한다.
			if(m_statusCode == StatusCode.UAF_ASM_Status_Ok){
				m_authDbHelper.setTransactionSuccessful();
				m_asmDbHelper.setTransactionSuccessful();
			}

			// Transaction 종료.
			m_authDbHelper.endTransaction();
			// Without the success marks above, ending the transactions discards every change since
			// Stage1 in both databases.
			m_asmDbHelper.endTransaction();

			// UAF Deregister 응답에는 responseData가 없으므로 statusCode만 담는다.
			ASMResponse drResp = new ASMResponse();
			drResp.setStatusCode(m_statusCode);
			String strResponse = drResp.toJSON();

			if(FIDODebug.Debug) Logger.d(TAG, "ASM Deregister 응답 메시지: " + strResponse);

			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmDeregResp:" + strResponse);
			}

			//Activity로 전달하는 코드
			Intent resIntent = new Intent();
			resIntent.putExtra("message", strResponse);
			// RESULT_OK is always sent; the outcome travels only as statusCode inside the JSON
			// message.
			mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, resIntent);

			break;
		}
	}
}
