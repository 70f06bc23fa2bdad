/*
 * Provides the authenticator's cryptographic primitives keyed by the UAF algorithm numbers listed
 * below: random bytes, SHA-256, AES-256-GCM wrapping with a random wrap key, software key-pair
 * generation, public-key encoding, PKCS#8 private-key loading and signing. The is* predicates map
 * an algorithm number to RSA (3, 4), secp256k1 (5, 6) or secp256r1 (1, 2). Key generation, key
 * loading and signing use them to pick the JCA algorithm, sending secp256k1 to the BouncyCastle
 * provider. A typical flow generates a key pair, encodes its public key, later reloads the private
 * key from PKCS#8 bytes and signs. sign reshapes the JCA output into the RAW or DER form the
 * number asks for, and library exceptions surface as AuthException.
 */
package etri.fido.auth.common.auth.crypto;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * 인증장치에서 사용하는 암호 함수모음 클래스
 *
 * 알고리즘 번호는 UAF Registry of Predefined Values를 따른다.
 *   서명: 1 SECP256R1_ECDSA_SHA256_RAW, 2 SECP256R1_ECDSA_SHA256_DER,
 *         3 RSASSA_PSS_SHA256_RAW, 4 RSASSA_PSS_SHA256_DER,
 *         5 SECP256K1_ECDSA_SHA256_RAW, 6 SECP256K1_ECDSA_SHA256_DER
 *   공개키: 0x100 ECC_X962_RAW, 0x101 ECC_X962_DER, 0x102 RSA_2048_PSS_RAW, 0x103 RSA_2048_PSS_DER
 */
public class CryptoHelper {

	/**
	 * One shared generator supplies random fills, GCM IVs, key generation and signing randomness.
	 */
	private static final SecureRandom random = new SecureRandom();
	// secp256k1은 Android와 JDK 기본 Provider에 없으므로 BouncyCastle을 등록하지 않고 직접 넘긴다.
	private static final Provider bcProvider = new BouncyCastleProvider();

	private static final int WRAP_KEY_SIZE = 32;	// AES-256
	private static final int GCM_IV_SIZE = 12;
	private static final int GCM_TAG_BITS = 128;
	private static final int EC_COORD_SIZE = 32;

	private static boolean isSECP256K1(short authenticationAlg) {
		return authenticationAlg == 5 || authenticationAlg == 6;
	}

	private static boolean isRSA(short authenticationAlg) {
		return authenticationAlg == 3 || authenticationAlg == 4;
	}

	/**
	 * Also true for the secp256k1 numbers 5 and 6, so callers must test isSECP256K1 before this to
	 * choose the right curve.
	 */
	private static boolean isEC(short authenticationAlg) {
		return authenticationAlg == 1 || authenticationAlg == 2 || isSECP256K1(authenticationAlg);
	}

	// 바이트 배열을 난수로 채운다.
	public static void generateRandom(byte[] out) throws AuthException {
		if (out == null)
			throw new AuthException("난수를 채울 배열이 null임");
		random.nextBytes(out);
	}

	// 사용자 검증 토큰 (32바이트 난수)
	public static byte[] generateUserVerificationToken() throws AuthException {
		byte[] token = new byte[32];
		generateRandom(token);
		return token;
	}

	public static byte[] hashWithSHA256(byte[] data) throws AuthException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new AuthException("SHA-256 해시에 실패함: " + e.getMessage());
		}
	}

	// KeyHandle과 Attestation 개인키를 암호화할 AES-256 Wrap Key
	public static byte[] generateWrapKey() throws AuthException {
		byte[] wrapKey = new byte[WRAP_KEY_SIZE];
		generateRandom(wrapKey);
		return wrapKey;
	}

	/**
	 * AES-256-GCM으로 암호화한다. 결과는 IV(12) || 암호문 || 태그(16).
	 */
	public static byte[] encryptwithWrapKey(byte[] wrapKey, byte[] plain) throws AuthException {
		try {
			// A fresh random IV on every call is required because GCM loses confidentiality and
			// integrity if an IV repeats under one key.
			byte[] iv = new byte[GCM_IV_SIZE];
			generateRandom(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
			// doFinal returns the ciphertext with its 16-byte tag appended; prefixing the IV gives
			// the layout decryptwithWrapKey splits. Example: a 32-byte plaintext becomes 12 + 32 +
			// 16 = 60 bytes.
			return ByteHelper.mergeMultipleByteArray(iv, cipher.doFinal(plain));
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("Wrap Key 암호화에 실패함: " + e.getMessage());
		}
	}

	/**
	 * encryptwithWrapKey의 역. 키가 다르거나 데이타가 변조되면 AuthException을 던진다.
	 */
	public static byte[] decryptwithWrapKey(byte[] wrapKey, byte[] cipherData) throws AuthException {
		try {
			// The minimum is 12 + 128/8 = 28 bytes, an IV plus the tag of an empty ciphertext;
			// shorter input cannot be split.
			if (cipherData == null || cipherData.length < GCM_IV_SIZE + GCM_TAG_BITS / 8)
				throw new AuthException("암호문의 길이가 너무 짧음");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV comes from the first 12 bytes and everything after it, ciphertext plus tag,
			// is decrypted; a wrong key or any changed byte fails tag verification and becomes
			// AuthException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(GCM_TAG_BITS, cipherData, 0, GCM_IV_SIZE));
			return cipher.doFinal(cipherData, GCM_IV_SIZE, cipherData.length - GCM_IV_SIZE);
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("Wrap Key 복호화에 실패함: " + e.getMessage());
		}
	}

	/**
	 * 소프트웨어 키 쌍을 생성한다 (개인키는 KeyHandle에 담기므로 AndroidKeyStore를 쓰지 않음).
	 */
	public static KeyPair generateKeyPair(short authenticationAlg) throws AuthException {
		try {
			KeyPairGenerator kpg;
			// The secp256k1 test must come before isEC, since isEC also matches 5 and 6 and would
			// otherwise create a secp256r1 key.
			if (isRSA(authenticationAlg)) {
				kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048, random);
			} else if (isSECP256K1(authenticationAlg)) {
				// The provider object is passed directly rather than registered, so only these
				// explicit calls use BouncyCastle.
				kpg = KeyPairGenerator.getInstance("EC", bcProvider);
				kpg.initialize(new ECGenParameterSpec("secp256k1"), random);
			} else if (isEC(authenticationAlg)) {
				kpg = KeyPairGenerator.getInstance("EC");
				kpg.initialize(new ECGenParameterSpec("secp256r1"), random);
			} else {
				throw new AuthException("지원하지 않는 인증 알고리즘: " + authenticationAlg);
			}
			return kpg.generateKeyPair();
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("키 쌍 생성에 실패함: " + e.getMessage());
		}
	}

	/**
	 * 공개키를 publicKeyAlgAndEncoding에 맞게 인코딩한다.
	 */
	public static byte[] getPublicKeyBytesfromPublicKey(PublicKey publicKey, short publicKeyAlgAndEncoding,
			short authenticationAlg) throws AuthException {
		try {
			// authenticationAlg is not consulted; the encoding number alone picks the format, and
			// a key of the wrong type fails its cast and surfaces as AuthException.
			switch (publicKeyAlgAndEncoding) {
			case 0x100: { // ECC_X962_RAW: 04 || X || Y
				ECPublicKey ecKey = (ECPublicKey) publicKey;
				// Each coordinate is left-padded to 32 bytes, so a 31-byte X still gives exactly 1
				// + 32 + 32 = 65 bytes.
				return ByteHelper.mergeMultipleByteArray(new byte[] { 0x04 },
						toUnsignedFixed(ecKey.getW().getAffineX(), EC_COORD_SIZE),
						toUnsignedFixed(ecKey.getW().getAffineY(), EC_COORD_SIZE));
			}
			case 0x101: // ECC_X962_DER: SubjectPublicKeyInfo
				if (!(publicKey instanceof ECPublicKey))
					throw new AuthException("EC 공개키가 아님");
				return publicKey.getEncoded();
			case 0x102: { // RSA_2048_PSS_RAW: n(256) || e
				RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
				// The modulus must fit 256 bytes or toUnsignedFixed throws; with exponent 65537
				// the exponent part is 01 00 01, giving 259 bytes.
				return ByteHelper.mergeMultipleByteArray(toUnsignedFixed(rsaKey.getModulus(), 256),
						toUnsigned(rsaKey.getPublicExponent()));
			}
			case 0x103: { // RSA_2048_PSS_DER: SEQUENCE { n INTEGER, e INTEGER } (PKCS#1)
				RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
				// toByteArray keeps the leading zero a positive DER INTEGER needs: a 2048-bit
				// modulus gives 257 content bytes (02 82 01 01 …), and with exponent 65537 the
				// sequence content is 266 bytes, 270 in all.
				return derEncode(0x30, ByteHelper.mergeMultipleByteArray(
						derEncode(0x02, rsaKey.getModulus().toByteArray()),
						derEncode(0x02, rsaKey.getPublicExponent().toByteArray())));
			}
			default:
				throw new AuthException("지원하지 않는 공개키 인코딩: " + publicKeyAlgAndEncoding);
			}
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("공개키 인코딩에 실패함: " + e.getMessage());
		}
	}

	/**
	 * PKCS#8 DER 개인키를 읽는다.
	 */
	public static PrivateKey getPrivateKeyfromBytes(byte[] encoded, short authenticationAlg) throws AuthException {
		try {
			KeyFactory kf;
			if (isRSA(authenticationAlg))
				kf = KeyFactory.getInstance("RSA");
			else if (isSECP256K1(authenticationAlg))
				kf = KeyFactory.getInstance("EC", bcProvider);
			else if (isEC(authenticationAlg))
				kf = KeyFactory.getInstance("EC");
			else
				throw new AuthException("지원하지 않는 인증 알고리즘: " + authenticationAlg);
			// The encoded key must match the algorithm family; an RSA key under an EC number fails
			// inside generatePrivate and is reported as AuthException.
			return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("개인키 생성에 실패함: " + e.getMessage());
		}
	}

	/**
	 * authenticationAlg의 서명 형식으로 data에 서명한다.
	 */
	public static byte[] sign(PrivateKey privateKey, byte[] data, short authenticationAlg) throws AuthException {
		try {
			Signature signer;
			if (isRSA(authenticationAlg))
				signer = getPSSSignature();
			else if (isSECP256K1(authenticationAlg))
				signer = Signature.getInstance("SHA256withECDSA", bcProvider);
			else if (isEC(authenticationAlg))
				signer = Signature.getInstance("SHA256withECDSA");
			else
				throw new AuthException("지원하지 않는 인증 알고리즘: " + authenticationAlg);
			// Passing the shared generator makes ECDSA nonces and PSS salts come from it.
			signer.initSign(privateKey, random);
			signer.update(data);
			byte[] signature = signer.sign();

			// Only 1 and 5 (RAW ECDSA) and 4 (PSS DER) are reshaped; 2 and 6 keep the DER ECDSA
			// signature the provider returns, and 3 keeps the plain PSS bytes.
			switch (authenticationAlg) {
			case 1:
			case 5:
				// ECDSA DER 서명을 r || s (각 32바이트)로 변환
				return derSignatureToRaw(signature);
			case 4:
				// RSASSA-PSS 서명 S를 DER OCTET STRING으로 감쌈
				return derEncode(0x04, signature);
			default:
				return signature;
			}
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException("서명 생성에 실패함: " + e.getMessage());
		}
	}

	// RSASSA-PSS: SHA-256, MGF1(SHA-256), salt 32, trailer 1
	private static Signature getPSSSignature() throws Exception {
		try {
			// Android 이름 (기본 파라미터가 위와 같음)
			return Signature.getInstance("SHA256withRSA/PSS");
		} catch (NoSuchAlgorithmException e) {
			// JDK 이름
			Signature signer = Signature.getInstance("RSASSA-PSS");
			// Parameters are set explicitly under this name so both lookup routes produce
			// signatures with the same PSS settings.
			signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			return signer;
		}
	}

	// DER SEQUENCE { r INTEGER, s INTEGER } -> r || s
	private static byte[] derSignatureToRaw(byte[] der) throws AuthException {
		// A sequence length of 128 or more uses the 0x81 long form, which moves the first INTEGER
		// from index 2 to index 3. Example: 30 45 02 21 00 … gives pos 2 and an r length of 33.
		int pos = ((der[1] & 0xFF) == 0x81) ? 3 : 2;
		if (der[0] != 0x30 || der[pos] != 0x02)
			throw new AuthException("ECDSA 서명 형식이 잘못됨");
		int lenR = der[pos + 1] & 0xFF;
		// Parsing as unsigned drops a DER sign byte, such as the leading 00 of a 33-byte r;
		// toUnsignedFixed then pads to 32, so the output is always 64 bytes.
		BigInteger r = new BigInteger(1, ByteHelper.copyByteArray(der, pos + 2, lenR));
		pos += 2 + lenR;
		if (der[pos] != 0x02)
			throw new AuthException("ECDSA 서명 형식이 잘못됨");
		int lenS = der[pos + 1] & 0xFF;
		BigInteger s = new BigInteger(1, ByteHelper.copyByteArray(der, pos + 2, lenS));
		return ByteHelper.mergeMultipleByteArray(toUnsignedFixed(r, EC_COORD_SIZE), toUnsignedFixed(s, EC_COORD_SIZE));
	}

	// DER TLV (길이 65535 이하)
	private static byte[] derEncode(int tag, byte[] content) {
		int len = content.length;
		byte[] header;
		// Short form below 128, 0x81 plus one byte up to 255, otherwise 0x82 plus two bytes.
		// Example: 300 content bytes give the header tag 82 01 2C.
		if (len < 0x80)
			header = new byte[] { (byte) tag, (byte) len };
		else if (len < 0x100)
			header = new byte[] { (byte) tag, (byte) 0x81, (byte) len };
		else
			header = new byte[] { (byte) tag, (byte) 0x82, (byte) (len >> 8), (byte) len };
		return ByteHelper.mergeMultipleByteArray(header, content);
	}

	// 부호 없는 최소 길이 big-endian
	private static byte[] toUnsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// Strips only the single sign byte toByteArray adds when the top bit is set, e.g. 255
		// encodes as 00 FF and becomes FF; zero stays a single 00 byte.
		if (bytes.length > 1 && bytes[0] == 0)
			return ByteHelper.copyByteArray(bytes, 1, bytes.length - 1);
		return bytes;
	}

	// 부호 없는 고정 길이 big-endian (앞을 0으로 채움)
	private static byte[] toUnsignedFixed(BigInteger value, int size) throws AuthException {
		byte[] bytes = toUnsigned(value);
		// A value wider than size cannot be represented without loss, so it is rejected rather
		// than truncated.
		if (bytes.length > size)
			throw new AuthException("값이 " + size + "바이트보다 큼");
		byte[] out = new byte[size];
		// Copying to the end left-pads with zeros, e.g. a 31-byte value lands at offset 1 of a
		// 32-byte output.
		System.arraycopy(bytes, 0, out, size - bytes.length, bytes.length);
		return out;
	}
}
