/*
 * Data holder for one authenticator's descriptive fields, filled through setters. Only the AAID
 * has a getter; the other fields reach output when Gson serializes an enclosing DiscoveryData.
 * Gson reads the private fields directly by name, so renaming a field changes its JSON key.
 */
package etri.fido.uaf.application;

import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.protocol.Version;

/**
 * UAF Authenticator dictionary: one available authenticator in the DiscoveryData.
 */
public class Authenticator {
	private String title;
	private String aaid;
	private String description;
	private Version[] supportedUAFVersions;
	private String assertionScheme;
	/**
	 * By Gson's default, null arrays and strings are left out of the JSON. Unset primitive fields
	 * such as this one, keyProtection or userVerification are still written, as 0.
	 */
	private short authenticationAlgorithm;
	private Short[] attestationTypes;
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	private int attachmentHint;
	/**
	 * The JSON key follows the field name, "isSecondFactorOnly", and not the setter name; an unset
	 * value is written as false.
	 */
	private boolean isSecondFactorOnly;
	private short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String icon;
	private String[] supportedExtensionIDs;

	public String getAaid() {
		return aaid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public void setIsSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}

	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
}
