/*
 * Handles a sign command: it decodes the command TLV, loads the authenticator and config from the
 * database, checks the user verification token, and unwraps the submitted key handles with the
 * wrap key. It keeps only the handles whose access token matches the command. With exactly one
 * match it builds and signs an assertion; with several it returns the user names and key handles
 * so the caller can choose; with none it fails. Every failure path still returns an encoded
 * response, with status 1, or status 2 for a rejected token or no matching handle.
 */
package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.assertion.AuthAssertion;
import etri.fido.auth.common.auth.command.SignCmd;
import etri.fido.auth.common.auth.command.SignCmdResp;
import etri.fido.auth.common.auth.command.UserNameKeyHandle;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.constant.Tags;
import etri.fido.auth.common.auth.crypto.AndroidKeyStore;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.db.AuthConfig;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.db.Authenticator;
import etri.fido.auth.common.auth.db.KeyInfo;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.RawKeyHandle;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;

public class Auth_Sign {
	private static final String TAG = Auth_Sign.class.getSimpleName();

	/**
	 * Builds the signed assertion for one chosen key handle and bumps its stored sign counter. Any
	 * failure returns a response carrying only status 1.
	 */
	private static SignCmdResp createAssertionResponse(SignCmd signCmd,
			AuthDBHelper db, Authenticator authenticator, RawKeyHandle rawKeyHandle) {
		SignCmdResp signCmdResp = new SignCmdResp();

		// KeyInfo 구하기
		KeyInfo keyInfo = db.getKeyInfo(authenticator.getAAID(), rawKeyHandle.getKeyId());
		// Without the stored KeyInfo there is no sign counter to continue, so no assertion can be
		// built.
		if(keyInfo == null){
			if(FIDODebug.Debug)
				Logger.e(TAG, "KeyInfo가 조회되지 않음");
			
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		// AuthAssertion 생성
		AuthAssertion authAssertion = new AuthAssertion();
		authAssertion.setAAID(authenticator.getAAID());
		authAssertion.setAuthenticatorVersion(authenticator.getAuthenticatorVersion());
		// With no transaction content the mode is plain user verification and no hash is sent.
		// Otherwise the mode is transaction confirmation and the SHA-256 of the content goes into
		// the assertion.
		if(signCmd.getTransactionContent() == null){
			authAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
			authAssertion.setTrContentHash(null);
		}else{
			authAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Confirm_Tranaction_Content);
			byte[] trContentHash = null;
			try {
				trContentHash = CryptoHelper.hashWithSHA256(signCmd.getTransactionContent());
			} catch (AuthException e) {
				if(FIDODebug.Debug)
					Logger.e(TAG, "트랜잭션 해시에 실패함");
				
				signCmdResp.setStatusCode((short) 1);
				return signCmdResp;
			}
			authAssertion.setTrContentHash(trContentHash);
		}
		authAssertion.setSignatureAlgAndEncoding(authenticator.getAuthenticationAlg());
		// The fresh random nonce makes each assertion's signed data differ even for the same
		// challenge.
		byte[] authnrNonce = new byte[20]; // 160 비트 nonce
		try {
			CryptoHelper.generateRandom(authnrNonce);
		} catch (AuthException e) {
			if(FIDODebug.Debug)
				Logger.e(TAG, "Nonce 생성에 실패함");
			
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		authAssertion.setAuthnrNonce(authnrNonce);
		authAssertion.setFinalChallenge(signCmd.getFinalChallenge());
		authAssertion.setKeyId(rawKeyHandle.getKeyId());
		// The assertion carries the next counter value; for example, a stored 5 gives 6 here.
		int signCounter = keyInfo.getSignCounter() + 1;
		authAssertion.setSignCounter(signCounter);
		byte[] signature = null;
		try {
			// The signed data is encoded only after every field above is set, so the signature
			// covers them; a field set after this point would be left unsigned.
			byte[] signedData = authAssertion.encode_SignedData();
			short signAlg = authenticator.getAuthenticationAlg();  // Authenticator의 인증 알고리즘을 사용함
			// The user private key comes from the raw bytes inside the unwrapped key handle, read
			// with the authenticator's algorithm, which is also used to sign.
			PrivateKey uPrivKey = CryptoHelper.getPrivateKeyfromBytes(rawKeyHandle.getUPrivKey(),  signAlg);
			signature = CryptoHelper.sign(uPrivKey, signedData, signAlg);
		} catch (AuthException e) {
			if(FIDODebug.Debug)
				Logger.e(TAG, "서명 생성에 실패함");
			
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		authAssertion.setSignature(signature);
		
		// SignCmdResp 생성
		signCmdResp.setStatusCode((short) 0);
		signCmdResp.setAuthAssertion(authAssertion);
		
		// The stored counter is raised to match the value just signed (5 becomes 6). If it cannot
		// be saved, the response becomes a failure.
		keyInfo.setSignCounter(keyInfo.getSignCounter() + 1); // SignCounter 업데이트
		if(!db.updateKeyInfo(keyInfo)){
			if(FIDODebug.Debug)
				Logger.e(TAG, "서명 카운터 정보를 DB에 갱신하는데 실패함 : " + keyInfo.toString());
			
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		return signCmdResp;
	}
	
	/**
	 * Writes the full encoded assertion to two files named after the user: the raw bytes as .bin
	 * and their Base64URL text as .txt. If encoding fails, the stack trace is printed and no file
	 * is written.
	 */
	private static void debugWriteAssertion(AuthAssertion assertion, String userName){
		byte[] b_assertion = null;
		try {
			b_assertion = assertion.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			
			return;
		}
		AndroidFileHelper.outputSDFile(b_assertion, userName +  ".bin");
		String s_assertion = Base64URLHelper.encodeToString(b_assertion);
		AndroidFileHelper.writeSDFile(s_assertion, userName + ".txt", "UTF-8");
	}
	
	/**
	 * Builds a response that holds only the given status code and encodes it. If encoding throws,
	 * the returned array stays null.
	 */
	private static byte[] getErrorTLV(short error) {
		SignCmdResp signCmdResp = new SignCmdResp();
		signCmdResp.setStatusCode(error);   
		byte[] signCmdRespTLV = null;
		try {
			signCmdRespTLV = signCmdResp.encode();
		} catch (AuthException e) {

		}
		return signCmdRespTLV;
	}  
	
	/**
	 * Two parallel arrays from filtering, where index i of each refers to the same matching key
	 * handle.
	 */
	private class Handles {
		private RawKeyHandle[] rawKeyHandles;
		private UserNameKeyHandle[] userNameKeyHandles;
		public RawKeyHandle[] getRawKeyHandles() {
			return rawKeyHandles;
		}
		public UserNameKeyHandle[] getUserNameKeyHandles() {
			return userNameKeyHandles;
		}
		public void setRawKeyHandles(RawKeyHandle[] rawKeyHandles) {
			this.rawKeyHandles = rawKeyHandles;
		}
		public void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
			this.userNameKeyHandles = userNameKeyHandles;
		}
		@Override
		public String toString() {
			return "UnameKeyHandles [rawKeyHandles=" + Arrays.toString(rawKeyHandles) + ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles) + "]";
		}
	}
	
	/**
	 * Unwraps each submitted key handle with the wrap key and keeps those whose access token
	 * equals the command's. A handle with a different token is skipped, but any unwrap failure
	 * makes the whole call return null, even if other handles would match. For example, with 3
	 * handles of which 2 match, both arrays have length 2.
	 */
	private Handles filterKeyHandle(byte[] wrapKey, byte[][] keysHandles, byte[] kHAccessToken){
		int keyHandleCnt = keysHandles.length;
		int validRawCnt = 0;
		ArrayList<RawKeyHandle> rawKeyHandleList = new ArrayList<RawKeyHandle>();
		ArrayList<UserNameKeyHandle> userNameKeyHandleList = new ArrayList<UserNameKeyHandle>();
		
		for(int i = 0; i < keyHandleCnt; i++){
			RawKeyHandle rawKeyHandle = null;
			UserNameKeyHandle un = null;
			try {
				rawKeyHandle = RawKeyHandle.restoreRawKeyHandle(wrapKey, keysHandles[i]);
				if(Arrays.equals(rawKeyHandle.getKHAccessToken(), kHAccessToken)){
					rawKeyHandleList.add(rawKeyHandle);
					// The user name is paired with the original wrapped bytes rather than the raw
					// handle, so the multi-match response returns handles the caller can send back
					// unchanged.
					un = new UserNameKeyHandle(rawKeyHandle.getUserName(), keysHandles[i]);
					userNameKeyHandleList.add(un);
					validRawCnt = validRawCnt + 1;
				}
			} catch (AuthException e) {
				// Raw Key Handle 생성 중 암호화 및 Wrap Key에 대한 작업에서 실패 발생의 경우
				return null;
			}
		}
		
		// The lists and arrays grow in step, so validRawCnt always equals each list's size and
		// toArray fills these arrays exactly.
		RawKeyHandle[] rawKeyHandles = new RawKeyHandle[validRawCnt];
		rawKeyHandleList.toArray(rawKeyHandles);
		
		UserNameKeyHandle[] userNameKeyHandles = new UserNameKeyHandle[validRawCnt];
		userNameKeyHandleList.toArray(userNameKeyHandles);
		
		Handles handles = new Handles();
		handles.setRawKeyHandles(rawKeyHandles);
		handles.setUserNameKeyHandles(userNameKeyHandles);

		return handles;
	}
	

	public byte[] process(Context context, byte[] signCmdTLV) {
		if (FIDODebug.Debug)
			Logger.d(TAG, "Auth_Sign 요청 메시지: " + ByteHelper.byteArrayToHexString(signCmdTLV));

		// Decode SignCmd
		SignCmd signCmd = null;
		try {
			signCmd = SignCmd.decode(signCmdTLV);
		} catch (AuthException e) {			
			byte[] signCmdRespTLV = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(명령어 디코딩에 실패함): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}
		SignCmdResp signCmdResp = new SignCmdResp();
		
		// Authenticator 조회
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		Authenticator authenticator = authDBHelper.getAuthenticator(signCmd.getAuthenticatorIndex().byteValue());
		if (authenticator == null) {
			byte[] signCmdRespTLV = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지 " + signCmd.getAuthenticatorIndex() + " 인증장치가 존재하지 않음): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}

		// 값이 Android KeyStore에 있는 값들을 복호화 함
		if(AndroidKeyStore.isAndroidKeyStoreSupported()){
			// The stored wrap key is itself encrypted by the Android KeyStore key whose alias is
			// the AAID string. That key is decrypted first, then used to decrypt the attestation
			// key.
			try {
				String alias = new String(authenticator.getAAID());
				KeyStore.PrivateKeyEntry authPrivKeyEntry = AndroidKeyStore.getAuthKeyfromAndroidKeyStore(alias);
				byte[] wrapKey= authenticator.getWrapKey();
				byte[] decryptWrapKey = AndroidKeyStore.decryptEncryptedKeyData(authPrivKeyEntry, wrapKey);
				byte[] attestationKeyEncrypted = authenticator.getAttestPrivKey();
				byte[] attestationKey = CryptoHelper.decryptwithWrapKey(decryptWrapKey, attestationKeyEncrypted);
				// The decrypted values replace the ones on the in-memory authenticator, which is
				// why this must run before filterKeyHandle reads getWrapKey.
				authenticator.setWrapKey(decryptWrapKey);
				authenticator.setAttestPrivKey(attestationKey);
				Logger.d(TAG, "Android Key Store를 이용하여 복호");
			} catch (AuthException e) {
				byte[] signCmdRespTLV = getErrorTLV((short) 1);
				if (FIDODebug.Debug)
					Logger.e(TAG, "Auth_Sign 응답 메시지(Auth PrivateKey로 Wrap Key와 Attestation Private Key를 복호화하는데 실패함): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
				return signCmdRespTLV;
			}
		}

		// Authentication Config 조회
		AuthConfig authConfig = authDBHelper.getAuthConfig();
		if (authConfig == null) {
			byte[] signCmdRespTLV = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(authConfig를 조회하지 못 함): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}

		// UserVerifyToken 검증
		if (!Auth_Verify.isUVTokenOk(authConfig, signCmd.getUserVerifyToken())) {
			// A token check failure uses status 2, unlike the lookup failures above.
			byte[] signCmdRespTLV = getErrorTLV((short) 2);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(UserVerificationToken 검증에 실패함): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}

		// Raw Key Handle 복원
		byte[][] keysHandles = signCmd.getKeyHandles();
		// A null result means some key handle could not be unwrapped.
		Handles handles = filterKeyHandle(authenticator.getWrapKey(), keysHandles, signCmd.getKHAccessToken());
		if(handles == null){
			byte[] signCmdRespTLV = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(Raw Key Handle 복원에 실패함): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}
		
		// 조건에 맞는 Raw Key Handle 개수 구하기
		RawKeyHandle[] rawKeyHandles_for_sign = handles.getRawKeyHandles();
		int rawKeyHandleCnt = rawKeyHandles_for_sign.length;
		
		// No matching handle also answers with status 2.
		if(rawKeyHandleCnt == 0){
			byte[] signCmdRespTLV = getErrorTLV((short) 2);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(조건에 맞는 Raw Key Handle이 없음): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return signCmdRespTLV;
		}else if(rawKeyHandleCnt == 1){ // 조건에 맞는 Raw Key Handle이 하나일 경우
			signCmdResp = createAssertionResponse(signCmd, authDBHelper, authenticator, rawKeyHandles_for_sign[0]);
		}else if(rawKeyHandleCnt >= 2){ // 조건에 맞는 Raw Key Handle이 2개 이상일 경우
			// With several matches nothing is signed; the response lists user names with their
			// wrapped key handles so a later command can name a single one.
			UserNameKeyHandle[] userNameKeyHandles = handles.getUserNameKeyHandles();
			
			signCmdResp.setStatusCode((short) 0);
			signCmdResp.setUserNameKeyHandles(userNameKeyHandles);
		}
		
		byte[] signCmdRespTLV = null;
		try {
			signCmdRespTLV = signCmdResp.encode();
		} catch (AuthException e) {
			byte[] errorTLV = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Sign 응답 메시지(Auth_Sign_Response TLV 생성에 실패함): " + ByteHelper.byteArrayToHexString(errorTLV));
			return errorTLV;
		}

		// Only the logged label depends on the status; the encoded bytes are returned either way.
		if (signCmdResp.getStatusCode() == 0) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "Auth_Sign 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
		} else {
			if (FIDODebug.Debug)
				Logger.d(TAG, "Auth_Sign 응답 메시지(실패): " + ByteHelper.byteArrayToHexString(signCmdRespTLV));
		}

		return signCmdRespTLV;
	}
	
}
