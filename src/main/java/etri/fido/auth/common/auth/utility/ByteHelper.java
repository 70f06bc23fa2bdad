package etri.fido.auth.common.auth.utility;

/*
 * 바이트 배열 처리를 위한 함수모음 클래스
 */
public class ByteHelper {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 바이트 배열을 구분자 없는 16진수 문자열로 변환한다 (SQL blob 리터럴 x'...'에도 사용).
	 *
	 * @param    data		- 변환할 바이트 배열 (null이면 빈 문자열)
	 * @return   String		- 16진수 문자열
	 */
	public static String byteArrayToHexString(byte[] data) {
		if (data == null)
			return "";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// High nibble first. The & 0x0F removes sign extension: byte -1 (0xFF) >> 4 is -1, and
			// & 0x0F gives 15, so the output is "FF".
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * 버퍼의 offset 번째부터 length 길이 만큼을 새 배열로 복사한다.
	 * 범위를 벗어나거나 length가 음수이면 IndexOutOfBoundsException을 던진다.
	 */
	public static byte[] copyByteArray(byte[] src, int offset, int length) {
		// Written as offset > src.length - length so that offset + length can never overflow int.
		// A null src throws NullPointerException.
		if (offset < 0 || length < 0 || offset > src.length - length)
			throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + src.length);
		byte[] out = new byte[length];
		System.arraycopy(src, offset, out, 0, length);
		return out;
	}

	/**
	 * 여러 바이트 배열을 인자 순서대로 이어 붙인다.
	 */
	public static byte[] mergeMultipleByteArray(byte[]... parts) {
		int size = 0;
		// A null part throws NullPointerException. Calling with no parts returns an empty array.
		for (byte[] part : parts)
			size += part.length;
		byte[] out = new byte[size];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}
}
