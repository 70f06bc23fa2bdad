/*
 * Keeps one RSA-2048 key pair per alias in the Android KeyStore and uses it to encrypt and decrypt
 * wrap keys with RSA PKCS#1 v1.5 padding. The expected order is: check support, create the key
 * pair, and encrypt the raw wrap key with the returned public key. Later, fetch the private-key
 * entry under the same alias to decrypt, and delete the entry by alias when it is no longer
 * needed. The key methods report failures as AuthException carrying the underlying message.
 */
package etri.fido.auth.common.auth.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import etri.fido.auth.common.auth.constant.AuthException;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/*
 * Android KeyStore에 인증장치별 RSA 키를 두고 Wrap Key를 암호화/복호화하는 클래스
 * (별칭은 AAID 문자열)
 */
public class AndroidKeyStore {
	private static final String PROVIDER = "AndroidKeyStore";
	private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

	/**
	 * "AndroidKeyStore" Provider가 있고 KeyGenParameterSpec(API 23)을 쓸 수 있으면 true.
	 * 설치할 때와 사용할 때 같은 답을 해야 한다 (Wrap Key의 암호화 여부가 이것으로 정해짐).
	 */
	public static boolean isAndroidKeyStoreSupported() {
		// Both checks are needed: the KeyGenParameterSpec builder used below exists only from API
		// 23, and getProvider returns null where no AndroidKeyStore provider is installed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Security.getProvider(PROVIDER) != null;
	}

	// alias로 RSA-2048 키 쌍을 AndroidKeyStore에 생성(있으면 교체)하고 공개키를 반환
	public static RSAPublicKey setAuthKeytoAndroidKeyStore(String alias) throws AuthException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
			// The padding allowed here must match RSA_MODE, or the keystore refuses the cipher.
			// Regenerating under an existing alias replaces the key, so wrap keys encrypted under
			// the old public key can no longer be decrypted.
			kpg.initialize(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setKeySize(2048)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.build());
			return (RSAPublicKey) kpg.generateKeyPair().getPublic();
		} catch (Exception e) {
			throw new AuthException("AndroidKeyStore 키 생성에 실패함: " + e.getMessage());
		}
	}

	// Wrap Key를 RSA 공개키로 암호화
	public static byte[] encryptRawKey(RSAPublicKey publicKey, byte[] rawKey) throws AuthException {
		try {
			Cipher cipher = Cipher.getInstance(RSA_MODE);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(rawKey);
		} catch (Exception e) {
			throw new AuthException("Wrap Key 암호화에 실패함: " + e.getMessage());
		}
	}

	public static KeyStore.PrivateKeyEntry getAuthKeyfromAndroidKeyStore(String alias) throws AuthException {
		try {
			KeyStore keyStore = KeyStore.getInstance(PROVIDER);
			// An AndroidKeyStore instance must be loaded before lookups; it takes no stream or
			// password, hence null.
			keyStore.load(null);
			// A missing alias yields null, which fails the instanceof check and becomes the "not
			// in AndroidKeyStore" error.
			KeyStore.Entry entry = keyStore.getEntry(alias, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry))
				throw new AuthException(alias + " 키가 AndroidKeyStore에 없음");
			return (KeyStore.PrivateKeyEntry) entry;
		} catch (AuthException e) {
			// Rethrown as is so the specific missing-key message is not replaced by the generic
			// lookup failure below.
			throw e;
		} catch (Exception e) {
			throw new AuthException("AndroidKeyStore 키 조회에 실패함: " + e.getMessage());
		}
	}

	// 암호화된 Wrap Key를 AndroidKeyStore 개인키로 복호화
	public static byte[] decryptEncryptedKeyData(KeyStore.PrivateKeyEntry entry, byte[] encrypted) throws AuthException {
		try {
			Cipher cipher = Cipher.getInstance(RSA_MODE);
			// Decryption only succeeds when this entry's public key was the one used in
			// encryptRawKey; otherwise it ends in AuthException.
			cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
			return cipher.doFinal(encrypted);
		} catch (Exception e) {
			throw new AuthException("Wrap Key 복호화에 실패함: " + e.getMessage());
		}
	}

	public static void deleteAuthKeyInAndroidKeystore(String alias) throws AuthException {
		try {
			KeyStore keyStore = KeyStore.getInstance(PROVIDER);
			keyStore.load(null);
			// Removing the entry makes every wrap key encrypted under this alias's public key
			// impossible to decrypt.
			keyStore.deleteEntry(alias);
		} catch (Exception e) {
			throw new AuthException("AndroidKeyStore 키 삭제에 실패함: " + e.getMessage());
		}
	}
}
