/*
 * Helper for the server stand-ins (not a stand-in for a library itself): the server side of the
 * request/reply format that the KSW_Enc/KSW_Dec stand-ins speak (format: see KSW_Enc).
 *   certificateText(cert)      -> the text servercert.jsp answers (PEM); cert must hold an RSA key.
 *   decryptRequest(key, text)  -> plain text of a ksbizEnc value (already form-decoded); keeps its
 *                                 session key for the reply.
 *   encryptReply(text)         -> reply body for the session of the last decryptRequest.
 * The socket stand-in needs no helper: it uses com.lumensoft.ks.KSClient itself, since ECDH is
 * symmetric (keyInit, keyFinal(client's part), decrypt, encrypt).
 */
package standin;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KswServerCrypto {

	private static final String RSA_WRAP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	private static final String AES_CBC = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static volatile SecretKey sSessionKey;

	public static String certificateText(Certificate cert) throws GeneralSecurityException {
		String b64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
		StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		for (int i = 0; i < b64.length(); i += 64) {
			pem.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
		}
		return pem.append("-----END CERTIFICATE-----\n").toString();
	}

	public static String decryptRequest(PrivateKey serverKey, String ksbizEnc) throws GeneralSecurityException {
		byte[] data = Base64.decode(ksbizEnc, Base64.DEFAULT);
		int wrappedLen = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		if (data.length < 2 + wrappedLen + 16) {
			throw new GeneralSecurityException("request too short");
		}
		Cipher rsa = Cipher.getInstance(RSA_WRAP);
		rsa.init(Cipher.DECRYPT_MODE, serverKey);
		SecretKey sessionKey = new SecretKeySpec(rsa.doFinal(data, 2, wrappedLen), "AES");

		int ivOff = 2 + wrappedLen;
		Cipher aes = Cipher.getInstance(AES_CBC);
		aes.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(data, ivOff, 16));
		String text = new String(aes.doFinal(data, ivOff + 16, data.length - ivOff - 16), UTF8);
		sSessionKey = sessionKey;
		return text;
	}

	public static String encryptReply(String text) throws GeneralSecurityException {
		if (sSessionKey == null) {
			throw new GeneralSecurityException("no session: decryptRequest first");
		}
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance(AES_CBC);
		aes.init(Cipher.ENCRYPT_MODE, sSessionKey, new IvParameterSpec(iv));
		byte[] cipherText = aes.doFinal(text.getBytes(UTF8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv, 0, 16);
		out.write(cipherText, 0, cipherText.length);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
