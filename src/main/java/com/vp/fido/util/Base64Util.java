/*
 * Passes data through to Base64Helper. decode turns an IllegalArgumentException on malformed input
 * into an IOException with the same message.
 */
package com.vp.fido.util;

import etri.fido.auth.common.uaf.utility.Base64Helper;

import java.io.IOException;

/**
 * 표준 Base64 인코딩/디코딩 (Base64Helper 사용).
 */
public class Base64Util {

	public static byte[] encode(byte[] data) throws IOException {
		return Base64Helper.encode(data);
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64Helper.decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
