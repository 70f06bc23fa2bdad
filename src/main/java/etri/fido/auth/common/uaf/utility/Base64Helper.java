package etri.fido.auth.common.uaf.utility;

import android.util.Base64;

/**
 * This Helper makes base64 encoding and decoding
 */
public class Base64Helper {

	/**
	 * decode(byte[] input) : byte[]
	 * 
	 * @param input
	 *            - byte [] type
	 * @return return Base64 byte[]
	 */
	public static byte[] decode(byte[] input) {
		// DEFAULT decoding accepts padded standard-alphabet input with line breaks, so text from
		// either encode method here decodes back.
		byte[] output = Base64.decode(input, Base64.DEFAULT);
		return output;
	}

	/**
	 * decode(String input) : byte[]
	 * 
	 * @param input
	 *            - String
	 * @return return Base64 byte[]
	 */
	public static byte[] decode(String input) {
		byte[] output = Base64.decode(input, Base64.DEFAULT);
		return output;
	}

	/**
	 * encode(byte[] input) : byte[]
	 * 
	 * @param input
	 *            - byte[]
	 * @return return Base64 byte[]
	 */
	public static byte[] encode(byte[] input) {
		// NO_WRAP keeps the output on one line; DEFAULT would insert line breaks every 76
		// characters.
		byte[] output = Base64.encode(input, Base64.NO_WRAP);
		return output;
	}

	/**
	 * encode(byte[] input) : String
	 * 
	 * @param input
	 *            - String
	 * @return return Base64 String
	 */
	public static String encodeToString(byte[] input) {
		// Same flags as encode(byte[]), so the String and byte[] forms carry identical characters.
		String output = Base64.encodeToString(input, Base64.NO_WRAP);
		return output;
	}

}
