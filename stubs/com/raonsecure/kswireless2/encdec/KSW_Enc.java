/*
 * Stand-in for the vendor's encryption library, which no package registry serves.
 * Our own small scheme, worked out from the app's callers (RaonHttpClient), not the vendor's.
 *
 * KSW_Enc encrypts a request for the holder of the server certificate: each encFnc makes a new
 * random AES-256 session key, encrypts the text with it and wraps the key with the certificate's
 * RSA public key. The session key is kept (static) so that KSW_Dec can decrypt the reply.
 * The sid travels beside the text (KSBIZ_SID header), not inside it.
 *
 * Server certificate text: an RSA X.509 certificate in PEM ("-----BEGIN CERTIFICATE-----",
 * Base64 of the DER, "-----END CERTIFICATE-----"), as `keytool -exportcert -rfc` prints it.
 *
 * Request text (encFnc's result): Base64 (standard alphabet, no line breaks) of
 *     wrappedKeyLength (2 bytes, big-endian) | wrappedKey | iv (16 bytes) | ciphertext
 *   wrappedKey = RSA/ECB/OAEPWithSHA-1AndMGF1Padding(certificate public key, 32-byte AES key)
 *   ciphertext = AES/CBC/PKCS5Padding(session key, iv, UTF-8 bytes of the text)
 * Reply text (KSW_Dec.decFnc's input): Base64 of  iv (16 bytes) | ciphertext,
 *   AES/CBC/PKCS5Padding under the same session key, plain text UTF-8.
 * standin.KswServerCrypto is the server side of this format.
 * (CBC and OAEP with SHA-1 because the app supports Android 4.1, which lacks GCMParameterSpec.)
 */
package com.raonsecure.kswireless2.encdec;

import android.content.Context;
import android.util.Base64;

import com.raonsecure.kswireless2.Exception.KSW_Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KSW_Enc {

	static final String RSA_WRAP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	static final String AES_CBC = "AES/CBC/PKCS5Padding";
	static final Charset UTF8 = Charset.forName("UTF-8");

	/** Session key of the last encFnc; KSW_Dec decrypts the reply with it. */
	static volatile SecretKey sSessionKey;

	private final String mServerCert;

	public KSW_Enc(Context context, String serverCert, String sid) {
		mServerCert = serverCert;
	}

	public String encFnc(String text) throws KSW_Exception {
		try {
			Certificate cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(mServerCert.getBytes(UTF8)));

			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);
			SecretKey sessionKey = keyGen.generateKey();

			Cipher rsa = Cipher.getInstance(RSA_WRAP);
			rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
			byte[] wrappedKey = rsa.doFinal(sessionKey.getEncoded());

			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance(AES_CBC);
			aes.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
			byte[] cipherText = aes.doFinal(text.getBytes(UTF8));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(wrappedKey.length >> 8);
			out.write(wrappedKey.length);
			out.write(wrappedKey);
			out.write(iv);
			out.write(cipherText);

			sSessionKey = sessionKey;
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new KSW_Exception("encFnc failed", e);
		}
	}
}
