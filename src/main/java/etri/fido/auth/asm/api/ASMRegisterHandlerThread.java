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

import etri.fido.auth.auth.api.Auth_Register;
import etri.fido.auth.auth.api.Auth_Verify;
import etri.fido.auth.auth.api.UVConst;
import etri.fido.auth.common.asm.command.Extension;
import etri.fido.auth.common.asm.command.RegisterIn;
import etri.fido.auth.common.asm.command.RegisterOut;
import etri.fido.auth.common.asm.command.RegisterRequest;
import etri.fido.auth.common.asm.command.RegisterResponse;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.command.Version;
import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.asm.db.ASMRegisterInfo;
import etri.fido.auth.common.asm.utility.ASMUtility;
import etri.fido.auth.common.auth.command.RegisterCmd;
import etri.fido.auth.common.auth.command.RegisterCmdResp;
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

/**
 * Drives one registration as a chain of stages. Each stage posts the next one with
 * sendEmptyMessage, so all stages run one after another on the HandlerThread's looper. Every path
 * ends in Stage9_ReturnRegisterResponse, which closes the DB transactions and returns the result.
 */
public class ASMRegisterHandlerThread extends Handler {

    // Log Tag.
    private static final String TAG = ASMRegisterHandlerThread.class.getSimpleName();

    // Stage 정의.
    public static final int   Stage1_Start                        = 1;
    public static final int   Stage2_VerifyUVToken                = 2;
    public static final int   Stage3_VerifyUser                   = 3;
    public static final int   Stage4_CheckUserVerification        = 4;
    public static final int   Stage5_GenerateRegisterCmd          = 5;
    public static final int   Stage6_CallAuthRegister             = 6;
    public static final int   Stage7_CheckRegisterCmdResp         = 7;
    public static final int   Stage8_GenerateRegisterOut          = 8;
    public static final int   Stage9_ReturnRegisterResponse       = 9;
    /**
     * This value falls outside the 1..9 stage order because it carries an incoming verification
     * result rather than a step. handleMessage acts on it only while m_currentStage is
     * Stage3_VerifyUser.
     */
    public static final int   Stage3_1_VerifyUserResult           = 10;         // 사용자 검증모듈의 결과는 이 인입메세지로 들어온다.

    // 현재 Stage.
    int                       m_currentStage;

    // HandlerThread의 레퍼런스.
    private HandlerThread     mHandlerThread;

    // ASMProcessor의 레퍼런스.
    private ASMProcessor      mASMProcessor;

    // Activity형 컨텍스트의 레퍼런스.
    private Activity          m_activity;

    // 입력 인자로 전달된 JSON String 형의 RegisterRequest.
    private String            m_strRequest;

    // JSON String 형의 RegisterRequest를 객체화한 RegisterRequest 객체.
    RegisterRequest           m_request;

    // RegisterRequest에서 얻어낸 RegisterIn 객체.
    RegisterIn                m_registerIn;

    // RegisterRequest에서 얻어낸 Authenticator. AuthenticatorIndex에 해당한다.
    ASMAuthenticator          m_authenticator;

    // 종료상태 코드.
    private short             m_statusCode;

    // UVToken.
    byte[]                    m_uvToken;

    // PersonaID.
    byte[]                    m_personaId;

    // CallerID.
    byte[]                    m_callerId;

    // RegisterCmd를 TLV로 바꾼 데이터.
    byte[]                    m_registerCmdTLV;

    // TLV로 만들어진 RegisterResponse.
    byte[]                    m_registerRespTLV;

    // UAF Authentication Module에서 얻어낸 RegisterResponse.
    RegisterCmdResp           m_registerResp;

    // RegisterOut.
    private RegisterOut       m_registerOut;

    // ASM DB Helper의 레퍼런스.
    ASMDBHelper               m_asmDbHelper;

    // Authentication DB Helper의 레퍼런스.
    AuthDBHelper              m_authDbHelper;

    ASMRegisterHandlerThread(HandlerThread handlerThread, ASMProcessor asmProcessor, Activity activity, String request, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper) {
        // Binding to the given thread's looper makes handleMessage run on that thread rather than
        // the UI thread. getLooper() waits until the thread has started, so the HandlerThread must
        // be started before this constructor runs.
        super(handlerThread.getLooper());

        mHandlerThread = handlerThread;
        mASMProcessor = asmProcessor;
        m_activity = activity;
        m_strRequest = request;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }

    /**
     * 등록완료된 키에 대한 DB 기록시 이용할 ASMRegisterInfo 객체를 생성하는 메소드이다.
     *
     * @return       생성된 ASMRegisterInfo 객체를 반환한다.
     */
    private ASMRegisterInfo createASMRegisterInfo() {
        // Requires m_registerResp to be decoded (Stage7) and m_callerId and m_personaId to be set
        // (Stage5). All byte fields are stored as Base64URL strings.
        ASMRegisterInfo registerInfo = new ASMRegisterInfo();

        // AAID.
        registerInfo.setAAID(m_authenticator.getAAID());

        // AppID.
        registerInfo.setAppId(m_registerIn.getAppID());

        // Caller ID.
        registerInfo.setCallerId(Base64URLHelper.encodeToString(m_callerId));

        // 현재 시간.
        registerInfo.setCurrentTimeStamp(System.currentTimeMillis());

        // KeyHandle.
        byte[] keyHandle = m_registerResp.getKeyHandle();
        registerInfo.setKeyHandle(Base64URLHelper.encodeToString(keyHandle));

        // Key ID.
        byte[] keyId = m_registerResp.getRegAssertion().getKeyId();
        registerInfo.setKeyId(Base64URLHelper.encodeToString(keyId));

        // Persona ID.
        registerInfo.setPersonaId(Base64URLHelper.encodeToString(m_personaId));

        return registerInfo;
    }

    /**
     * RegisterIn의 AppID, ASM Token, Persona ID, CallerID를 이용하여, KHAccessToken을 생성하는 메소드이다.
     *
     * @return       성공적으로 생성된 경우 KHAccessToken 또는 에러 처리중 null을 반환한다.
     */
    private byte[] createKHAccessToken() {

        // 1. 주어진 AppID를 바이트 배열로 얻는다.
        byte[] appID = m_registerIn.getAppID().getBytes();

        // 2. ASM Token을 가져온다.
        byte[] asmToken = m_asmDbHelper.getASMToken();

        // 3. Persona ID를 생성한다.
        m_personaId = ASMUtility.getPersonaId(m_activity);

        // 4. CallerID를 가져온다.
        m_callerId = ASMUtility.getCallerID(m_activity);

        // 5. KHAccessToken을 일단 만든다.
        byte[] khAccessToken = ASMUtility.generateKHAccessToken(appID, asmToken, m_personaId, m_callerId);

        // Besides returning the token, this sets m_personaId and m_callerId, which
        // createASMRegisterInfo reads in Stage8. Stage5 must therefore run before Stage8.
        return khAccessToken;
    }

    /**
     * RegisterCmd를 TLV로 생성하는 메소드이다. 결과는 RegisterCmd의 TLV로 발행된다.
     *
     * @param finalChallengeHash Final Challenge Hash를 의미한다.
     * @param khAccessToken      KHAccessToken을 의미한다.
     * @return                   생성된 RegisterCmd의 TLV 표현을 반환한다. 만일 에러시 null을 반환한다.
     */
    private byte[] createRegisterCmdTLV(byte[] finalChallengeHash, byte[] khAccessToken) {
        RegisterCmd registerCmd = new RegisterCmd();

        // Authenticator Index.
        short authenticatorIndex =  m_request.getAuthenticatorIndex();
        // Only the low 8 bits of the index are kept. For example, 300 becomes 44, and values
        // 128..255 become negative bytes.
        registerCmd.setAuthenticatorIndex((byte)authenticatorIndex);

        // App ID.
        registerCmd.setAppId(m_registerIn.getAppID().getBytes());

        // Attestation Type.
        registerCmd.setAttestationType(m_registerIn.getAttestationType());

        // Final Challenge.
        registerCmd.setFinalChallenge(finalChallengeHash);

        // KHAccessToken.
        registerCmd.setKHAccessToken(khAccessToken);

        // UserName.
        registerCmd.setUserName(m_registerIn.getUsername().getBytes());

        // User Verification Token.
        registerCmd.setUserVerifyToken(m_uvToken);

        byte[] registerCmdTLV = null;
        try {
            registerCmdTLV = registerCmd.encode();
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }

        return registerCmdTLV;
    }

    /**
     * 인입된 JSON RegisterRequest 문자열을 RegisterRequest 객체로 되돌리는 메소드이다.
     *
     * @return       성공한 경우 완성된 RegisterRequest 객체를 반환한다. 만일 에러 처리중 null을 반환한다.
     */
    private RegisterRequest createRegisterRequest() {

        RegisterRequest request = null;

        // 입력 인자로 전달된 JSON String 형의 RegisterRequest를 객체화한다.
        try {
            request = RegisterRequest.fromJSON(m_strRequest);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        // Null Check 및 사양 검증.

        // ASM Version
        Version asmVersion = request.getAsmVersion();
        if (asmVersion != null) {
            // The version is checked only when present; a request with no asmVersion is accepted.
            if (asmVersion.getMajor() != 1 || asmVersion.getMinor() != 0) {
                Logger.d(TAG, "version이 1.0이 아님.");
                return null;
            }
        }

        // Authenticator Index.
        if (request.getAuthenticatorIndex() == null) {
            Logger.d(TAG, "authenticatorIndex가 존재하지 않음");
            return null;
        }

        // RegisterIn 획득.
        RegisterIn registerIn = request.getArgs();
        if (registerIn == null) {
            Logger.d(TAG, "RegisterIn 필드가 존재하지 않음");
            return null;
        }

        // Applicaion ID.
        if (registerIn.getAppID() == null) {
            Logger.d(TAG, "appID 필드가 존재하지 않음");
            return null;
        }

        // Username.
        if (registerIn.getUsername() == null) {
            Logger.d(TAG, "userName 필드가 존재하지 않음");
            return null;
        }

        // Final Challenge.
        if (registerIn.getFinalChallenge() == null) {
            Logger.d(TAG, "finalChallenge 필드가 존재하지 않음");
            return null;
        }

        // Attestation Type.
        if (registerIn.getAttestationType() == null) {
            Logger.d(TAG, "attestationType 필드가 존재하지 않음");
            return null;
        }

        // Extension Fail Check.
        Extension[] extentions = request.getExts();
        // A request with no extensions, or an empty array, is accepted without further checks.
        if (extentions == null || extentions.length == 0) return request;

        for (int i = 0; i < extentions.length; i++) {
            // Id Field.
            if (extentions[i].getId() == null) {
                Logger.d(TAG, i + "번째 Extension의 Id 필드가 존재하지 않음");
                return null;
            }

            // Data Field.
            if (extentions[i].getData() == null) {
                Logger.d(TAG, i + "번째 Extension의 Data 필드가 존재하지 않음");
                return null;
            }

            // fail_if_unknown_Null.
            if (extentions[i].isFail_if_unknown_Null()) {
                Logger.d(TAG, i + "번째 Extension의 fail_if_unknown_Null 필드가 존재하지 않음");
                return null;
            }

            // fail_if_unknown.
            if (extentions[i].isFail_if_unknown()) {
                Logger.d(TAG, i + "번째 Extension의 fail_if_unknown 필드가 true로 설정됨");
                return null;
            }
        }

        return request;
    }

    /**
     * 인증 모듈의 상태코드를 ASM 상태 코드로 변환하는 메소드이다.
     *
     * @param statusCode 인증 모듈의 상태코드를 의미한다.
     * @return           변환된 ASM 상태코드를 반환한다.
     */
    private short getASMErrorCode(Short statusCode) {

        // Authenticator status 2 maps to Access_Denied, 5 to User_Cancelled, and every other value
        // to Error. The Short is unboxed for the comparison.
        if (statusCode == 2) {
            return StatusCode.UAF_ASM_Status_Access_Denied;
        } else if (statusCode == 5) {
            return StatusCode.UAF_ASM_Status_User_Cancelled;
        } else {
            return StatusCode.UAF_ASM_Status_Error;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.e(TAG, "msg.what : " + msg.what);
        switch (msg.what) {
            // Stage1: RP로부터 받은 RegisterRequest를 파싱한다.
            case Stage1_Start:
            {
                m_currentStage = Stage1_Start;

                // Transaction 시작.
                m_authDbHelper.beginTransaction();
                m_asmDbHelper.beginTransaction();

                // RP로부터 받은 RegisterRequest를 파싱한다.
                m_request = createRegisterRequest();
                if (m_request == null) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // RegisterIn 추출.
                m_registerIn = m_request.getArgs();

                // Authenticator Index.
                short index = m_request.getAuthenticatorIndex();

                // 인자로 전달된 인덱스를 이용하여, 현재 ASM에 등록된 인증 모듈 중 하나의 객체를 얻어낸다.
                m_authenticator = m_asmDbHelper.getASMAuthenticator(index);
                if(m_authenticator == null) {
                    Logger.d(TAG, "입력 인자로 전달된 authenticatorIndex가 유효하지 않음");
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                Auth_Verify auth_Verify = new Auth_Verify();

                // Always UV가 ON 상태인지 OFF 상태인지 확인한다. ON 상태인 경우 UV토큰을 무시하고 무조건 로컬검증을 수행한다.
                if (auth_Verify.isAlwaysUserVerificationNeeded(m_activity)) {
                    sendEmptyMessage(Stage3_VerifyUser); // 사용자 검증부터 시도한다.
                    return;
                }

                // UV토큰을 읽어온다. UV토큰은 ASMDBHelper를 통해 관리된다.
                m_uvToken = m_asmDbHelper.getUVToken();
                if (m_uvToken == null) {
                    sendEmptyMessage(Stage3_VerifyUser); // 사용자 검증부터 시도한다.
                } else {
                    sendEmptyMessage(Stage2_VerifyUVToken);
                }
                break;
            }

            // Stage2: UV토큰을 인증 모듈에 전달하여 유효성을 검증한다.
            case Stage2_VerifyUVToken:
                m_currentStage = Stage2_VerifyUVToken;

                // Auth_Verify 객체를 생성하여, UV토큰을 검증한다.
                Auth_Verify auth_Verify = new Auth_Verify();
                // An invalid or expired token falls back to local verification instead of failing
                // the request.
                boolean bValid = auth_Verify.verifyToken(m_activity, m_uvToken);
                if(bValid == false) {
                    sendEmptyMessage(Stage3_VerifyUser);
                } else {
                    sendEmptyMessage(Stage5_GenerateRegisterCmd);
                }

                break;

            // Stage3: 사용자 검증을 수행한다.
            case Stage3_VerifyUser:
            {
                m_currentStage = Stage3_VerifyUser;

                VerifyResultPublisher publisher = VerifyResultPublisher.getInstance();

                int verifyStatus = publisher.getVerifyResult();

                // 404는 아직 검증 결과가 없음을 의미한다.
                if (verifyStatus != 404) {
                    Bundle data = new Bundle();
                    data.putInt(Constants.BC_KEY_RESULT_CODE, verifyStatus);
                    onVerifyResult(data);
                }
            }
            break;

            // Stage4: 인증 모듈로부터 인자로 전달된 Message에서 사용자 검증 결과를 읽는다.
            case Stage4_CheckUserVerification:
                m_currentStage = Stage4_CheckUserVerification;
                // 인자로 전달된 Message에서 사용자 검증 결과를 읽는다.
                Bundle data = msg.getData();

                // Checks run in a fixed order: cancel maps to status 3, internal error to 1, and
                // failed verification to 2. An internal-error bundle has no "userverification"
                // key, which getBoolean reads as false, so the internal-error check must come
                // first to report 1 instead of 2.
                boolean userCancelled = data.getBoolean(UVConst.Key_UserCancel);
                if(userCancelled == true) {
                    m_statusCode = StatusCode.UAF_ASM_Status_User_Cancelled;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // 내부 오류가 발생하였는지 확인한다.
                boolean internalError = data.getBoolean(UVConst.Key_InternalError);
                if(internalError == true) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // 사용자가 검증되지 않은 경우, 사용자 거부 코드 설정.
                boolean userVerification = data.getBoolean(UVConst.Key_UserVerification);
                if(userVerification == false) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Access_Denied;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // The fresh token is persisted so that a later request reaching Stage1 can take
                // the Stage2 token path and skip local verification.
                m_uvToken = data.getByteArray(UVConst.Key_UVToken);

                // UV 토큰을 DB에 저장한다.
                boolean saved = m_asmDbHelper.updateUVToken(m_uvToken);
                if(saved == false) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                sendEmptyMessage(Stage5_GenerateRegisterCmd);
                break;

            // Stage5: 인증 모듈에 전달할 RegisterCmd를 생성한다.
            case Stage5_GenerateRegisterCmd:
            {
                m_currentStage = Stage5_GenerateRegisterCmd;
                // KHAccessToken을 생성한다.
                byte[] khAccessToken = createKHAccessToken();
                if (khAccessToken == null) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }
                // Final Challenge를 얻어낸다. 이것은 Hash된 상태가 아님에 주의해야 한다.
                String finalChallenge = m_registerIn.getFinalChallenge();
                // Final Challenge를 Hash한다.
                byte[] finalChallengeHash = hashFinalChallenge(finalChallenge);
                if (finalChallengeHash == null) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // RegisterCmd를 TLV로 생성한다.
                m_registerCmdTLV = createRegisterCmdTLV(finalChallengeHash, khAccessToken);
                if (m_registerCmdTLV == null) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                sendEmptyMessage(Stage6_CallAuthRegister);
                break;
            }

            // Stage6: 인증 모듈에 RegisterCmd를 보내어 등록을 시도한다.
            case Stage6_CallAuthRegister:
                m_currentStage = Stage6_CallAuthRegister;

                // 일괄 테스트 시, 입력 RegisterCmd를 문자열로 기록한다.
                if (FidoBulkTest.isBulkTest) {
                    // Records the outgoing command as Base64URL so it can be paired with the
                    // AuthnrRegResp line written in Stage7.
                    AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrRegReq:[" + Base64URLHelper.encodeToString(m_registerCmdTLV) + "]");
                }

                // UAF Authentication Module의 핵심 API 중 Register 메소드를 호출한다.
                Auth_Register auth_Register = new Auth_Register();
                m_registerRespTLV = auth_Register.process(m_activity, m_registerCmdTLV);
                sendEmptyMessage(Stage7_CheckRegisterCmdResp);

                break;

            // Stage7: 인증 모듈로부터 전달받은 RegisterCmdResp를 파싱하고, 내용을 점검한다.
            case Stage7_CheckRegisterCmdResp:
                m_currentStage = Stage7_CheckRegisterCmdResp;

                // 일괄 테스트 시, 인증 모듈의 응답을 문자열로 기록한다.
                if (FidoBulkTest.isBulkTest) {
                    AndroidFileHelper.appendSDFile("bulk.txt", "AuthnrRegResp:[" + Base64URLHelper.encodeToString(m_registerRespTLV) + "]");
                }

                // 인증 모듈로부터 전달받은 TLV 정보를 이용하여, RegisterCmdResp 생성을 시도한다.
                try {
                    // A response that cannot be decoded counts as an internal error (status 1),
                    // the same as an encoding failure in Stage5.
                    m_registerResp = RegisterCmdResp.decode(m_registerRespTLV);
                } catch (AuthException e) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // Status Code를 체크한다. 0이면 등록 성공이다.
                if (m_registerResp.getStatusCode() != 0) {
                    m_statusCode = getASMErrorCode(m_registerResp.getStatusCode());
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }
                sendEmptyMessage(Stage8_GenerateRegisterOut);

                break;

            // Stage8: 등록이 성공적으로 완료된 경우, 그 결과로 생성된 RegisterCmdResp를 이용하여, RegisterOut을 생성한다.
            case Stage8_GenerateRegisterOut:
                m_currentStage = Stage8_GenerateRegisterOut;

                // 성공적인 경우, 반환데이터와 DB에 결과를 기록한다. 반환 데이터는 RegisterOut이다.
                m_registerOut = new RegisterOut();

                m_registerOut.setAssertionScheme(m_authenticator.getAssertionscheme());

                // Reg Assertion.
                byte[] regAssertion = m_registerResp.getRegAssertionTLV();
                m_registerOut.setAssertion(Base64URLHelper.encodeToString(regAssertion));

                // ASM Register Info 생성.
                ASMRegisterInfo registerInfo = createASMRegisterInfo();
                boolean result = m_asmDbHelper.insertRegisterInfo(registerInfo);

                // A failed insert ends the request with status 1, and Stage9 then rolls back both
                // transactions because the status is not 0.
                if (result == false) {
                    m_statusCode = StatusCode.UAF_ASM_Status_Error;
                    sendEmptyMessage(Stage9_ReturnRegisterResponse);
                    return;
                }

                // This is the only place status 0 is set, so the transactions are committed only
                // after insertRegisterInfo has succeeded.
                m_statusCode = StatusCode.UAF_ASM_Status_Ok;

                sendEmptyMessage(Stage9_ReturnRegisterResponse);
                break;

            // Stage9: 응답을 구성하여 반환한다.
            case Stage9_ReturnRegisterResponse:
                m_currentStage = Stage9_ReturnRegisterResponse;

                RegisterResponse response = new RegisterResponse();

                // Status Code를 설정한다.
                response.setStatusCode(m_statusCode);

                // RegisterOut을 설정한다.
                if (m_statusCode == StatusCode.UAF_ASM_Status_Ok) {
                    response.setResponseData(m_registerOut);
                    m_authDbHelper.setTransactionSuccessful();
                    m_asmDbHelper.setTransactionSuccessful();
                }

                // Transaction 종료.
                m_authDbHelper.endTransaction();
                m_asmDbHelper.endTransaction();

                // 응답객체를 JSON으로 변환한다.
                String strResponse = response.toJSON();

                // Log
                if (FIDODebug.Debug) {
                    Logger.d(TAG, "ASM Register 응답 메시지: " + strResponse);
                }

                // 일괄 테스트 시, 최종결과를 SD카드 파일에 기록한다.
                if (FidoBulkTest.isBulkTest) {
                    AndroidFileHelper.appendSDFile("bulk.txt", "AsmRegResp:" + strResponse);
                }

                Intent responseIntent = new Intent();
                responseIntent.putExtra("message", strResponse);
                // The result code is always RESULT_OK. Success or failure is carried only in the
                // statusCode inside the JSON "message" extra.
                mASMProcessor.resResultIntent(mASMProcessor.getRequestCode(), Activity.RESULT_OK, responseIntent);
                break;

            case Stage3_1_VerifyUserResult:
                // 사용자 인증에 따른 결과 값을 받는 부분.
                if (m_currentStage == Stage3_VerifyUser) {
                    Bundle verifyResultBundle = msg.getData();
                    onVerifyResult(verifyResultBundle);
                }
                break;
        }
    }

    /**
     * Final Challenge를 Hash하는 메소드이다.
     *
     * @param finalChallenge Final Challenge를 의미한다.
     * @return               변환된 Final Challenge Hash를 의미한다. 에러 발생시 null을 반환한다.
     */
    private byte[] hashFinalChallenge(String finalChallenge) {
        byte[] baChallenge = null;
        try {
            // UTF-8 is always supported by the Java platform, so this catch is not expected to
            // run. The hash input is therefore the UTF-8 bytes of the challenge string.
            baChallenge = finalChallenge.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        // SHA256으로 Hash한다.
        byte[] finalChallengeHash = null;
        try {
            // SHA-256 yields a 32-byte hash, which is placed in the RegisterCmd as the final
            // challenge.
            finalChallengeHash = CryptoHelper.hashWithSHA256(baChallenge);
        } catch (AuthException e) {
            return null;
        }
        return finalChallengeHash;
    }

    public void onVerifyResult(Bundle data) {
        // Transaction 종료.
        m_authDbHelper.endTransaction();

        // 사용자 검증 결과를 받아온다.
        int verifyResult = data.getInt(Constants.BC_KEY_RESULT_CODE, 404);
        FIDOLog.d(ASMRegisterHandlerThread.class, "onVerifyResult() m_currentStage : " + m_currentStage);
        // Results that arrive in any other stage are ignored, so a late or repeated callback
        // cannot restart the flow.
        if (m_currentStage == Stage3_VerifyUser) {
            Intent regiResultIntent = null;
            switch (verifyResult) {
                // 사용자 취소.
                case Constants.RESULT_CANCEL:
                    regiResultIntent = getUserCanceled();
                    break;
                // 생체 검증 성공.
                case Constants.RESULT_TRUE:
                    regiResultIntent = getVerifyResult(true);
                    break;
                // 생체 검증 실패 (0, 그 외의 코드도 실패로 본다).
                default:
                    regiResultIntent = getVerifyResult(false);
                    break;
            }
            Bundle uvResult = regiResultIntent.getBundleExtra(UVConst.Bundle_UVResult);
            m_authDbHelper.beginTransaction();
            // 결과는 저장값(Stage3)과 what 10 양쪽으로 올 수 있으므로, 두 번째 전달이 Stage4를 다시 돌리지 않게 Stage3를 벗어난다.
            m_currentStage = Stage4_CheckUserVerification;
            Message msg = obtainMessage();
            msg.what = Stage4_CheckUserVerification;
            msg.setData(uvResult);
            sendMessage(msg);
        }
    }

    private Intent getUserCanceled() {
        Intent responseIntent = new Intent();

        RPLog.i(ASMRegisterHandlerThread.class, "userCanceled() verifyResult() cancel");
        Bundle bundle = new Bundle();
        bundle.putBoolean(UVConst.Key_UserCancel, true);

        responseIntent.putExtra(UVConst.Bundle_UVResult, bundle);
        return responseIntent;
    }

    private Intent getVerifyResult(boolean verifyResult) {
        Intent responseIntent = new Intent();

        // 1. 생체인증 결과에 대한 처리.
        if (verifyResult == false) {
            RPLog.i(ASMRegisterHandlerThread.class, "verifyResult failed");

            Bundle bundle = new Bundle();
            // This bundle leads Stage4 to status 2, meaning the user was not verified.
            bundle.putBoolean(UVConst.Key_UserCancel, false);
            bundle.putBoolean(UVConst.Key_InternalError, false);
            bundle.putBoolean(UVConst.Key_UserVerification, false);

            responseIntent.putExtra(UVConst.Bundle_UVResult, bundle);
        } else if (verifyResult == true) {
            RPLog.i(ASMRegisterHandlerThread.class, "verifyResult() success");

            // 2. UV토큰 생성을 시도한다.
            byte[] uvtoken = update(m_activity);

            Bundle bundle = new Bundle();
            // 3. UV토큰 생성에 실패한 경우, 이것은 내부 에러이다.
            if (uvtoken == null) {
                // No token is included here, so Stage4 stops at the internal-error check with
                // status 1 before it reads "uvtoken".
                bundle.putBoolean(UVConst.Key_UserCancel, false);
                bundle.putBoolean(UVConst.Key_InternalError, true);
                RPLog.i(ASMRegisterHandlerThread.class, "인증장치 내부 에러가 발생하였습니다.");
            } else {
                // 4. UV토큰 생성 성공.
                bundle.putBoolean(UVConst.Key_UserCancel, false);
                bundle.putBoolean(UVConst.Key_InternalError, false);
                bundle.putBoolean(UVConst.Key_UserVerification, true);
                bundle.putByteArray(UVConst.Key_UVToken, uvtoken);
                RPLog.i(ASMRegisterHandlerThread.class, "사용자 로컬 인증이 성공하였습니다.");
            }
            responseIntent.putExtra(UVConst.Bundle_UVResult, bundle);
        }
        return responseIntent;
    }

    /**
     * Creates a new user verification token and stores it, together with its creation time, in
     * AuthConfig inside its own transaction. Every failure path ends that transaction and returns
     * null, which the caller reports as an internal error.
     */
    public byte[] update(Context context) {

        if (m_authDbHelper == null) {
            Logger.e(TAG, "update m_authDbHelper is null");
        }
        m_authDbHelper.beginTransaction();

        // 1. 먼저 DB에서 값 불러오는 게 선행되어야 한다.
        AuthConfig authConfig = m_authDbHelper.getAuthConfig();

        // 2. AuthConfig가 null인 경우 처리.
        if (authConfig == null) {
            if (FIDODebug.Debug) {
                Logger.e(TAG, "authConfig가 null임");
            }
            m_authDbHelper.endTransaction();
            return null;
        }

        // 3. 사용자 검증 토큰값을 생성한다.
        byte[] token = null;
        try {
            token = CryptoHelper.generateUserVerificationToken();
        } catch (AuthException e) {
            if (FIDODebug.Debug) {
                Logger.e(TAG, "사용자 검증 토큰 생성에 실패함");
            }
            m_authDbHelper.endTransaction();
            return null;
        }

        // 4. 생성된 사용자 검증 토큰을 DB에 저장한다.
        authConfig.setTokenCreationTime(System.currentTimeMillis());
        authConfig.setTokenValue(token);

        boolean result = m_authDbHelper.updateAuthConfig(authConfig);
        if (result == false) {
            if (FIDODebug.Debug) {
                Logger.e(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
            }
            m_authDbHelper.endTransaction();
            return null;
        }
        m_authDbHelper.setTransactionSuccessful();
        m_authDbHelper.endTransaction();
        return token;
    }
}
