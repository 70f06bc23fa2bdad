/*
 * Holds one authenticatortbl row in memory, with one field per column that AuthenticatorDAO reads.
 * Every member is a plain getter or setter, and arrays are stored and returned by reference rather
 * than copied, so callers share them.
 */
package etri.fido.auth.common.auth.db;

import java.util.Arrays;

public class Authenticator {
	private byte [] AAID;
	/**
	 * Kept in a one-byte BLOB column and read back as that blob's first byte.
	 */
	private byte authenticatorIndex;
	/**
	 * Its attestprivkey column allows NULL, while the wrapkey column does not.
	 */
	private byte [] attestPrivKey;
	private byte [] wrapKey;
	private int regCounter;
	/**
	 * Versions, types, protections and algorithms are SHORT columns, read with Cursor.getShort
	 * into these short fields.
	 */
	private short authenticatorVersion;
	private short authenticatorType;
	/**
	 * Like authenticatorIndex, it is kept as a BLOB(1) and read back as its single byte.
	 */
	private byte maxKeyHandles;
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	private short TCDisplay;
	private short authenticationAlg;
	/**
	 * Its column is publickeyalg, and its accessors are named getPublicKeyAlgandEncoding and
	 * setPublicKeyAlgandEncoding.
	 */
	private short publicKeyAlgAndEncoding;
	private byte[] contentType;
	/**
	 * The table stores both flags as INTEGER NOT NULL DEFAULT 0, and AuthenticatorDAO returns them
	 * as the raw int rather than a boolean.
	 */
	private boolean attestationFull;
	private boolean attestationSurrogate;

	/**
	 * Leaves arrays null, numbers zero and both flags false until the setters fill them.
	 */
	public Authenticator(){
		
	}

	public byte[] getAAID() {
		return AAID;
	}

	public byte[] getAttestPrivKey() {
		return attestPrivKey;
	}

	public short getAuthenticationAlg() {
		return authenticationAlg;
	}

	/**
	 * Returns the single byte that AuthenticatorDAO.getAuthenticatorIndex takes from element 0 of
	 * the stored blob.
	 */
	public byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public short getAuthenticatorType() {
		return authenticatorType;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public byte[] getContentType() {
		return contentType;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public byte getMaxKeyHandles() {
		return maxKeyHandles;
	}

	public short getPublicKeyAlgandEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public int getRegCounter() {
		return regCounter;
	}

	public short getTCDisplay() {
		return TCDisplay;
	}

	public int getUserVerification() {
		return userVerification;
	}

	public byte[] getWrapKey() {
		return wrapKey;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setAttestPrivKey(byte[] attestPrivKey) {
		this.attestPrivKey = attestPrivKey;
	}

	public void setAuthenticationAlg(short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}

	public void setAuthenticatorIndex(byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setAuthenticatorType(short authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setContentType(byte[] contentType) {
		this.contentType = contentType;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setMaxKeyHandles(byte maxKeyHandles) {
		this.maxKeyHandles = maxKeyHandles;
	}

	public void setPublicKeyAlgandEncoding(short publicKeyAlgandEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgandEncoding;
	}

	/**
	 * Accepts any int, including negatives, because no range is checked here.
	 */
	public void setRegCounter(int regCounter) {
		this.regCounter = regCounter;
	}

	public void setTCDisplay(short tCDisplay) {
		TCDisplay = tCDisplay;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}

	public void setWrapKey(byte[] wrapKey) {
		this.wrapKey = wrapKey;
	}

	public boolean isAttestationFull() {
		return attestationFull;
	}

	public void setAttestationFull(boolean attestationFull) {
		this.attestationFull = attestationFull;
	}

	public boolean isAttestationSurrogate() {
		return attestationSurrogate;
	}

	public void setAttestationSurrogate(boolean attestationSurrogate) {
		this.attestationSurrogate = attestationSurrogate;
	}

	/**
	 * Prints every field and writes each array element by element through Arrays.toString,
	 * including attestPrivKey and wrapKey, or "null" for an unset array.
	 */
	@Override
	public String toString() {
		return "Authenticator [AAID=" + Arrays.toString(AAID)
				+ ", authenticatorIndex=" + authenticatorIndex
				+ ", attestPrivKey=" + Arrays.toString(attestPrivKey)
				+ ", wrapKey=" + Arrays.toString(wrapKey) + ", regCounter="
				+ regCounter + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticatorType=" + authenticatorType
				+ ", maxKeyHandles=" + maxKeyHandles + ", userVerification="
				+ userVerification + ", keyProtection=" + keyProtection
				+ ", matcherProtection=" + matcherProtection + ", TCDisplay="
				+ TCDisplay + ", authenticationAlg=" + authenticationAlg
				+ ", publicKeyAlgAndEncoding=" + publicKeyAlgAndEncoding
				+ ", contentType=" + Arrays.toString(contentType)
				+ ", attestationFull=" + attestationFull
				+ ", attestationSurrogate=" + attestationSurrogate + "]";
	}


	
	
}
