/*
 * Stand-in for the vendor's encryption library, which no package registry serves.
 * KSW_Dec decrypts a server reply with the session key made by the last KSW_Enc.encFnc
 * (reply format: see KSW_Enc). Our own scheme, not the vendor's.
 */
package com.raonsecure.kswireless2.encdec;

import android.content.Context;
import android.util.Base64;

import com.raonsecure.kswireless2.Exception.KSW_Exception;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KSW_Dec {

	public KSW_Dec(Context context) {
	}

	public String decFnc(String text) throws KSW_Exception {
		SecretKey sessionKey = KSW_Enc.sSessionKey;
		if (sessionKey == null) {
			throw new KSW_Exception("decFnc: no session key, nothing was encrypted yet", null);
		}
		try {
			byte[] data = Base64.decode(text, Base64.DEFAULT);
			Cipher aes = Cipher.getInstance(KSW_Enc.AES_CBC);
			aes.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(data, 0, 16));
			return new String(aes.doFinal(data, 16, data.length - 16), KSW_Enc.UTF8);
		} catch (Exception e) {
			throw new KSW_Exception("decFnc failed", e);
		}
	}
}
