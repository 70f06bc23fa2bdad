/*
 * Builds the TLV byte encoding of an authentication assertion: a signed-data block of seven
 * tag-length-value items, wrapped together with a signature item inside an outer assertion item.
 * Callers set the fields through the setters and then call encode. The calcVSize methods compute
 * sizes first, then TLVHelper writes the bytes at running offsets, and each encoder checks that
 * its final offset equals its buffer length. Every tag and every length takes two bytes. Field
 * presence, and the pairing of authentication mode with the transaction content hash, are checked
 * during size calculation, so a missing field raises AuthException before any bytes are written.
 */
package etri.fido.auth.common.auth.assertion;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.constant.Tags;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

public class AuthAssertion {
	/**
	 * Must be exactly 9 bytes; checkFieldExistence rejects any other length.
	 */
	private byte[] AAID;
	/**
	 * Boxed types let null mean "not set", which checkFieldExistence detects.
	 */
	private Short authenticatorVersion;
	private Byte authenticationMode;
	private Short signatureAlgAndEncoding;
	private byte[] authnrNonce;
	private byte[] finalChallenge;
	private byte[] trContentHash;
	private byte[] keyId;
	private Integer signCounter;
	private byte[] signature;

	private byte[] signedData;

	/**
	 * Returns the full outer size, including the assertion's own 4-byte header; encode sizes its
	 * buffer the same way, as 4 plus calcVSize_AuthAssertion.
	 */
	public short calcTLVSize() throws AuthException {
		short TLV_size = 0;

		// Tag (2) + Length (2) + Value
		TLV_size += 2;
		TLV_size += 2;
		TLV_size += calcVSize_AuthAssertion();

		return TLV_size;
	}

	private short calcVSize_AuthAssertion() throws AuthException {
		short TLV_size = 0;

		// SignedData
		TLV_size = (short) (2 + 2 + calcVSize_SignedData());
		// Signature
		if (signature == null)
			throw new AuthException("Signature가 설정되지 않았음");
		TLV_size += 2 + 2 + signature.length;

		return TLV_size;
	}

	private short calcVSize_SignedData() throws AuthException {
		// Runs first so that every field used below is non-null, because the mode comparisons
		// unbox authenticationMode and the size sum reads each array's length.
		checkFieldExistence();

		// -> authenticationMode와 trContentHash의 부합관계 체크
		if (authenticationMode == Tags.Value_User_Explicitly_Verified && trContentHash != null) {
			throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
		}
		if (authenticationMode == Tags.Value_User_Explicitly_Confirm_Tranaction_Content && trContentHash == null) {
			throw new AuthException("authenticationMode와 trContentHash가 부합되지 않음");
		}

		int trContentHashLength = 0;
		if (trContentHash == null) {
			trContentHashLength = 0;
		} else {
			trContentHashLength = trContentHash.length;
		}

		// Seven items, each with a 2-byte tag and a 2-byte length, plus fixed widths of 2
		// (version), 1 (mode), 2 (algorithm) and 4 (counter). A 9-byte AAID, 8-byte nonce, 32-byte
		// challenge, no hash and 32-byte key ID give 28 + 14 + 8 + 32 + 0 + 32 + 4 = 118.
		short TLV_size = (short) (
				// Tag의 개수 * Tag_size
				2 * 7 +

				// Length의 개수 * Length_size
						2 * 7 +

						// AAID + Authenticator_Version + Authentication_Mode + Sig_Alg_And_Encoding
						AAID.length + 2 + 1
						+ 2 +

						// AUTHENTICATOR_NONCE + FINAL_CHALLENGE_LENGTH + trContentHashLength +
						// Key_ID + SIGNATURE_COUNTER_LENGTH
						authnrNonce.length + finalChallenge.length + trContentHashLength + keyId.length
						+ 4);

		return TLV_size;
	}

	/**
	 * Checks fields in declaration order and throws on the first one missing. trContentHash is
	 * optional and is not checked here.
	 */
	private void checkFieldExistence() throws AuthException {

		// AAID
		if (AAID == null || AAID.length != 9) {
			throw new AuthException("AAID가 없거나 길이가 9가 아님");
		}

		// Authenticator_Version
		if (authenticatorVersion == null) {
			throw new AuthException("AuthenticatorVersion 값이 없음");
		}

		// Authentication_Mode
		if (authenticationMode == null) {
			throw new AuthException("AuthenticationMode 값이 없음");
		}

		// Sig_Alg_And_Encoding
		if (signatureAlgAndEncoding == null) {
			throw new AuthException("SignatureAlgAndEncoding 값이 없음");
		}

		// Authenticator Nonce
		if (authnrNonce == null) {
			throw new AuthException("AUTHENTICATOR_NONCE가 없음");
		}

		// Final Challenge
		if (finalChallenge == null) {
			throw new AuthException("FINAL_CHALLENGE가 없음");
		}

		// TC Content Hash (Optional)

		// Key ID
		if (keyId == null) {
			throw new AuthException("KeyID가 없음");
		}

		// Signature Counter 값
		if (signCounter == null) {
			throw new AuthException("Signature Counter가 없음");
		}

	}

	public byte[] encode() throws AuthException {
		int pos = 0;
		// Computing the size first also runs every field check, the signature check included, so
		// encode fails before allocating when anything is missing.
		short TLV_size = calcVSize_AuthAssertion();

		byte byteArray[] = new byte[2 + 2 + TLV_size];

		// set AuthAssertion Tag
		TLVHelper.setTag((short) 15874, byteArray, pos);
		TLVHelper.setLength(TLV_size, byteArray, pos + 2);
		pos = (pos + 2 + 2);


		// set SignedData TLV
		byte[] signData = encode_SignedData();
		TLVHelper.setValue(signData, byteArray, pos);
		pos += signData.length;


		// Signature TLV
		TLVHelper.setTag((short) 11782, byteArray, pos);
		TLVHelper.setLength((short) signature.length, byteArray, pos + 2);
		TLVHelper.setValue(signature, byteArray, pos + 2 + 2);
		pos = (pos + 2 + 2 + signature.length);


		// A mismatch means the size formulas and the writing steps disagree on some item's width.
		if (pos != byteArray.length) {
			throw new AuthException("AuthAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		}

		return byteArray;
	}

	public byte[] encode_SignedData() throws AuthException {
		short TLV_size = calcVSize_SignedData();
		byte byteArray[] = new byte[2 + 2 + TLV_size];

		int pos = 0;
		// TAG_SIGNED_DATA (M)
		TLVHelper.setTag((short) 15876, byteArray, pos);
		TLVHelper.setLength(TLV_size, byteArray, pos + 2);

		// AAID
		pos = (pos + 2 + 2);
		// Each item below moves pos forward by 4 plus the previous item's value length.
		TLVHelper.setTag((short) 11787, byteArray, pos);
		TLVHelper.setLength((short) AAID.length, byteArray, pos + 2);
		TLVHelper.setValue(AAID, byteArray, pos + 2 + 2);

		// Authenticator_Version, Authentication_Mode, Sig_Alg_And_Encoding
		pos = (pos + 2 + 2 + AAID.length);
		// Version, mode and algorithm share one item with a 5-byte value: a 2-byte short, one
		// byte, then another 2-byte short.
		TLVHelper.setTag((short) 11790, byteArray, pos);
		TLVHelper.setLength((short) 5, byteArray, pos + 2);
		TLVHelper.setShortValue(authenticatorVersion, byteArray, pos + 2 + 2);
		byteArray[pos + 2 + 2 + 2] = authenticationMode;
		TLVHelper.setShortValue(signatureAlgAndEncoding, byteArray,
				pos + 2 + 2 + 2 + 1);


		pos = (pos + 2 + 2 + 2
				+ 1 + 2);

		// AUTHENTICATOR_NONCE
		TLVHelper.setTag((short) 11791, byteArray, pos);
		TLVHelper.setLength((short) authnrNonce.length, byteArray, pos + 2);
		TLVHelper.setValue(authnrNonce, byteArray, pos + 2 + 2);

		// FINAL_CHALLENGE
		pos = (pos + 2 + 2 + authnrNonce.length);
		TLVHelper.setTag((short) 11786, byteArray, pos);
		TLVHelper.setLength((short) finalChallenge.length, byteArray, pos + 2);
		TLVHelper.setValue(finalChallenge, byteArray, pos + 2 + 2);

		// TC_DISPLAY_CONTENT_HASH
		pos = (pos + 2 + 2 + finalChallenge.length);
		// The content-hash item is always written. With no hash it is a bare 4-byte header with
		// length 0, which is why the size calculation counts seven items and adds 0 for this
		// value.
		TLVHelper.setTag((short) 11792, byteArray, pos);
		if (trContentHash == null) {
			TLVHelper.setLength((short) 0, byteArray, pos + 2);
		} else {
			TLVHelper.setLength((short) trContentHash.length, byteArray, pos + 2);
			TLVHelper.setValue(trContentHash, byteArray, pos + 2 + 2);
		}

		// KEYID
		if (trContentHash == null) {
			pos = (pos + 2 + 2);
		} else {
			pos = (pos + 2 + 2 + trContentHash.length);
		}

		TLVHelper.setTag((short) 11785, byteArray, pos);
		TLVHelper.setLength((short) keyId.length, byteArray, pos + 2);
		TLVHelper.setValue(keyId, byteArray, pos + 2 + 2);

		// COUNTER
		pos = (pos + 2 + 2 + keyId.length);
		TLVHelper.setTag((short) 11789, byteArray, pos);
		TLVHelper.setLength((short) 4, byteArray, pos + 2);
		// The counter is written as a 4-byte int, matching the fixed 4 in calcVSize_SignedData.
		TLVHelper.setIntValue(signCounter, byteArray, pos + 2 + 2);
		pos = (pos + 2 + 2 + 4);

		if (pos != byteArray.length) {
			throw new AuthException("SignedData TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
		}

		return byteArray;
	}

	/**
	 * Compares field by field through compare's getters with FIDODebug.equal and returns false at
	 * the first difference; signedData is not compared.
	 */
	public boolean equal(AuthAssertion compare) {
		if (compare == null)
			return false;

		if (!FIDODebug.equal(this.AAID, compare.getAAID())) {
			return false;
		}

		// The other object's mode comes from the primitive getter and is boxed again, so both
		// sides reach FIDODebug.equal as Byte.
		if (!FIDODebug.equal(this.authenticationMode, Byte.valueOf(compare.getAuthenticationMode()))) {
			return false;
		}
		if (!FIDODebug.equal(this.authenticatorVersion, compare.getAuthenticatorVersion())) {
			return false;
		}
		if (!FIDODebug.equal(this.authnrNonce, compare.getAuthnrNonce())) {
			return false;
		}
		if (!FIDODebug.equal(this.finalChallenge, compare.getFinalChallenge())) {
			return false;
		}

		if (!FIDODebug.equal(this.keyId, compare.getKeyId())) {
			return false;
		}
		if (!FIDODebug.equal(this.signature, compare.getSignature())) {
			return false;
		}

		if (!FIDODebug.equal(this.signatureAlgAndEncoding, compare.getSignatureAlgAndEncoding())) {
			return false;
		}

		if (!FIDODebug.equal(this.signCounter, compare.getSignCounter())) {
			return false;
		}


		if (!FIDODebug.equal(this.trContentHash, compare.getTrContentHash())) {
			return false;
		}


		return true;

	}


	public byte[] getAAID() {
		return AAID;
	}

	public byte getAuthenticationMode() {
		return authenticationMode;
	}

	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public byte[] getAuthnrNonce() {
		return authnrNonce;
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}


	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getSignature() {
		return signature;
	}

	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	public Integer getSignCounter() {
		return signCounter;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public byte[] getTrContentHash() {
		return trContentHash;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}


	public void setAuthnrNonce(byte[] authnrNonce) {
		this.authnrNonce = authnrNonce;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}


	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}


	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}

	void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}

	public void setTrContentHash(byte[] trContentHash) {
		this.trContentHash = trContentHash;
	}


	@Override
	public String toString() {
		return "AuthAssertion " +
				"[AAID=" + Arrays.toString(AAID) +
				", authenticatorVersion=" + authenticatorVersion +
				", authenticationMode=" + authenticationMode +
				", signatureAlgAndEncoding=" + signatureAlgAndEncoding +
				", authnrNonce=" + Arrays.toString(authnrNonce) +
				", finalChallenge=" + Arrays.toString(finalChallenge) +
				", trContentHash=" + Arrays.toString(trContentHash) +
				", keyId=" + Arrays.toString(keyId) +
				", signCounter=" + signCounter +
				", signature=" + Arrays.toString(signature) +
				", signedData=" + Arrays.toString(signedData) +
				"]";
	}
}
