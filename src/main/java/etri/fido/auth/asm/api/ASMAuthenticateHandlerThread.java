/*
 * Runs one ASM Authenticate request as a chain of Handler messages on a HandlerThread's looper,
 * with one message per stage. Each stage records itself in m_currentStage, does one step, and
 * posts the next stage. Any failure sets m_statusCode and jumps to Stage13, which builds the JSON
 * response, ends the DB transactions that Stage01 began, and hands the response to the
 * ASMProcessor. Stages that need the user stop after opening a dialog or checking a stored
 * verification result. The handler then waits for a message carrying a Bundle: Stage04, Stage06,
 * Stage11 or what 14. The parsed request, authenticator, key handles, UV token and sign command
 * live in fields that later stages read, so Stage01 must run first.
 */
package etri.fido.auth.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vp.fido.Constants;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.util.Logger;

import etri.fido.auth.auth.api.Auth_Sign;
import etri.fido.auth.auth.api.Auth_Verify;
import etri.fido.auth.auth.api.UVConst;
import etri.fido.auth.common.asm.command.AuthenticateIn;
import etri.fido.auth.common.asm.command.AuthenticateOut;
import etri.fido.auth.common.asm.command.AuthenticateRequest;
import etri.fido.auth.common.asm.command.AuthenticateResponse;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Transaction;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.asm.utility.ASMUtility;
import etri.fido.auth.common.auth.command.SignCmd;
import etri.fido.auth.common.auth.command.SignCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.db.AuthConfig;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;
import etri.fido.client.com.FIDOLog;
import etri.fido.rpclient.exception.RPLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ASMAuthenticateHandlerThread extends Handler
{
	private static final String TAG = ASMAuthenticateHandlerThread.class.getSimpleName();

	/**
	 * Stage numbers double as Message.what values, so each stage resumes the flow simply by
	 * posting the next constant.
	 */
	public static final int Stage01_Start = 1;
	public static final int Stage02_VerifyUVToken = 2;
	public static final int Stage03_VerifyUser = 3;
	public static final int Stage04_CheckUserVerification = 4;
	public static final int Stage05_CheckTransactionContent = 5;
	public static final int Stage06_CheckUserConfirmTC = 6;
	public static final int Stage07_GenerateSignCmd = 7;
	public static final int Stage08_CallAuthSign = 8;
	public static final int Stage09_CheckSignCmdResp = 9;
	public static final int Stage10_SelectOneKeyHandle = 10;
	public static final int Stage11_CheckKeyHandleSelection = 11;
	public static final int Stage12_GenerateAuthenticateOut = 12;
	public static final int Stage13_ReturnAuthenticateResponse = 13;
	/**
	 * What 14 carries a user-verification result from outside the flow; it is acted on only while
	 * m_currentStage is still Stage03.
	 */
	public static final int Stage3_1_VerifyUserResult = 14;
	
	private HandlerThread mHandlerThread;
	private ASMProcessor mASMProcessor;
	
	private Activity m_activity;
	private String m_strRequest;

	/**
	 * Read by onVerifyResult and by what 14 so that a verification result is accepted only while
	 * the flow is waiting in Stage03.
	 */
	int m_currentStage;
	/**
	 * Set before every jump to Stage13, which copies it into the response and commits the database
	 * work only when it equals UAF_ASM_Status_Ok.
	 */
	private short m_statusCode;
	
	ASMDBHelper m_asmDbHelper;
	AuthDBHelper m_authDbHelper;
	
	AuthenticateRequest m_request;
	AuthenticateIn m_authenticateIn;
	ASMAuthenticator m_authenticator;
	/**
	 * Holds the handles placed in the sign command; Stage11 replaces it with the single handle the
	 * user picked, using the index as a direct position in this array.
	 */
	byte[][] m_keyHandles;
	/**
	 * Either loaded from the ASM DB in Stage01 and checked in Stage02, or taken from the Stage04
	 * bundle after a fresh user verification.
	 */
	byte[] m_uvToken;
	
	SignCmd m_signCmd;
	SignCmdResp m_signResp;
	Transaction m_transaction;
	/**
	 * Kept in a field because Stage11 re-encodes it with one handle and sends it through Stage08
	 * again.
	 */
	byte[] m_signCmdTLV;
	byte[] m_signRespTLV;
	
	private AuthenticateOut m_authenticateOut;
	
	ASMAuthenticateHandlerThread(
			HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String strRequest, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper) {
	    // Binding to the thread's looper makes every stage and every posted result run one at a
	    // time on that thread, not on the caller's.
	    super(handlerThread.getLooper());
	    mHandlerThread = handlerThread;
	    mASMProcessor = asmProcessor;
	    m_activity = activity;
	    m_strRequest = strRequest;
	    m_asmDbHelper = asmDbHelper;
	    m_authDbHelper = authDbHelper;
	}

	/**
	 * Decodes each handle in input order; an empty input gives null, which Stage07 turns into
	 * Access Denied just like a lookup with no result.
	 */
	private byte[][] base64urlDecoder(String[] b64uKeyHandles) {
		int keyHandleCnt = b64uKeyHandles.length;
		if(keyHandleCnt == 0) { return null; }

		byte[][] keyHandles = new byte[keyHandleCnt][];
		for (int i = 0; i < keyHandleCnt; i++) {
			keyHandles[i] = Base64URLHelper.decode(b64uKeyHandles[i]);
		}

		return keyHandles;
	}

	/**
	 * Returns null for unparsable JSON or for any failed field check, and Stage01 reports either
	 * case as UAF_ASM_Status_Error.
	 */
	private AuthenticateRequest createAuthenticateRequest() {
		AuthenticateRequest request = null;
		try {
		    request = AuthenticateRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
		    e.printStackTrace();
			return null;
		}
		
		/*
		 *  AuthenticateRequest 필드 유효성 검사
		 *  - 버전이 1.0인지 확인
		 *  - authenticatorIndex 필드 존재 유무 확인
		 *  - AuthenticateIn 필드 존재 유무 확인
		 *  - exts 필드의 각각의 객체에 대해 Id와 Data 필드 존재 유무 확인
		 *  - exts 필드의 각각의 객체에 대해 fail_if_unknown_Null 및 fail_if_unknown 필드 true 여부 확인
		 */
		Version version = request.getAsmVersion();// version
		// A missing version is accepted; only a version that is present and is not 1.0 rejects the
		// request.
		if (version != null) {
			if (version.getMajor() != 1 || version.getMinor() != 0) {
				Logger.d(TAG, "version이 1.0이 아님.");
				return null;
			}
		}

		if (request.getAuthenticatorIndex() == null) {
			Logger.d(TAG, "authenticatorIndex가 존재하지 않음");
			return null;
		}

		AuthenticateIn authenticateIn = request.getArgs();
		if (authenticateIn == null) {
			Logger.d(TAG, "AuthenticateIn 필드가 존재하지 않음");
			return null;
		} else {
			if (authenticateIn.getAppID() == null) {
				Logger.d(TAG, "appID 필드가 존재하지 않음");
				return null;
			}
			if (authenticateIn.getFinalChallenge() == null) {
				Logger.d(TAG, "finalChallenge 필드가 존재하지 않음");
				return null;
			}

			Transaction[] transactions = authenticateIn.getTransaction();
			// Absent or empty transaction arrays pass; otherwise each entry needs both contentType
			// and content, for example a second entry with no content is rejected at index 1.
			if (transactions != null && transactions.length != 0) {
				for (int i = 0; i < transactions.length; i++) {
					if (transactions[i].getContentType() == null) {
						Logger.d(TAG, i + "번째 transaction의 contentType 필드가 존재하지 않음");
						return null;
					}
					if (transactions[i].getContent() == null) {
						Logger.d(TAG, i + "번째 transaction의 content 필드가 존재하지 않음");
						return null;
					}
				}
			}

			Extension[] exts = request.getExts();
			if (exts != null && exts.length != 0) {
				for (int i = 0; i < exts.length; i++) {
					if (exts[i].getId() == null) {
						Logger.d(TAG, i + "번째 Extension의 Id 필드가 존재하지 않음");
						return null;
					}
					if (exts[i].getData() == null) {
						Logger.d(TAG, i + "번째 Extension의 Data 필드가 존재하지 않음");
						return null;
					}
					// An extension passes only when fail_if_unknown is present and false; if the
					// flag is missing or true, the whole request is rejected.
					if (exts[i].isFail_if_unknown_Null()) {
						Logger.d(TAG, i + "번째 Extension의 fail_if_unknown_Null 필드가 존재하지 않음");
						return null;
					} else if (exts[i].isFail_if_unknown()) {
						Logger.d(TAG, i + "번째 Extension의 fail_if_unknown 필드가 true로 설정됨");
						return null;
					}
				}
			}
			
		}

		return request;
	}

	/**
	 * Builds the token from the app ID bytes in the platform default charset, the stored ASM
	 * token, the persona ID and the caller ID, all of which depend on m_activity and the ASM DB.
	 */
	private byte[] createKHAccessToken() {
		byte[] appId = m_authenticateIn.getAppID().getBytes();
		byte[] asmToken = m_asmDbHelper.getASMToken();
		byte[] personaId = ASMUtility.getPersonaId(m_activity);
		byte[] callerId = ASMUtility.getCallerID(m_activity);
		
		byte[] khAccessToken = ASMUtility.generateKHAccessToken(appId,
				asmToken, personaId, callerId);
		return khAccessToken;
	}

	/**
	 * Needs m_request, m_authenticateIn, m_keyHandles and m_uvToken set first, which Stage01
	 * through Stage07 guarantee, and keeps the built command in m_signCmd for Stage11.
	 */
	private byte[] createSignCmdTLV(byte[] challengeHash, byte[] khAccessToken) {
		m_signCmd = new SignCmd();
		short index = m_request.getAuthenticatorIndex();
		// The short index is narrowed to a byte, so for example 300 would be sent as 44.
		m_signCmd.setAuthenticatorIndex((byte) index);
		m_signCmd.setAppId(m_authenticateIn.getAppID().getBytes());
		m_signCmd.setFinalChallenge(challengeHash);
		m_signCmd.setKeyHandles(m_keyHandles);
		m_signCmd.setKHAccessToken(khAccessToken);
		if (m_transaction != null) {
			// Only the selected transaction's content goes into the command, decoded from
			// Base64URL into raw bytes.
			byte[] trContent = Base64URLHelper.decode(m_transaction.getContent());
			m_signCmd.setTransactionContent(trContent);
		}

		m_signCmd.setUserVerifyToken(m_uvToken);
		byte[] cmdTLV = null;
		try {
			cmdTLV = m_signCmd.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			// A null result makes Stage07 report UAF_ASM_Status_Error.
			return null;
		}
		return cmdTLV;
	}

	// 인증장치 상태 코드를 ASM 상태 코드로 변환
	private short getASMErrorCode(Short statusCode) {
		// Authenticator code 5 maps to the same status as a user cancel here. Unboxing throws if
		// statusCode is null.
		if (statusCode.shortValue() == 2) {
			return StatusCode.UAF_ASM_Status_Access_Denied;
		} else if (statusCode.shortValue() == 5) {
			return StatusCode.UAF_ASM_Status_User_Cancelled;
		} else {
			return StatusCode.UAF_ASM_Status_Error;
		}
	}

	/**
	 * With no keyIDs (absent or empty), every handle stored for this AAID/appID/caller/persona is
	 * used; with keyIDs, only those found are used and unknown IDs are skipped. Both paths return
	 * null when nothing matches, which Stage07 reports as status 2.
	 */
	private byte[][] getKeyHandles(String aaid) {
		// The app ID is compared as a string, while the caller and persona IDs are
		// Base64URL-encoded to match how the ASM DB lookups are keyed here.
		String appId = m_authenticateIn.getAppID();
		String[] keyIds = m_authenticateIn.getKeyIDs();
		
		byte[] baCallerId = ASMUtility.getCallerID(m_activity);
		String callerId = Base64URLHelper.encodeToString(baCallerId);
		
		byte[] baPersonaId = ASMUtility.getPersonaId(m_activity);
		String personaId = Base64URLHelper.encodeToString(baPersonaId);

		// 해당 AAID, AppID, CallerID, PersonaID에 해당되는 KeyHandles 선택
		if (keyIds == null || keyIds.length == 0) {
			//AAID,AppID,CallerID,PersonaID 해당하는 모든 keyHandle을 선택
			String[] b64uKeyHandles = m_asmDbHelper.getKeyHandles(aaid, appId,
					callerId, personaId);
			if (b64uKeyHandles == null) {
				return null;
			}
			m_keyHandles = base64urlDecoder(b64uKeyHandles);
			
			return m_keyHandles;
		}
		else {
			ArrayList<byte[]> keyHandleList = new ArrayList<byte[]>();
			String b64uKeyHandle;
			// Counts only the IDs that were found, so the array below is exactly filled; for
			// example keyIDs [a, b, c] with b unknown give two handles.
			int validKeyIdCnt = 0;
			for (int i = 0; i < keyIds.length; i++) {
				b64uKeyHandle = m_asmDbHelper.getKeyHandle(aaid, appId, callerId, personaId, keyIds[i]);				
				if(b64uKeyHandle != null){
					byte[] keyHandle = Base64URLHelper.decode(b64uKeyHandle);
					keyHandleList.add(keyHandle);
					validKeyIdCnt++;
				}
			}
			
			byte[][] keyHandles = new byte[validKeyIdCnt][];
			keyHandleList.toArray(keyHandles);
			if (keyHandles.length == 0) {
				return null;
			}
			return keyHandles;
		}		
	}

	@Override
	public void handleMessage(Message msg)
	{
		// process incoming messages here
		switch(msg.what) {
			case Stage01_Start:
			{
				m_currentStage = Stage01_Start;
				// Both transactions begin before any check, so the endTransaction calls in Stage13
				// always have a matching begin, even when parsing fails.
				m_authDbHelper.beginTransaction();
				m_asmDbHelper.beginTransaction();
				
				m_request = createAuthenticateRequest();
				if (m_request == null) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				m_authenticateIn = m_request.getArgs();
				short authenticatorIndex = m_request.getAuthenticatorIndex();

				// An index with no stored authenticator ends the flow with a generic error.
				m_authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
				if (m_authenticator == null) {
					Logger.d(TAG, "입력 인자로 전달된 authenticatorIndex가 유효하지 않음");
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					break;
				}
				
				Auth_Verify auth_Verify = new Auth_Verify();
				// When verification is forced, or no UV token is cached, the user must verify;
				// otherwise the cached token is first checked in Stage02.
				if(auth_Verify.isAlwaysUserVerificationNeeded(m_activity)) 
				{
					sendEmptyMessage(Stage03_VerifyUser);
					return;
				}
				else
				{
					m_uvToken = m_asmDbHelper.getUVToken();
						
					if(m_uvToken == null)
					{
						sendEmptyMessage(Stage03_VerifyUser);
						return;
					}
					else
					{
						sendEmptyMessage(Stage02_VerifyUVToken);
					}
				}	
			}
				break;
				
			case Stage02_VerifyUVToken:
			{
				m_currentStage = Stage02_VerifyUVToken;
				Auth_Verify auth_verify = new Auth_Verify();
				// A token that fails this check falls back to a full user verification instead of
				// failing the request.
				if(auth_verify.verifyToken(m_activity, m_uvToken) == false)
				{
					sendEmptyMessage(Stage03_VerifyUser);
					return;
				}
				else
				{
					sendEmptyMessage(Stage05_CheckTransactionContent);
				}
			}
			break;
			
			case Stage03_VerifyUser:
			{
				m_currentStage = Stage03_VerifyUser;
				// 이미 전달된 사용자 검증 결과가 있으면 바로 처리
				VerifyResultPublisher vrpInstance = VerifyResultPublisher.getInstance();
				// 404 means no result has been published yet; the handler then stays in Stage03
				// until a what 14 message arrives.
				if(vrpInstance.getVerifyResult() != 404){
					Bundle bundle = new Bundle();
					bundle.putInt(Constants.BC_KEY_RESULT_CODE, vrpInstance.getVerifyResult());
					onVerifyResult(bundle);
				}
			}
			break;


			case Stage04_CheckUserVerification:
			{
				m_currentStage = Stage04_CheckUserVerification;
				Bundle bundle = msg.getData();

				// The checks run in a fixed order: cancel, then internal error, then failed
				// verification, and only then is the token read. A bundle with a cancel flag never
				// reaches the token lookup.
				boolean userCancel = bundle.getBoolean(UVConst.Key_UserCancel);
				if (userCancel) {
					m_statusCode = StatusCode.UAF_ASM_Status_User_Cancelled;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				boolean internalError = bundle.getBoolean(UVConst.Key_InternalError);
				if (internalError) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				boolean userVerificateion = bundle.getBoolean(UVConst.Key_UserVerification);

				if (!userVerificateion) {
					m_statusCode = StatusCode.UAF_ASM_Status_Access_Denied;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				m_uvToken = bundle.getByteArray(UVConst.Key_UVToken);
				// Storing the new token in the ASM DB lets a later request skip verification
				// through Stage02.
				if (!m_asmDbHelper.updateUVToken(m_uvToken)) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				sendEmptyMessage(Stage05_CheckTransactionContent);
			}
				break;

			case Stage05_CheckTransactionContent:
			{
				m_currentStage = Stage05_CheckTransactionContent;
				Logger.d(TAG, "ASM Authenticate m_currentStage : " + m_currentStage);
				
				Transaction[] transactions = m_authenticateIn.getTransaction();

				// 거래 전송 필드가 존재하지 않거나 비어 있는 경우
				if (transactions == null || transactions.length == 0) {
					Logger.d(TAG, "ASM Authenticate transactions is null");
					sendEmptyMessage(Stage07_GenerateSignCmd);
					return;
				}
				else {
					// 사용할 거래 데이터를 선택
					m_transaction = selectTransaction(transactions);

					// 선택한 거래 데이터 타입이 text/plain인 경우
					if (m_transaction.getContentType().equalsIgnoreCase("text/plain"))
					{
						Logger.d(TAG, "ASM Authenticate transactions type is text/plain");
						
						// 거래 데이터를 Base64URL 디코딩 후 문자열로 변환
						String content = new String(Base64URLHelper.decode(m_transaction
										.getContent()));
	
						if(mASMProcessor instanceof ASMProcessor){
							// The flow stops here until a Stage06 message returns the user's
							// choice.
							mASMProcessor.openTransactionContentConfirmDialog(content);
						}
						
					}
					// 선택한 거래 데이터 타입이 image/png인 경우
					else if (m_transaction.getContentType().equalsIgnoreCase("image/png"))
					{
						Logger.d(TAG, "ASM Authenticate transactions type is image/png");
						
						// 거래 데이터를 Base64URL 디코딩
						byte[] content = Base64URLHelper.decode(m_transaction.getContent());
						
						if(mASMProcessor instanceof ASMProcessor){
							mASMProcessor.openTransactionImageConfirmDialog(content);	
						}
						
					}
					// 선택한 거래 데이터 타입이 "text/plain" 이거나 "image/png"가 아닌 경우
					else
					{
						// Any content type other than text/plain or image/png, compared without
						// case, ends the request with an error.
						Logger.d(TAG, "입력 인자로 전달된 Transaction Content Type이 \"text/plain\"이나 \"image/png\"이 아님");
						m_statusCode = StatusCode.UAF_ASM_Status_Error;
						Logger.d(TAG, "ASM Authenticate current stage changed to StatusCode.UAF_ASM_Status_Error");
						sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					}
				}
			}
				break;


			case Stage06_CheckUserConfirmTC:
			{
				m_currentStage = Stage06_CheckUserConfirmTC;
				
				Bundle bundle = msg.getData();
				// A bundle without the confirm flag reads as false, so it counts as a cancel.
				boolean userConfirm = bundle.getBoolean(UVConst.Key_UserConfirm);
				
				if(!userConfirm) {
					m_statusCode = StatusCode.UAF_ASM_Status_User_Cancelled;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}
				
				sendEmptyMessage(Stage07_GenerateSignCmd);
			}
				break;

			case Stage07_GenerateSignCmd:
			{
				m_currentStage = Stage07_GenerateSignCmd;
				
				// Steps run in this order: access token, challenge hash, key handles, then
				// encoding. Each failure is reported at once, and only missing key handles give
				// Access Denied.
				byte[] khAccessToken = createKHAccessToken();
				if (khAccessToken == null) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				String challenge = m_authenticateIn.getFinalChallenge();
				byte[] challengeHash = hashFinalChallenge(challenge);

				if (challengeHash == null) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				m_keyHandles = getKeyHandles(m_authenticator.getAAID());
				
				if (m_keyHandles == null) {
					m_statusCode = StatusCode.UAF_ASM_Status_Access_Denied;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				m_signCmdTLV = createSignCmdTLV(challengeHash, khAccessToken);
				if(m_signCmdTLV == null) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				sendEmptyMessage(Stage08_CallAuthSign);
			}
				break;

			case Stage08_CallAuthSign:
			{
				m_currentStage = Stage08_CallAuthSign;
				
				if(FidoBulkTest.isBulkTest) {
					AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrSignReq:[" + Base64URLHelper.encodeToString(m_signCmdTLV) + "]");
				}

				Auth_Sign auth_sign = new Auth_Sign();
				// The authenticator call runs synchronously on this handler's thread, and its raw
				// TLV reply is parsed in the next stage.
				m_signRespTLV = auth_sign.process(m_activity, m_signCmdTLV);
				sendEmptyMessage(Stage09_CheckSignCmdResp);
			}
				break;

			case Stage09_CheckSignCmdResp:
			{
				m_currentStage = Stage09_CheckSignCmdResp;
				
				if(FidoBulkTest.isBulkTest) {
					AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrSignResp:[" + Base64URLHelper.encodeToString(m_signRespTLV) + "]");
				}
				
				try {
					// A reply that fails to decode is reported as a generic error before its
					// status is read.
					m_signResp = SignCmdResp.decode(m_signRespTLV);
				} catch (AuthException e) {
					m_statusCode = StatusCode.UAF_ASM_Status_Error;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}
							
				// 반환되는 상태 코드가 0이 아닌 경우
				if (m_signResp.getStatusCode() != 0)
				{
					// A nonzero authenticator status is mapped by getASMErrorCode; for example 2
					// becomes Access Denied and 5 becomes User Cancelled.
					m_statusCode = getASMErrorCode(m_signResp.getStatusCode());
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				// User name handles in the reply mean the authenticator wants one account chosen
				// before it signs, so the flow asks the user instead of building output.
				if (m_signResp.getUserNameKeyHandles() != null) {
					sendEmptyMessage(Stage10_SelectOneKeyHandle);	
				}
				else
				{
					sendEmptyMessage(Stage12_GenerateAuthenticateOut);	
				}
			}
				break;

			case Stage10_SelectOneKeyHandle:
				m_currentStage = Stage10_SelectOneKeyHandle;
				if(mASMProcessor instanceof ASMProcessor){
					// The flow stops until Stage11 returns the user's selection or a cancel.
					mASMProcessor.openSelectUserNameDialog(m_signResp.getUserNameKeyHandles());
				}
				break;

			case Stage11_CheckKeyHandleSelection:
			{
				m_currentStage = Stage11_CheckKeyHandleSelection;
				Bundle bundle = msg.getData();
				boolean userCancel = bundle.getBoolean(UVConst.Key_UserCancel);
				if(userCancel) {
					m_statusCode = StatusCode.UAF_ASM_Status_User_Cancelled;
					sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
					return;
				}

				else {
					// A bundle without this key reads as 0, so the first handle is used.
					int index = bundle.getInt("usernameindex");
					// After this step the command carries one handle, so the repeat signing in
					// Stage08 can proceed with that single choice.
					m_keyHandles = new byte[][] { m_keyHandles[index] };
					m_signCmd.setKeyHandles(m_keyHandles);
					try {
						m_signCmdTLV = m_signCmd.encode();
					} catch (AuthException e) {
						e.printStackTrace();
						m_statusCode = StatusCode.UAF_ASM_Status_Error;
						sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
						return;
					}
					sendEmptyMessage(Stage08_CallAuthSign);
				}		
			}
				break;

			case Stage12_GenerateAuthenticateOut:
			{
				m_currentStage = Stage12_GenerateAuthenticateOut;
				
				m_authenticateOut = new AuthenticateOut();
				// The assertion scheme comes from the stored authenticator record, and the
				// assertion TLV is Base64URL-encoded into the output.
				m_authenticateOut.setAssertionScheme(m_authenticator.getAssertionscheme());
				byte[] assertion = m_signResp.getAuthAssertionTLV();
				m_authenticateOut.setAssertion(Base64URLHelper.encodeToString(assertion));
				m_statusCode = StatusCode.UAF_ASM_Status_Ok;
				sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
			}
				break;

			case Stage13_ReturnAuthenticateResponse:
			{
				m_currentStage = Stage13_ReturnAuthenticateResponse;
				AuthenticateResponse response = new AuthenticateResponse();
				response.setStatusCode(m_statusCode);

				// Only the Ok path marks both transactions successful before they end; on every
				// other status they end without that mark.
				if (m_statusCode == StatusCode.UAF_ASM_Status_Ok) {
					response.setResponseData(m_authenticateOut);

					m_authDbHelper.setTransactionSuccessful();
					m_asmDbHelper.setTransactionSuccessful();
				}
					
				m_authDbHelper.endTransaction();
				m_asmDbHelper.endTransaction();				

				String strResponse = response.toJSON();

				if(FIDODebug.Debug) {
					Logger.d(TAG, "ASM Authenticate 응답 메시지: " + strResponse);
				}
				
				if(FidoBulkTest.isBulkTest) {
					AndroidFileHelper.appendSDFile("bulk.txt", "AsmAuthResp:" + strResponse);
				}

				Intent responseIntent = new Intent();
				responseIntent.putExtra("message", strResponse);
				// The result code is RESULT_OK even on failure; the outcome lives in the status
				// code inside the JSON carried by the "message" extra.
				mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, responseIntent);
			}
				break;
			case Stage3_1_VerifyUserResult:{
				// Results arriving in any other stage are dropped, so a late or repeated result
				// cannot restart verification.
				if(m_currentStage == Stage03_VerifyUser){
					Bundle bundle = msg.getData();
					onVerifyResult(bundle);
				}
			}
				break;
			default: break;
		}
	}

	// 입력 인자로 전달된 final challenge 해싱
	private byte[] hashFinalChallenge(String challenge)
	{
		byte[] baChallenge = null;
		try {
			// The challenge string itself is hashed as UTF-8 bytes, not Base64URL-decoded first,
			// so SHA-256 always yields a 32-byte value for the command.
			baChallenge = challenge.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		byte[] challengeHash = null;
		
		try {
			challengeHash = CryptoHelper.hashWithSHA256(baChallenge);
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}
		
		return challengeHash;
	}

	// 입력 인자로 전달된 거래 데이터 중 가장 처음 거래 데이터 선택
	private Transaction selectTransaction(
				Transaction[] transactions)
	{
		// Callers must pass a non-empty array; Stage05 checks this before calling.
		return transactions[0];
	}

	/**
	 * Ends the auth DB transaction before acting on the result and begins a new one before posting
	 * Stage04, keeping transaction begin/end counts balanced across the call. The result code maps
	 * as 1 verified, -1 cancelled, and 0 or any other code (404 is the "no result" default) failed.
	 */
	public void onVerifyResult(Bundle result){
		m_authDbHelper.endTransaction();
		int code = result.getInt(Constants.BC_KEY_RESULT_CODE, 404);

		FIDOLog.d(ASMAuthenticateHandlerThread.class, "onVerifyResult() m_currentStage : " + m_currentStage);
		Logger.e(TAG, "onVerifyResult() 1");
		if(m_currentStage == Stage03_VerifyUser){
			Intent responseIntent = null;
			switch(code){
			case Constants.RESULT_TRUE:
				responseIntent = getVerifyResult(true);
				break;
			case Constants.RESULT_CANCEL:			
				responseIntent = getUserCanceled();
				break;
			// 0, and any other code (404 included), is a failed verification
			default:
				responseIntent = getVerifyResult(false);
				break;
			}
			Logger.e(TAG, "onVerifyResult() 2");
			Bundle bundle_uvresult = responseIntent.getBundleExtra(UVConst.Bundle_UVResult);
			m_authDbHelper.beginTransaction();		
			// 결과는 저장값(Stage03)과 what 14 양쪽으로 올 수 있으므로, 두 번째 전달이 Stage04를 다시 돌리지 않게 Stage03을 벗어난다.
			m_currentStage = Stage04_CheckUserVerification;
			
			Message m = this.obtainMessage();
			m.what = Stage04_CheckUserVerification;
			m.setData(bundle_uvresult);
			this.sendMessage(m);
		}
	}

	/**
	 * Sets only the cancel flag, so Stage04 stops at its first check and returns User Cancelled.
	 */
	private Intent getUserCanceled(){
		Intent responseIntent = new Intent();

		RPLog.i(ASMAuthenticateHandlerThread.class, "userCanceled() verifyResult() cancel");
		Bundle bundle_uvresult = new Bundle();
		bundle_uvresult.putBoolean(UVConst.Key_UserCancel, true);
		responseIntent.putExtra(UVConst.Bundle_UVResult, bundle_uvresult);

		return responseIntent;
	}

	private Intent getVerifyResult(boolean result){
		Intent responseIntent = new Intent();
		
		// All three flags are false, so Stage04 passes the cancel and error checks and returns
		// Access Denied.
		if(result == false){
			RPLog.i(ASMAuthenticateHandlerThread.class, "verifyResult failed");
			Bundle bundle_uvresult = new Bundle();
			bundle_uvresult.putBoolean(UVConst.Key_UserCancel, false);
			bundle_uvresult.putBoolean(UVConst.Key_InternalError, false);
			bundle_uvresult.putBoolean(UVConst.Key_UserVerification, false);
			responseIntent.putExtra(UVConst.Bundle_UVResult, bundle_uvresult);
		}
		else if(result == true){
			RPLog.i(ASMAuthenticateHandlerThread.class, "verifyResult() success");
			// A fresh token is created and stored on success; if that fails, the bundle signals an
			// internal error instead of success, and Stage04 reports an error.
			byte[] uvToken = update(m_activity);
			Bundle bundle_uvresult = new Bundle();
			if (uvToken == null) {
				bundle_uvresult.putBoolean(UVConst.Key_UserCancel, false);
				bundle_uvresult.putBoolean(UVConst.Key_InternalError, true);
				RPLog.i(ASMAuthenticateHandlerThread.class, "인증장치 내부 에러가 발생하였습니다.");
			}
			else {
				bundle_uvresult.putBoolean(UVConst.Key_UserCancel, false);
				bundle_uvresult.putBoolean(UVConst.Key_InternalError, false);
				bundle_uvresult.putBoolean(UVConst.Key_UserVerification, true);
				bundle_uvresult.putByteArray(UVConst.Key_UVToken, uvToken);
				RPLog.i(ASMAuthenticateHandlerThread.class, "사용자 로컬 인증이 성공하였습니다.");
			}
			responseIntent.putExtra(UVConst.Bundle_UVResult, bundle_uvresult);
		}

		return responseIntent;
	}
	
	/**
	 * Replaces the auth DB token and its creation time and returns the new token, or null if the
	 * config is missing, generation fails or the update fails.
	 */
	public byte[] update(Context context) // 사용자 인증 토큰 업데이트 (인증 성공시 호출)
	{
		if(m_authDbHelper == null) {
			Logger.e(TAG, "update m_authDbHelper is null");
		}
		// Because onVerifyResult has just ended the auth transaction from Stage01, this
		// transaction commits on its own through setTransactionSuccessful below, not at Stage13.
		m_authDbHelper.beginTransaction();

		AuthConfig authConfig = m_authDbHelper.getAuthConfig();

		// DB에 인증 설정 정보가 없는 경우
		if (authConfig == null)	{
			if(FIDODebug.Debug) {
				Logger.e(TAG, "authConfig가 null임");
			}
			
			// Every early return ends the transaction it began without marking it successful, so
			// the begin and end calls stay paired.
			m_authDbHelper.endTransaction();
			return null;
		}

		// 사용자 검증을 위한 새로운 토큰 생성
		byte[] userVerificationToken = null;
		try {
			userVerificationToken = CryptoHelper.generateUserVerificationToken();
		} catch (AuthException e) {
			if(FIDODebug.Debug) {
				Logger.e(TAG, "사용자 검증 토큰 생성에 실패함");		
			}
			
			m_authDbHelper.endTransaction();
			return null;
		}

		// The creation time and value are set together, so the stored time always belongs to the
		// returned token.
		authConfig.setTokenCreationTime(System.currentTimeMillis());
		authConfig.setTokenValue(userVerificationToken);

		// 생성된 사용자 검증 토큰을 DB에 재업데이트
		if (!m_authDbHelper.updateAuthConfig(authConfig)) {
			if(FIDODebug.Debug) {
				Logger.e(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
			}
			
			m_authDbHelper.endTransaction();
			return null;
		}

		m_authDbHelper.setTransactionSuccessful();
		m_authDbHelper.endTransaction();
		return userVerificationToken;
	}
	
	
}
