/*
 * Stand-in for the vendor's crypto library, which no package registry serves.
 * Our own small scheme, worked out from the app's caller (TranceMain), not the vendor's.
 *
 * KSClient agrees a key with the peer by ECDH on P-256, then encrypts and decrypts with it.
 * ECDH is symmetric, so a server uses this same class: keyInit() for its own part, keyFinal()
 * with the client's part, then decrypt()/encrypt().
 *
 * Wire format (the payloads of TranceMain's frames):
 *   keyInit():  a fresh P-256 public key, DER SubjectPublicKeyInfo (X.509 encoding, 91 bytes).
 *   keyFinal(): takes the peer's public key in the same encoding; key = SHA-256(ECDH shared
 *               secret x-coordinate), used as an AES-256 key. Returns 0, or -1 if the peer's part
 *               is unusable (this stand-in never asks for a retry with -100).
 *   encrypt():  iv (16 random bytes) | AES/CBC/PKCS5Padding(key, iv, data); decrypt() reverses it.
 * (CBC because the app supports Android 4.1, which lacks GCMParameterSpec.)
 */
package com.lumensoft.ks;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KSClient {

	private static final String AES_CBC = "AES/CBC/PKCS5Padding";

	private KeyPair mKeyPair;
	private SecretKey mKey;

	public byte[] keyInit() throws GeneralSecurityException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		mKeyPair = gen.generateKeyPair();
		mKey = null;
		return mKeyPair.getPublic().getEncoded();
	}

	public int keyFinal(byte[] peerPublic) {
		try {
			PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerPublic));
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(mKeyPair.getPrivate());
			agreement.doPhase(peer, true);
			byte[] secret = agreement.generateSecret();
			mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
			return 0;
		} catch (Exception e) {
			mKey = null;
			return -1;
		}
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
		byte[] out = new byte[16 + cipherText.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(cipherText, 0, out, 16, cipherText.length);
		return out;
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		if (data.length < 16) {
			throw new GeneralSecurityException("decrypt: data shorter than the iv");
		}
		byte[] iv = new byte[16];
		System.arraycopy(data, 0, iv, 0, 16);
		return cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, 16, data.length - 16);
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		if (mKey == null) {
			throw new GeneralSecurityException("no key agreed (keyInit/keyFinal first)");
		}
		Cipher aes = Cipher.getInstance(AES_CBC);
		aes.init(mode, mKey, new IvParameterSpec(iv));
		return aes;
	}
}
