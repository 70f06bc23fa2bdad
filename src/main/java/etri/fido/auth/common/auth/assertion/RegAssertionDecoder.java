/*
 * Rebuilds a RegAssertion from its full TLV encoding by reading elements strictly in the order
 * RegAssertion.encode writes them, using the pos cursor, expectTag and readValue inherited from
 * TLVReader. Fixed-size parts (assertion info and counters) are read in place and pos is moved by
 * hand. The KRD end, the attestation certificate rules and the buffer end are all checked, so
 * extra, missing or misplaced bytes raise AuthException.
 */
package etri.fido.auth.common.auth.assertion;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;

import java.util.ArrayList;

/**
 * RegAssertion.encode()의 역: TAG_UAFV1_REG_ASSERTION TLV 전체를 RegAssertion으로 복원한다.
 */
public class RegAssertionDecoder extends TLVReader {

	public RegAssertion decode(byte[] tlv) throws AuthException {
		if (tlv == null)
			throw new AuthException("디코딩할 TLV가 null임");
		RegAssertion assertion = new RegAssertion();
		pos = 0;

		short length = expectTag(tlv, (short) 15873);
		// The outer length must cover exactly the rest of the buffer; any mismatch is rejected
		// before the KRD is read.
		if (pos + length != tlv.length)
			throw new AuthException("TLV의 길이 필드 값이 잘 못됨");

		// KRD
		length = expectTag(tlv, (short) 15875);
		// Saved so the check after PUB_KEY can prove the KRD elements fill the declared KRD length
		// exactly.
		int krdEnd = pos + length;
		assertion.setAAID(readValue(tlv, (short) 11787));
		if (expectTag(tlv, (short) 11790) != 7)
			throw new AuthException("ASSERTION_INFO 길이가 7이 아님");
		// Offsets within the 7-byte value: version 0–1, mode 2, signature algorithm 3–4,
		// public-key algorithm 5–6.
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(tlv, pos));
		assertion.setAuthenticationMode(tlv[pos + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(tlv, pos + 3));
		assertion.setPublicKeyAlgAndEncoding(TLVHelper.getShortValue(tlv, pos + 5));
		pos += 7;
		assertion.setFinalChallenge(readValue(tlv, (short) 11786));
		assertion.setKeyId(readValue(tlv, (short) 11785));
		if (expectTag(tlv, (short) 11789) != 8)
			throw new AuthException("COUNTERS 길이가 8이 아님");
		assertion.setSignCounter(TLVHelper.getIntValue(tlv, pos));
		assertion.setRegCounter(TLVHelper.getIntValue(tlv, pos + 4));
		pos += 8;
		assertion.setPublicKey(readValue(tlv, (short) 11788));
		if (pos != krdEnd)
			throw new AuthException("KRD 크기와 요소 크기 합이 서로 다름");
		if (assertion.getAAID() == null || assertion.getAAID().length != 9)
			throw new AuthException("AAID 길이가 9가 아님");

		// Attestation: 15879 Basic Full, 15880 Basic Surrogate
		short tag = TLVHelper.getTag(tlv, pos);
		// The tag is peeked without moving pos; expectTag below consumes it only after the tag
		// check passes.
		assertion.setAttestationBasicFull(tag == 15879);
		if (tag != 15879 && tag != 15880)
			throw new AuthException("Attestation 태그가 아님");
		length = expectTag(tlv, tag);
		int attestationEnd = pos + length;
		assertion.setSignature(readValue(tlv, (short) 11782));
		ArrayList<byte[]> certs = new ArrayList<byte[]>();
		// Every element after the signature up to the attestation end is read as a certificate;
		// any other tag makes expectTag throw.
		while (pos < attestationEnd)
			certs.add(readValue(tlv, (short) 11781));
		// Basic Full needs at least one certificate and Basic Surrogate must have none, mirroring
		// what encode produces.
		if (tag == 15879) {
			if (certs.isEmpty())
				throw new AuthException("Basic Full Attestation에 인증서가 없음");
			assertion.setCertificates(certs.toArray(new byte[certs.size()][]));
		} else if (!certs.isEmpty()) {
			throw new AuthException("Basic Surrogate Attestation에 인증서가 있음");
		}

		if (pos != tlv.length)
			throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
		return assertion;
	}
}
