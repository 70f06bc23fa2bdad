package etri.fido.auth.common.auth.assertion;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;

/**
 * RegAssertionDecoder, AuthAssertionDecoder 공통: pos 위치부터 TLV 요소를 차례로 읽는다.
 */
abstract class TLVReader {

	/**
	 * This is a shared cursor that decode() resets to 0, so one instance must not decode two
	 * buffers at the same time.
	 */
	protected int pos;

	// pos 위치의 태그가 tag인지 확인하고 값의 길이를 반환 (pos는 값의 시작으로 이동)
	protected short expectTag(byte[] tlv, short tag) throws AuthException {
		if (TLVHelper.getTag(tlv, pos) != tag)
			throw new AuthException("태그가 " + tag + "가 아님 (위치 " + pos + ")");
		short length = TLVHelper.getLength(tlv, pos + 2);
		// A length that reads as negative, or that runs past the buffer end, is rejected before
		// pos moves.
		if (length < 0 || pos + 2 + 2 + length > tlv.length)
			throw new AuthException("태그 " + tag + "의 길이가 잘못됨");
		pos += 2 + 2;
		return length;
	}

	protected byte[] readValue(byte[] tlv, short tag) throws AuthException {
		short length = expectTag(tlv, tag);
		byte[] value = TLVHelper.getValue(tlv, pos, length);
		pos += length;
		return value;
	}
}
