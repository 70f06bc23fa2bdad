/*
 * Read-only holder that Gson fills from one criteria object of a server policy; getters return the
 * stored values and arrays as they are, with no defaults or copies.
 */
package etri.fido.uaf.protocol;

import etri.fido.auth.common.asm.command.Extension;

/**
 * UAF MatchCriteria. Every member is optional, so the boxed values stay null when the server
 * leaves them out, and a null member places no condition.
 */
public class MatchCriteria {
	private String[] aaid;
	private String[] vendorID;
	private String[] keyIDs;
	/**
	 * Integer rather than int so a missing userVerification stays distinguishable from 0, unlike
	 * AuthenticatorInfo's primitive int counterpart.
	 */
	private Integer userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Integer attachmentHint;
	private Short tcDisplay;
	private Short[] authenticationAlgorithms;
	private String[] assertionSchemes;
	private Short[] attestationTypes;
	private Extension[] exts;

	/**
	 * Policy.getAAIDs reads this array from each criteria object and skips the object when it is
	 * null.
	 */
	public String[] getAaid() {
		return aaid;
	}

	public String[] getVendorID() {
		return vendorID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public Integer getUserVerification() {
		return userVerification;
	}

	public Short getKeyProtection() {
		return keyProtection;
	}

	public Short getMatcherProtection() {
		return matcherProtection;
	}

	public Integer getAttachmentHint() {
		return attachmentHint;
	}

	public Short getTcDisplay() {
		return tcDisplay;
	}

	public Short[] getAuthenticationAlgorithms() {
		return authenticationAlgorithms;
	}

	public String[] getAssertionSchemes() {
		return assertionSchemes;
	}

	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	public Extension[] getExts() {
		return exts;
	}
}
