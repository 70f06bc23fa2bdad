package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.assertion.RegAssertion;
import etri.fido.auth.common.auth.command.RegisterCmd;
import etri.fido.auth.common.auth.command.RegisterCmdResp;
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

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * 등록을 수행하는 클래스이다.<br>
 * 
 */
public class Auth_Register {

	private static final String TAG = Auth_Register.class.getSimpleName();

	/**
	 * Register Command로 등록한 키에 대한 assertion을 생성한다.<br>
	 * Attestation Type이 Basic Full이면 Attestation Private Key로, 그 외에는
	 * UAuth Private Key로 KRD에 서명한다.<br>
	 * 
	 * @param dbHelper
	 *            KeyId 중복 검사 시 접근할 DB Helper
	 * 
	 * @param cmd
	 *            클라이언트에서 전달받은 Register Command Object
	 * 
	 * @param paad
	 *            Authenticator 정보
	 * 
	 * @param keyPair
	 *            UAuth->Priv: UAuth Private Key, UAuth->Pub: UAuth Public Key
	 * 
	 * @param certs
	 *            DB에서 읽어온 인증서 체인
	 * 
	 * @return Register Assertion Object
	 * 
	 * @throws AuthException
	 *             KeyId, 공개키 또는 서명 값 생성에 실패한 경우
	 */
	private static RegAssertion createRegAssertion(AuthDBHelper dbHelper,
			RegisterCmd cmd, Authenticator paad, KeyPair keyPair, byte[][] certs)
					throws AuthException {
		// 등록 Assertion 생성
		RegAssertion regAssertion = new RegAssertion();

		// Reg Assertion AAID 설정
		regAssertion.setAAID(paad.getAAID());
		// Reg Assertion Version 설정
		regAssertion.setAuthenticatorVersion((short) 1);
		// Reg Assertion Authentication Mode 설정
		regAssertion
		.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
		// Reg Assertion PubKey Algorithm and Encoding 설정
		regAssertion.setPublicKeyAlgAndEncoding(paad
				.getPublicKeyAlgandEncoding());
		// Reg Assertion SignKey Algorithm and Encoding 설정
		regAssertion.setSignatureAlgAndEncoding(paad.getAuthenticationAlg());
		// Reg Assertion Final Challenge 설정
		regAssertion.setFinalChallenge(cmd.getFinalChallenge());

		// 키 아이디 생성 및 설정
		byte[] keyId = new byte[32];
		try {
			// The key id is 32 random bytes. A random failure is rethrown with a fixed message,
			// and the original exception is dropped.
			CryptoHelper.generateRandom(keyId);
		} catch (AuthException e) {
			if (FIDODebug.Debug)
				Logger.e(TAG, "KeyId 생성에 실패함");
			throw new AuthException("KeyId 생성에 실패함");
		}
		// DB에 동일한 KeyId와 AAID가 이미 존재하는지 검사
		while (dbHelper.isKeyIdAlreadlyExist(paad.getAAID(), keyId)) {
			// The same array is refilled in place until no stored key has this AAID and key id.
			// The assertion therefore gets the last value generated, and the loop has no upper
			// bound on retries.
			try {
				CryptoHelper.generateRandom(keyId);
			} catch (AuthException e) {
				if (FIDODebug.Debug)
					Logger.e(TAG, "KeyId 생성에 실패함");
				throw new AuthException("KeyId 생성에 실패함");
			}
		}
		// The registration counter in the assertion is the stored counter plus one. updateDBInfo
		// writes the same value only after the response encodes, and both read
		// paad.getRegCounter(), so paad must not be reloaded in between.
		regAssertion.setKeyId(keyId);
		// 등록 카운터, 서명 카운터 설정
		regAssertion.setRegCounter(paad.getRegCounter() + 1);
		// A new key starts with sign counter 0, the same value updateDBInfo stores in KeyInfo.
		regAssertion.setSignCounter(0);

		// 공개키 생성
		byte[] baPublicKey = null;
		try {
			baPublicKey = CryptoHelper.getPublicKeyBytesfromPublicKey(
					keyPair.getPublic(), paad.getPublicKeyAlgandEncoding(),
					paad.getAuthenticationAlg());
		} catch (AuthException e) {
			if (FIDODebug.Debug)
				Logger.e(TAG, "공개키 생성에 실패함");
			throw new AuthException("공개키 생성에 실패함");
		}

		// 공개키 설정
		regAssertion.setPublicKey(baPublicKey);

		try {
			// KRD 생성
			byte[] krd = regAssertion.encode_KRD();

			// 공개키 서명 - 서명은 항상 인증 키의 서명 알고리즘을 사용한다.
			byte[] baSignature = null;
			// The same signing algorithm is used whether the attestation key or the new UAuth key
			// signs.
			short signAlg = paad.getAuthenticationAlg();

			// 15879: Basic Full Attestation
			if (cmd.getAttestationType() == 15879) {
				// Reg Assertion의 Auth Mode를 Basic Full로 설정
				regAssertion.setAttestationBasicFull(true);
				// When Android KeyStore is supported, process has already replaced this with the
				// decrypted bytes. Otherwise it is used exactly as stored in the DB.
				byte[] attestPrivKey = paad.getAttestPrivKey();
				// PrivKey 생성
				PrivateKey priv = CryptoHelper.getPrivateKeyfromBytes(
						attestPrivKey, signAlg);
				// 서명 생성
				baSignature = CryptoHelper.sign(priv, krd, signAlg);
				// 서명 설정
				regAssertion.setSignature(baSignature);
				// 인증서 체인 설정
				regAssertion.setCertificates(certs);
			} else {
				// Reg Assertion의 Auth Mode를 Surrogate로 설정
				regAssertion.setAttestationBasicFull(false);
				// 서명 생성
				baSignature = CryptoHelper.sign(keyPair.getPrivate(), krd,
						signAlg);
				// 서명 설정
				regAssertion.setSignature(baSignature);
			}

		} catch (AuthException e) {
			if (FIDODebug.Debug)
				Logger.e(TAG, "서명 값 생성에 실패함");
			// Any failure in KRD encoding, key loading or signing collapses into this one message.
			throw new AuthException("서명 값 생성에 실패함");
		}
		return regAssertion;
	}

	/**
	 * 테스트 용도로 txt파일에는 TLV를 base64url로 인코딩 후 텍스트로 저장한다.<br>
	 * bin파일은 TLV를 byte array 그대로 저장한다.
	 * 
	 * @param regAssertion
	 *            bin파일과 txt파일로 저장할 Register Assertion
	 * 
	 * @param dumpFileName
	 *            만들어질 bin파일과 txt파일 이름
	 */
	private static void debugWriteAssertion(RegAssertion regAssertion,
			String dumpFileName) {
		// 등록 Assertion TLV 생성
		byte[] baRegAssertionTLV = null;
		try {
			baRegAssertionTLV = regAssertion.encode();
		} catch (AuthException e) {
			// If encoding fails, neither file is written.
			e.printStackTrace();
			return;
		}
		// bin file에 TLV 저장
		AndroidFileHelper.outputSDFile(baRegAssertionTLV, dumpFileName
				+ ".bin");
		// txt file에는 base64url로 인코딩한 TLV 저장
		String baseUrlenTLV = Base64URLHelper
				.encodeToString(baRegAssertionTLV);
		// Both dumps share the base name, with .bin holding raw TLV bytes and .txt holding the
		// base64url text.
		AndroidFileHelper.writeSDFile(baseUrlenTLV, dumpFileName + ".txt",
				"UTF-8");
	}

	/**
	 * 에러에 대한 Register Command Response TLV를 반환한다.
	 * 
	 * @param errorCode
	 *            에러 코드
	 * 
	 * @return Register Command Response TLV
	 */
	private static byte[] getErrorTLV(short errorCode) {
		RegisterCmdResp regCmdResp = new RegisterCmdResp();
		regCmdResp.setStatusCode(errorCode);
		byte[] baErrTLV = null;
		try {
			// If encoding fails, the exception is swallowed and null is returned. Every caller
			// then returns that null as the response.
			baErrTLV = regCmdResp.encode();
		} catch (AuthException e) {
		}

		return baErrTLV;
	}

	/**
	 * 클라이언트에서 요청한 Assertion이 생성 가능한지 확인한다.
	 * 
	 * @param attestationType
	 *            클라이언트에서 요청한 Assertion의 Attestation Type
	 * 
	 * @param paad
	 *            Authenticator 정보
	 * 
	 * @return Assertion이 생성가능하면 true, 생성할 수 없으면 false를 반환한다.
	 */
	private static boolean isAttestationTypeSupported(short attestationType,
			Authenticator paad) {
		// 15879: Basic Full, 15880: Basic Surrogate
		if (attestationType == 15879) {
			// Basic Full is accepted only if the authenticator record allows full attestation.
			if (paad.isAttestationFull())
				return true;
			else
				return false;
		} else if (attestationType == 15880) {
			if (paad.isAttestationSurrogate())
				return true;
			else
				return false;
		} else {
			// Any type other than the two listed is rejected, and process answers with status 7.
			return false;
		}
	}

	/**
	 * Register Assertion 생성이 성공한 후 등록 카운터 및 KeyInfo Table에 등록에 대한 정보를 넣는다.
	 * 
	 * 1. 등록 카운터 1 증가<br>
	 * 2. KeyInfo Object에 등록에 대한 정보를 넣고 DB에 저장<br>
	 * 
	 * @param dbHelper
	 *            DB Helper
	 * 
	 * @param paad
	 *            현재의 인증장치 정보
	 * 
	 * @param kHAccessToken
	 *            KeyHandle Access Token
	 * 
	 * @param keyId
	 *            인증장치가 만든 키에 대한 아이디
	 * 
	 * @return 정보를 정상적으로 DB에 넣으면 true, 실패하면 false를 반환한다.
	 */
	private static boolean updateDBInfo(AuthDBHelper dbHelper,
			Authenticator paad, byte[] kHAccessToken, byte[] keyId) {
		// 1. 등록 카운터 1 증가
		if (!dbHelper.updateRegCounter(paad.getAAID(),
				paad.getRegCounter() + 1)) {
			if (FIDODebug.Debug)
				Logger.e(TAG, "등록 카운터 1 증가에 실패함 : " + paad.getRegCounter());
			// On this failure no KeyInfo row is written. If the insert below fails instead, the
			// counter has already been raised.
			return false;
		}
		// 2. KeyInfo Object에 등록에 대한 정보를 넣고 DB에 저장
		KeyInfo info = new KeyInfo();
		info.setAAID(paad.getAAID());
		info.setkHAccessToken(kHAccessToken);
		info.setKeyId(keyId);
		// This matches the sign counter 0 placed in the assertion.
		info.setSignCounter(0);
		// KeyInfo Object를 DB에 삽입
		if (!dbHelper.insertKeyInfo(info)) {
			if (FIDODebug.Debug)
				Logger.e(TAG, "키 정보를 DB에 삽입하는데 실패함 " + info.toString());
			return false;
		}
		return true;
	}

	/**
	 * ASM으로부터 클라이언트 등록에 대한 Command를 받아 처리한다.<br>
	 * 이 함수 내에서 클라이언트에 대해 등록을 수행하며, assertion을 포함한 Command Response TLV를
	 * 반환한다.<br>
	 * 
	 * 1. DB에서 authenticatorIndex에 해당하는 Authenticator 정보를 조회한다.<br>
	 * 2. Android KeyStore를 사용할 수 있는 단말은 Authenticator 정보를 복호화한다.<br>
	 * 3. DB에서 authConfig를 조회한다.<br>
	 * 4. 저장된 UserVerificationToken과, 전달받은 UserVerificationToken을 비교한다.<br>
	 * 5. 요청한 attestation type을 지원하는지 확인한다.<br>
	 * 6. Auth Key Pair를 생성한다.<br>
	 * 7. DB에서 AAID에 해당하는 인증서 체인을 읽는다.<br>
	 * 8. 등록에 대한 assertion을 생성하고 서명한다.<br>
	 * 9. KHAccessToken, UAuth Private Key, UserName, KeyId를 담은 KeyHandle을 WrapKey로
	 * 생성한다.<br>
	 * 10. Register Command Response TLV를 생성한다.<br>
	 * 11. 등록 카운터와 KeyInfo Table을 업데이트한다.<br>
	 * 
	 * @param context
	 *            DB접근을 위한 Android Application Context
	 * 
	 * @param cmdData
	 *            클라이언트로부터 전송받은 Register Command 수신 raw data
	 * 
	 * @return Register Command Response TLV를 반환한다.
	 */
	public byte[] process(Context context, byte[] cmdData) {
		byte[] respData = null;
		RegisterCmd regCmd = null;

		if (FIDODebug.Debug)
			Logger.d(TAG, "Auth_Register 요청 메시지: "
					+ ByteHelper.byteArrayToHexString(cmdData));

		// Command TLV를 Register Command Object 형태로 생성한다.
		try {
			// A malformed command yields a status-1 response TLV instead of an exception reaching
			// the caller.
			regCmd = RegisterCmd.decode(cmdData);
		} catch (AuthException e) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(명령어 디코딩에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}
		RegisterCmdResp cmdResp = new RegisterCmdResp();

		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

		// 1. DB에서 authenticatorIndex에 해당하는 Authenticator 정보를 조회한다.
		Authenticator authentic_paad = dbHelper.getAuthenticator(regCmd
				.getAuthenticatorIndex().byteValue());
		// The index is narrowed with byteValue() before lookup, so only its low 8 bits select the
		// authenticator.
		if (authentic_paad == null) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지("
						+ regCmd.getAuthenticatorIndex() + " 인증장치가 존재하지 않음)"
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 2. Android KeyStore를 사용할 수 있는 단말은 Authenticator 정보를 복호화한다.
		if (AndroidKeyStore.isAndroidKeyStoreSupported()) {
			// AndroidKeystore에서 Auth Private Key를 읽어온다.
			KeyStore.PrivateKeyEntry authPrivKeyEntry = null;
			try {
				// The AAID bytes are turned into a String with the platform default charset, and
				// that string is the KeyStore alias.
				String aaid = new String(authentic_paad.getAAID());
				authPrivKeyEntry = AndroidKeyStore
						.getAuthKeyfromAndroidKeyStore(aaid);

				// Wrap Key, Attestation Private Key를 복호화 한다.
				byte[] wrapKey = AndroidKeyStore.decryptEncryptedKeyData(
						authPrivKeyEntry, authentic_paad.getWrapKey());
				byte[] attstPrivKey = CryptoHelper.decryptwithWrapKey(wrapKey,
						authentic_paad.getAttestPrivKey());

				// Only the in-memory record is overwritten. The later steps (signing with the
				// attestation key and wrapping the key handle) need these plaintext values, so
				// this step must come before them.
				authentic_paad.setWrapKey(wrapKey);
				authentic_paad.setAttestPrivKey(attstPrivKey);

				// This log is written even when FIDODebug.Debug is off.
				Logger.d(TAG, "Android Key Store를 이용하여 복호화");
			} catch (AuthException e) {
				respData = getErrorTLV((short) 1);
				if (FIDODebug.Debug)
					Logger.e(
							TAG,
							"Auth_Register 응답 메시지(Auth PrivateKey로 Wrap Key와 Attestation Private Key를 복호화하는데 실패함): "
									+ ByteHelper.byteArrayToHexString(respData));
				return respData;
			}
		}

		// 3. DB에서 authConfig를 조회한다.
		AuthConfig authConfig = dbHelper.getAuthConfig();
		if (authConfig == null) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(authConfig를 조회하지 못 함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 4. 저장된 UserVerificationToken과, 전달받은 UserVerificationToken을 비교한다.
		if (!Auth_Verify.isUVTokenOk(authConfig,
				regCmd.getUserVerifyToken()))
		{
			// A user verification token mismatch is the only failure that returns status 2.
			respData = getErrorTLV((short) 2);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(UserVerificationToken 검증에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 5. attestation type을 확인한다.
		if (!isAttestationTypeSupported(regCmd.getAttestationType(),
				authentic_paad)) {
			// An unsupported attestation type returns status 7, before any key pair is generated.
			respData = getErrorTLV((short) 7);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(AttestationType이 지원되지 않음): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 6. Auth Key Pair를 생성한다.
		KeyPair keyPair = null;
		try {
			keyPair = CryptoHelper.generateKeyPair(authentic_paad
					.getAuthenticationAlg());
		} catch (AuthException e) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(키 쌍 생성에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 7. DB에서 AAID에 해당하는 인증서 체인을 읽는다.
		byte[][] cert_chain = dbHelper
				.getAttestationCerts(authentic_paad.getAAID());

		// 8. 등록에 대한 assertion을 생성한다.
		RegAssertion regAssertion = null;
		try {
			regAssertion = createRegAssertion(dbHelper, regCmd,
					authentic_paad, keyPair, cert_chain);
		} catch (AuthException e) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(등록 assertion 생성에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 9. KHAccessToken, UAuth Private Key, UserName, KeyId를 담은 Raw KeyHandle을
		// 만든다.
		RawKeyHandle rawKeyHandle = new RawKeyHandle();
		rawKeyHandle.setKHAccessToken(regCmd.getKHAccessToken());
		// The UAuth private key travels only inside the key handle, which is encrypted with the
		// authenticator's WrapKey.
		rawKeyHandle.setUPrivKey(keyPair.getPrivate().getEncoded());
		rawKeyHandle.setUserName(regCmd.getUserName());
		// The key id is taken from the assertion, so the key handle, the assertion and the KeyInfo
		// row all carry the same value.
		rawKeyHandle.setKeyId(regAssertion.getKeyId());

		// WrapKey로 등록 KeyHandle을 생성한다.
		byte[] keyHandleData = null;
		try {
			keyHandleData = rawKeyHandle.generateKeyHandle(authentic_paad
					.getWrapKey());
		} catch (AuthException e) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(KeyHandle 생성에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 10. Register Command Response TLV를 생성한다.
		cmdResp.setStatusCode((short) 0);
		cmdResp.setRegAssertion(regAssertion);
		cmdResp.setKeyHandle(keyHandleData);

		try {
			// The response is encoded before the DB is updated. If encoding fails, nothing is
			// stored and the counter is not raised.
			respData = cmdResp.encode();
		} catch (AuthException e) {
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(응답 TLV 생성에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 11. 등록 카운터와 KeyInfo Table을 업데이트한다.
		if (!updateDBInfo(dbHelper, authentic_paad,
				regCmd.getKHAccessToken(), regAssertion.getKeyId())) {
			// If the DB update fails, the encoded success response is discarded and an error TLV
			// is returned in its place.
			respData = getErrorTLV((short) 1);
			if (FIDODebug.Debug)
				Logger.e(TAG, "Auth_Register 응답 메시지(DB 정보 갱신에 실패함): "
						+ ByteHelper.byteArrayToHexString(respData));
			return respData;
		}

		// 결과 출력
		if (FIDODebug.Debug) {
			Logger.d(TAG, "Auth_Register 응답 메시지(성공): "
					+ ByteHelper.byteArrayToHexString(respData));
		}

		return respData;
	}
}
