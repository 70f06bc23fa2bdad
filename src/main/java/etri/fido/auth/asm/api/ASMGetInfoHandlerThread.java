/*
 * Answers one ASM GetInfo JSON request once Stage1_Start reaches this handler's looper. Each stage
 * keeps its output in a field and posts the next stage's message, so the fields are filled in
 * order on the looper thread: parsed request, command TLV, authenticator reply TLV, decoded reply,
 * then GetInfoOut. A failing stage sets m_statusCode to UAF_ASM_Status_Error and posts Stage6
 * directly. Stage6 serialises the response and passes it to ASMProcessor.resResultIntent as the
 * "message" extra with Activity.RESULT_OK, so success or failure is read from the JSON status
 * code.
 */
package etri.fido.auth.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.Gson;
import com.vp.fido.util.Logger;

import etri.fido.auth.auth.api.Auth_GetInfo;
import etri.fido.auth.common.asm.command.AuthenticatorInfo;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.GetInfoOut;
import etri.fido.auth.common.asm.command.GetInfoRequest;
import etri.fido.auth.common.asm.command.GetInfoResponse;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.auth.command.GetInfoCmd;
import etri.fido.auth.common.auth.command.GetInfoCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;

/**
 * Runs one ASM GetInfo request as a chain of stages on the looper of the given HandlerThread.
 * The authenticator lists what it holds; each entry is answered with the ASM's own row for that
 * AAID. Every path ends at Stage6, which always sends a reply.
 */
public class ASMGetInfoHandlerThread extends Handler {

	private static final String TAG = ASMGetInfoHandlerThread.class.getSimpleName();

	/**
	 * These are the msg.what values handleMessage switches on; on success each is handled once per
	 * request, in order 1 to 6.
	 */
	public static final int Stage1_Start = 1;
	public static final int Stage2_GenerateGetInfoCmd = 2;
	public static final int Stage3_CallAuthGetInfo = 3;
	public static final int Stage4_CheckGetInfoCmdResp = 4;
	public static final int Stage5_GenerateGetInfoOut = 5;
	public static final int Stage6_ReturnGetInfoResponse = 6;

	//참조객체
	private Activity m_activity;
	private String m_strRequest;
	ASMDBHelper m_asmDbHelper;

	//내부객체
	private ASMProcessor mASMProcessor;

	/**
	 * Every path sets this before posting Stage6: Error on each failure, Ok only at the end of
	 * Stage5.
	 */
	private short m_statusCode;

	GetInfoRequest m_request;
	byte[] m_getInfoCmdTLV;
	byte[] m_getInfoRespTLV;
	GetInfoCmdResp m_getInfoResp;
	/**
	 * Written only in Stage5, and Stage6 reads it only when the status is Ok, which only Stage5
	 * sets.
	 */
	private GetInfoOut m_getInfoOut;

	/**
	 * The HandlerThread must already be started so that getLooper returns its looper; all stages
	 * then run on that thread.
	 */
	ASMGetInfoHandlerThread(HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String strRequest, ASMDBHelper asmDbHelper){
		super(handlerThread.getLooper());
		mASMProcessor = asmProcessor;
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
	}

	/**
	 * Same validation as the other requests, except that GetInfo carries no authenticatorIndex.
	 */
	private GetInfoRequest createGetInfoRequest(){
		GetInfoRequest giReq = null;

		try {
			// Any parse exception, not only a JSON syntax error, ends validation with null.
			giReq = GetInfoRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Version version = giReq.getAsmVersion();
		// A missing asmVersion is accepted; only a version that is present and not 1.0 is refused,
		// so 1.1 gives null.
		if(version != null){
			if(version.getMajor() != 1 || version.getMinor() != 0){
				Logger.d(TAG, "version이 1.0이 아님.");
				return null;
			}
		}

		Extension[] exts = giReq.getExts();
		// A null or empty extension array skips these checks.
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
				// Each extension must carry fail_if_unknown explicitly.
				if(exts[i].isFail_if_unknown_Null()){
					Logger.d(TAG, i + "번째 Extension의 fail_if_unknown_Null 필드가 존재하지 않음");
					return null;
				}
				// No extension id is looked up here, so any extension that asks to fail when
				// unknown refuses the whole request.
				if(exts[i].isFail_if_unknown() == true){
					Logger.d(TAG, i + "번째 Extension의 fail_if_unknown 필드가 true로 설정됨");
					return null;
				}
			}
		}

		return giReq;
	}

	/**
	 * ASM DB의 인증장치 정보를 ASM AuthenticatorInfo로 옮긴다. 배열 필드는 ASMInstaller가 JSON 문자열로
	 * 저장하였으므로 gson으로 되돌린다.
	 */
	private AuthenticatorInfo createAuthenticatorInfo(ASMAuthenticator authenticator){
		Gson gson = new Gson();
		AuthenticatorInfo info = new AuthenticatorInfo();

		info.setAuthenticatorIndex(authenticator.getAuthenticatorIndex());
		// asmVersions, attestationTypes, supportedExtensionIds and the PNG descriptors come back
		// from JSON text into arrays.
		info.setASMVersions(gson.fromJson(authenticator.getAsmVersions(), Version[].class));
		info.setUserEnrolled(authenticator.isUserEnrolled());
		info.setHasSettings(authenticator.isHasSettings());
		info.setAAID(authenticator.getAAID());
		info.setAssertionScheme(authenticator.getAssertionscheme());
		info.setAuthenticationAlgorithm(authenticator.getAuthenticationAlg());
		info.setAttestationTypes(gson.fromJson(authenticator.getAttestationTypes(), Short[].class));
		info.setUserVerification(authenticator.getUserVerification());
		info.setKeyProtection(authenticator.getKeyProtection());
		info.setMatcherProtection(authenticator.getMatcherProtection());
		info.setAttachmentHint(authenticator.getAttachmentHint());
		info.setSecondFactorOnly(authenticator.isSecondFactorOnly());
		info.setRoamingAuthenticator(authenticator.isRoamingAuthenticator());
		info.setSupportedExtensionIDs(gson.fromJson(authenticator.getSupportedExtensionIds(), String[].class));
		info.setTcDisplay(authenticator.getTCDisplay());
		info.setTcDisplayContentType(authenticator.getTCContentType());
		info.setTcDisplayPNGCharacteristics(gson.fromJson(authenticator.getTCPNGs(), DisplayPNGCharacteristicsDescriptor[].class));
		info.setTitle(authenticator.getTitle());
		info.setDescription(authenticator.getDescription());
		info.setIcon(authenticator.getIcon());

		return info;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case ASMGetInfoHandlerThread.Stage1_Start:
			m_request = createGetInfoRequest();
			if(m_request == null){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnGetInfoResponse);
				return;
			}

			this.sendEmptyMessage(Stage2_GenerateGetInfoCmd);
			break;
		case ASMGetInfoHandlerThread.Stage2_GenerateGetInfoCmd:
			try {
				// The command is built without any field of the parsed request.
				m_getInfoCmdTLV = GetInfoCmd.encode();
			} catch (AuthException e) {
				e.printStackTrace();
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnGetInfoResponse);
				return;
			}

			this.sendEmptyMessage(Stage3_CallAuthGetInfo);
			break;
		case ASMGetInfoHandlerThread.Stage3_CallAuthGetInfo:
			if(FidoBulkTest.isBulkTest){
				// In bulk-test mode, the authenticator command is logged to bulk.txt as Base64URL
				// text.
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrGetInfoReq:[" + Base64URLHelper.encodeToString(m_getInfoCmdTLV) +"]");
			}

			Auth_GetInfo authGetInfo = new Auth_GetInfo();
			// Runs synchronously on the looper thread; the reply TLV is kept for Stage4.
			m_getInfoRespTLV = authGetInfo.process(m_activity, m_getInfoCmdTLV);

			this.sendEmptyMessage(Stage4_CheckGetInfoCmdResp);
			break;
		case ASMGetInfoHandlerThread.Stage4_CheckGetInfoCmdResp:
			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrGetInfoResp:[" + Base64URLHelper.encodeToString(m_getInfoRespTLV)+"]");
			}

			try {
				// A reply that does not decode ends with Error and no responseData.
				m_getInfoResp = GetInfoCmdResp.decode(m_getInfoRespTLV);
			} catch (AuthException e) {
				e.printStackTrace();
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnGetInfoResponse);
				return;
			}

			// Unlike the Deregister handler, every nonzero authenticator status, 2 and 5 included,
			// becomes the generic UAF_ASM_Status_Error.
			if(m_getInfoResp.getStatusCode() != 0){
				m_statusCode = StatusCode.UAF_ASM_Status_Error;
				this.sendEmptyMessage(Stage6_ReturnGetInfoResponse);
				return;
			}

			this.sendEmptyMessage(Stage5_GenerateGetInfoOut);
			break;
		case ASMGetInfoHandlerThread.Stage5_GenerateGetInfoOut:
			// 인증장치가 알려준 AAID마다 ASM DB의 정보를 찾아 응답에 넣는다. ASM DB에 없는 인증장치는 뺀다.
			ArrayList<AuthenticatorInfo> infoList = new ArrayList<AuthenticatorInfo>();
			// The name is fully qualified because the imported AuthenticatorInfo is the ASM type
			// built for the response.
			etri.fido.auth.common.auth.command.AuthenticatorInfo[] authInfos = m_getInfoResp.getAuthenticatorInfo();
			// A null list yields an empty authenticators array, still with status Ok.
			if(authInfos != null){
				for(int i=0; i < authInfos.length; i++){
					// The lookup is by AAID string, made from the reported bytes with the platform
					// default charset. If three AAIDs are reported and one has no ASM row, the
					// response holds two entries.
					ASMAuthenticator authenticator = m_asmDbHelper.getASMAuthenticator(new String(authInfos[i].getAAID()));
					if(authenticator == null){
						Logger.d(TAG, new String(authInfos[i].getAAID()) + " 인증장치가 ASM DB에 없음");
						continue;
					}
					infoList.add(createAuthenticatorInfo(authenticator));
				}
			}

			m_getInfoOut = new GetInfoOut();
			m_getInfoOut.setAuthenticators(infoList.toArray(new AuthenticatorInfo[infoList.size()]));

			m_statusCode = StatusCode.UAF_ASM_Status_Ok;
			this.sendEmptyMessage(Stage6_ReturnGetInfoResponse);
			break;
		case ASMGetInfoHandlerThread.Stage6_ReturnGetInfoResponse:
			GetInfoResponse giResp = new GetInfoResponse();
			giResp.setStatusCode(m_statusCode);
			// On any failure the JSON carries only the status code.
			if(m_statusCode == StatusCode.UAF_ASM_Status_Ok){
				giResp.setResponseData(m_getInfoOut);
			}
			String strResponse = giResp.toJSON();

			if(FIDODebug.Debug) Logger.d(TAG, "ASM GetInfo 응답 메시지: " + strResponse);

			if(FidoBulkTest.isBulkTest){
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmGetInfoResp:" + strResponse);
			}

			//Activity로 전달하는 코드
			Intent resIntent = new Intent();
			resIntent.putExtra("message", strResponse);
			// The result code is RESULT_OK even on failure; the receiver must check statusCode
			// inside the message.
			mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, resIntent);

			break;
		}
	}
}
