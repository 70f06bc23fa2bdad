/*
 * Holds the fields of a UAF registration assertion and serializes them into the nested TLV layout
 * shown below. encode first sizes the whole buffer through the calcVSize_* helpers, which also
 * verify that each required field is set. It then writes the outer header, the KRD produced by
 * encode_KRD and the attestation block, and finally checks that the write position landed exactly
 * at the end. encode_KRD can be called on its own to get the KRD bytes, RegAssertionDecoder
 * rebuilds an instance from encode's output, and equal compares two instances field by field.
 */
package etri.fido.auth.common.auth.assertion;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

/**
 * UAF 등록 assertion (TAG_UAFV1_REG_ASSERTION). 각 요소는 2바이트 태그, 2바이트 길이, 값의 TLV이다.
 *
 * <pre>
 * 3E01 REG_ASSERTION
 *   3E03 KRD
 *     2E0B AAID(9)
 *     2E0E ASSERTION_INFO(7) = AuthenticatorVersion(2) | AuthenticationMode(1) | SignatureAlgAndEncoding(2) | PublicKeyAlgAndEncoding(2)
 *     2E0A FINAL_CHALLENGE
 *     2E09 KEYID
 *     2E0D COUNTERS(8) = SignCounter(4) | RegCounter(4)
 *     2E0C PUB_KEY
 *   3E07 ATTESTATION_BASIC_FULL { 2E06 SIGNATURE, 2E05 ATTESTATION_CERT... }
 *   또는 3E08 ATTESTATION_BASIC_SURROGATE { 2E06 SIGNATURE }
 * </pre>
 */
public class RegAssertion {
	/**
	 * Must be exactly 9 bytes; checkFieldExistence rejects anything else before any encoding
	 * starts.
	 */
	private byte[] AAID;
	/**
	 * Boxed types let null mean "not set", which checkFieldExistence turns into an AuthException.
	 */
	private Short authenticatorVersion;
	private Byte authenticationMode;
	private Short signatureAlgAndEncoding;
	private Short publicKeyAlgAndEncoding;
	private byte[] finalChallenge;
	private byte[] keyId;
	private Integer signCounter;
	private Integer regCounter;
	private byte[] publicKey;
	/**
	 * true selects the Basic Full attestation tag and requires certificates; false selects Basic
	 * Surrogate, and certificates are then neither sized nor encoded.
	 */
	private boolean attestationBasicFull;
	private byte[] signature;
	/**
	 * Each entry becomes its own certificate TLV in array order, written only when
	 * attestationBasicFull is true.
	 */
	private byte[][] certificates;

	/**
	 * 바깥 태그와 길이를 포함한 전체 크기 (encode().length와 같음)
	 */
	public short calcTLVSize() throws AuthException {
		// Example: AAID 9, challenge 32, keyId 32, a 65-byte public key and a 64-byte surrogate
		// signature give KRD value 24+9+7+32+32+8+65 = 177, attestation value 68, assertion value
		// 4+177+4+68 = 253 and a total of 257. Sizes are carried as short, so the totals must stay
		// at or below 32767.
		return (short) (2 + 2 + calcVSize_RegAssertion());
	}

	private short calcVSize_RegAssertion() throws AuthException {
		// Each nested block adds its own 4-byte header, one for the KRD and one for the
		// attestation, on top of their value sizes.
		return (short) (2 + 2 + calcVSize_KRD() + 2 + 2 + calcVSize_Attestation());
	}

	private short calcVSize_KRD() throws AuthException {
		// Runs first so the .length reads below never touch a null field; calcTLVSize, encode and
		// encode_KRD all pass through here and fail with AuthException when a field is missing.
		checkFieldExistence();
		// 6개 요소의 헤더 + AAID + ASSERTION_INFO(7) + FINAL_CHALLENGE + KEYID + COUNTERS(8) + PUB_KEY
		return (short) ((2 + 2) * 6 + AAID.length + 7 + finalChallenge.length + keyId.length + 8
				+ publicKey.length);
	}

	private short calcVSize_Attestation() throws AuthException {
		if (signature == null)
			throw new AuthException("Signature가 설정되지 않았음");
		// The signature element's own 4-byte header plus its bytes; certificate elements add their
		// header and length only in the Basic Full case.
		int size = 2 + 2 + signature.length;
		if (attestationBasicFull) {
			if (certificates == null || certificates.length == 0)
				throw new AuthException("Basic Full Attestation에 인증서가 없음");
			for (byte[] cert : certificates)
				size += 2 + 2 + cert.length;
		}
		return (short) size;
	}

	private void checkFieldExistence() throws AuthException {
		if (AAID == null || AAID.length != 9)
			throw new AuthException("AAID가 없거나 길이가 9가 아님");
		if (authenticatorVersion == null)
			throw new AuthException("AuthenticatorVersion 값이 없음");
		if (authenticationMode == null)
			throw new AuthException("AuthenticationMode 값이 없음");
		if (signatureAlgAndEncoding == null)
			throw new AuthException("SignatureAlgAndEncoding 값이 없음");
		if (publicKeyAlgAndEncoding == null)
			throw new AuthException("PublicKeyAlgAndEncoding 값이 없음");
		if (finalChallenge == null)
			throw new AuthException("FINAL_CHALLENGE가 없음");
		if (keyId == null)
			throw new AuthException("KeyID가 없음");
		if (signCounter == null || regCounter == null)
			throw new AuthException("Counter가 없음");
		if (publicKey == null)
			throw new AuthException("PUB_KEY가 없음");
	}

	/**
	 * Writes tag, 2-byte length and value starting at pos and returns the position just past the
	 * value, so calls chain; value must be non-null and at most 32767 bytes because its length is
	 * cast to short.
	 */
	private static int setTLV(short tag, byte[] value, byte[] buffer, int pos) throws AuthException {
		TLVHelper.setTag(tag, buffer, pos);
		TLVHelper.setLength((short) value.length, buffer, pos + 2);
		TLVHelper.setValue(value, buffer, pos + 2 + 2);
		return pos + 2 + 2 + value.length;
	}

	public byte[] encode() throws AuthException {
		// Sizing first also runs the field checks, so no buffer is written for an incomplete
		// assertion.
		short TLV_size = calcVSize_RegAssertion();
		byte[] byteArray = new byte[2 + 2 + TLV_size];
		int pos = 0;

		// TAG_UAFV1_REG_ASSERTION
		TLVHelper.setTag((short) 15873, byteArray, pos);
		TLVHelper.setLength(TLV_size, byteArray, pos + 2);
		pos += 2 + 2;

		// KRD
		byte[] krd = encode_KRD();
		// The KRD bytes already carry their own tag and length, so they are copied unchanged after
		// the outer header.
		TLVHelper.setValue(krd, byteArray, pos);
		pos += krd.length;

		// 15879: Basic Full, 15880: Basic Surrogate
		TLVHelper.setTag(attestationBasicFull ? (short) 15879 : (short) 15880, byteArray, pos);
		// Same value calcVSize_RegAssertion counted, so this header agrees with the buffer size
		// computed above.
		TLVHelper.setLength(calcVSize_Attestation(), byteArray, pos + 2);
		pos += 2 + 2;
		pos = setTLV((short) 11782, signature, byteArray, pos);
		if (attestationBasicFull) {
			for (byte[] cert : certificates)
				pos = setTLV((short) 11781, cert, byteArray, pos);
		}

		// Guards that the size helpers and the write steps stay in sync; changing one without the
		// other makes this throw.
		if (pos != byteArray.length)
			throw new AuthException("RegAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		return byteArray;
	}

	/**
	 * 서명 대상인 KRD TLV (태그와 길이 포함)
	 */
	public byte[] encode_KRD() throws AuthException {
		short TLV_size = calcVSize_KRD();
		byte[] byteArray = new byte[2 + 2 + TLV_size];
		int pos = 0;

		// TAG_UAFV1_KRD
		TLVHelper.setTag((short) 15875, byteArray, pos);
		TLVHelper.setLength(TLV_size, byteArray, pos + 2);
		pos += 2 + 2;

		// Element order is fixed and must match RegAssertionDecoder, which expects each tag
		// strictly in this sequence.
		pos = setTLV((short) 11787, AAID, byteArray, pos);

		// ASSERTION_INFO
		TLVHelper.setTag((short) 11790, byteArray, pos);
		TLVHelper.setLength((short) 7, byteArray, pos + 2);
		// ASSERTION_INFO is written by hand as one 7-byte value: version at +4, mode at +6,
		// signature algorithm at +7 and public-key algorithm at +9 from the tag, then pos skips 4
		// + 7 = 11 bytes.
		TLVHelper.setShortValue(authenticatorVersion, byteArray, pos + 4);
		byteArray[pos + 6] = authenticationMode;
		TLVHelper.setShortValue(signatureAlgAndEncoding, byteArray, pos + 7);
		TLVHelper.setShortValue(publicKeyAlgAndEncoding, byteArray, pos + 9);
		pos += 2 + 2 + 7;

		pos = setTLV((short) 11786, finalChallenge, byteArray, pos);
		pos = setTLV((short) 11785, keyId, byteArray, pos);

		// COUNTERS
		TLVHelper.setTag((short) 11789, byteArray, pos);
		TLVHelper.setLength((short) 8, byteArray, pos + 2);
		// SignCounter goes at value offset 0 and RegCounter at offset 4, the 8-byte layout the
		// decoder reads back.
		TLVHelper.setIntValue(signCounter, byteArray, pos + 4);
		TLVHelper.setIntValue(regCounter, byteArray, pos + 8);
		pos += 2 + 2 + 8;

		pos = setTLV((short) 11788, publicKey, byteArray, pos);

		if (pos != byteArray.length)
			throw new AuthException("KRD TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		return byteArray;
	}

	public boolean equal(RegAssertion compare) {
		if (compare == null)
			return false;
		// Returns false for null; otherwise every field must match through FIDODebug.equal, with
		// the primitive attestation flag compared directly.
		return FIDODebug.equal(AAID, compare.getAAID())
				&& FIDODebug.equal(authenticatorVersion, compare.getAuthenticatorVersion())
				&& FIDODebug.equal(authenticationMode, compare.getAuthenticationMode())
				&& FIDODebug.equal(signatureAlgAndEncoding, compare.getSignatureAlgAndEncoding())
				&& FIDODebug.equal(publicKeyAlgAndEncoding, compare.getPublicKeyAlgAndEncoding())
				&& FIDODebug.equal(finalChallenge, compare.getFinalChallenge())
				&& FIDODebug.equal(keyId, compare.getKeyId())
				&& FIDODebug.equal(signCounter, compare.getSignCounter())
				&& FIDODebug.equal(regCounter, compare.getRegCounter())
				&& FIDODebug.equal(publicKey, compare.getPublicKey())
				&& attestationBasicFull == compare.isAttestationBasicFull()
				&& FIDODebug.equal(signature, compare.getSignature())
				&& FIDODebug.equal(certificates, compare.getCertificates());
	}

	public byte[] getAAID() {
		return AAID;
	}

	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public Byte getAuthenticationMode() {
		return authenticationMode;
	}

	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	public Short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public Integer getSignCounter() {
		return signCounter;
	}

	public Integer getRegCounter() {
		return regCounter;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public boolean isAttestationBasicFull() {
		return attestationBasicFull;
	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[][] getCertificates() {
		return certificates;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	public void setPublicKeyAlgAndEncoding(Short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}

	public void setRegCounter(Integer regCounter) {
		this.regCounter = regCounter;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setAttestationBasicFull(boolean attestationBasicFull) {
		this.attestationBasicFull = attestationBasicFull;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setCertificates(byte[][] certificates) {
		this.certificates = certificates;
	}

	@Override
	public String toString() {
		// Arrays are printed element by element, and the certificate array of arrays goes through
		// FIDODebug.toString.
		return "RegAssertion [AAID=" + Arrays.toString(AAID)
				+ ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode
				+ ", signatureAlgAndEncoding=" + signatureAlgAndEncoding
				+ ", publicKeyAlgAndEncoding=" + publicKeyAlgAndEncoding
				+ ", finalChallenge=" + Arrays.toString(finalChallenge)
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", signCounter=" + signCounter
				+ ", regCounter=" + regCounter
				+ ", publicKey=" + Arrays.toString(publicKey)
				+ ", attestationBasicFull=" + attestationBasicFull
				+ ", signature=" + Arrays.toString(signature)
				+ ", certificates=" + FIDODebug.toString(certificates)
				+ "]";
	}
}
