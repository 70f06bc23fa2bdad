/*
 * Parses a complete authentication assertion TLV into an AuthAssertion in one pass, driving the
 * inherited pos cursor through expectTag and readValue. It checks the outer length against the
 * buffer, reads the signed-data elements in a fixed order, and confirms that they fill the
 * signed-data length exactly. It keeps those signed-data TLV bytes verbatim, then reads the
 * signature and requires the buffer to end there.
 */
package etri.fido.auth.common.auth.assertion;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;

/**
 * AuthAssertion.encode()의 역: TAG_UAFV1_AUTH_ASSERTION TLV 전체를 AuthAssertion으로 복원한다.
 * SignedData(태그와 길이 포함)는 원본 그대로 보관한다.
 */
public class AuthAssertionDecoder extends TLVReader {

	public AuthAssertion decode(byte[] tlv) throws AuthException {
		if (tlv == null)
			throw new AuthException("디코딩할 TLV가 null임");
		AuthAssertion assertion = new AuthAssertion();
		// pos is instance state inherited from TLVReader, so it is reset here to let the same
		// decoder instance decode another buffer.
		pos = 0;

		short length = expectTag(tlv, (short) 15874);
		// The outer length must cover exactly the rest of the buffer; trailing or missing bytes
		// are rejected before anything else is read.
		if (pos + length != tlv.length)
			throw new AuthException("TLV의 길이 필드 값이 잘 못됨");

		// SignedData
		int signedDataStart = pos;
		length = expectTag(tlv, (short) 15876);
		// Saved before the elements are read so the check after the counter can prove the declared
		// signed-data length equals the sum of its elements.
		int signedDataEnd = pos + length;
		assertion.setAAID(readValue(tlv, (short) 11787));
		if (expectTag(tlv, (short) 11790) != 5)
			throw new AuthException("ASSERTION_INFO 길이가 5가 아님");
		// The 5-byte info is read in place: version at offset 0 (2 bytes), mode at 2, signature
		// algorithm at 3 (2 bytes); pos is then advanced by hand.
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, pos));
		assertion.setAuthenticationMode(tlv[pos + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, pos + 3));
		pos += 5;
		assertion.setAuthnrNonce(readValue(tlv, (short) 11791));
		assertion.setFinalChallenge(readValue(tlv, (short) 11786));
		// 길이 0이면 해시 없음 (null)
		assertion.setTrContentHash(readValue(tlv, (short) 11792));
		assertion.setKeyId(readValue(tlv, (short) 11785));
		if (expectTag(tlv, (short) 11789) != 4)
			throw new AuthException("COUNTER 길이가 4가 아님");
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, pos));
		pos += 4;
		if (pos != signedDataEnd)
			throw new AuthException("SignedData 크기와 요소 크기 합이 서로 다름");
		if (assertion.getAAID() == null || assertion.getAAID().length != 9)
			throw new AuthException("AAID 길이가 9가 아님");
		// Copies from signedDataStart, so the stored bytes include the signed-data tag and length,
		// not just its value.
		assertion.setSignedData(TLVHelper.getValue(tlv, signedDataStart, signedDataEnd - signedDataStart));

		assertion.setSignature(readValue(tlv, (short) 11782));

		if (pos != tlv.length)
			throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
		return assertion;
	}
}
