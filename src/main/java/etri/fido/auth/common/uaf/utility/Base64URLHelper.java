package etri.fido.auth.common.uaf.utility;

import android.util.Base64;

/**
 * Base64URLHelper : This Helper makes base64url encoding and decoding
 */
public class Base64URLHelper {
	/**
	 * decode(byte[] input) : byte[]
	 * 
	 * @param input
	 *            - byte[]
	 * @return return Base64url byte[]
	 */
	public static byte[] decode(byte[] input) {
		// URL_SAFE decoding reads '-' and '_' in place of '+' and '/', and also accepts input
		// without '=' padding.
		byte[] output = Base64.decode(input, Base64.URL_SAFE);
		return output;
	}

	/**
	 * decode(String input) : byte[]
	 * 
	 * @param input
	 *            - String
	 * @return return Base64url byte[]
	 */
	public static byte[] decode(String input) {
		byte[] output = Base64.decode(input, Base64.URL_SAFE);
		return output;
	}

	/**
	 * encode(byte[] input) : byte[]
	 * 
	 * @param input
	 *            - byte[]
	 * @return return Base64url byte[]
	 */
	public static byte[] encode(byte[] input) {
		// No padding and no wrapping: 1 input byte gives 2 characters rather than "xx==", so
		// lengths are not always multiples of 4.
		byte[] output = Base64.encode(input, Base64.NO_WRAP | Base64.NO_PADDING
				| Base64.URL_SAFE);
		return output;
	}

	/**
	 * encodeToString(byte[] input) : String
	 * 
	 * @param input
	 *            - byte[]
	 * @return return Base64url String
	 */
	public static String encodeToString(byte[] input) {
		// Uses the same flags as encode(byte[]), so both forms give identical text for identical
		// input.
		String output = Base64.encodeToString(input, Base64.NO_WRAP
				| Base64.NO_PADDING | Base64.URL_SAFE);
		return output;
	}

}
