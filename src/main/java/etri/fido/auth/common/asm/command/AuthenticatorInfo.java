/*
 * Holds one authenticator's description as a mutable bean that moves to and from JSON through
 * Gson, with each field name used as its JSON key. fromJSON builds an instance by reflection,
 * setters fill one in code, and toJSON or toJSONPrettyFormat write it back out, while toString
 * gives a one-line dump. Fields are boxed so an absent JSON key stays null, but most scalar
 * getters return primitives and so unbox on return.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.Arrays;

public class AuthenticatorInfo {
	/**
	 * Wrapper types let Gson leave a key missing from the JSON as null instead of zero or false;
	 * under default Gson settings null fields are also left out of toJSON output.
	 */
	private Short				authenticatorIndex;
	/**
	 * Array getters and setters hand over the same array reference, so a caller that changes an
	 * element changes this object.
	 */
	private Version[]			asmVersions;
	private Boolean				isUserEnrolled;
	private Boolean				hasSettings;
	private String				aaid;
	private String				assertionScheme;
	private Short 				authenticationAlgorithm;
	private Short[] 			attestationTypes;
	private Integer 			userVerification;
	private Short 				keyProtection;
	private Short				matcherProtection;
	private Integer 			attachmentHint;
	private Boolean 			isSecondFactorOnly;
	private Boolean 			isRoamingAuthenticator;
	private String[] 			supportedExtensionIDs;
	private Short 				tcDisplay;
	private String 				tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String title;
	private String description;
	private String icon;
	
	/**
	 * Per Gson, a null or empty string yields null rather than an object. A malformed string
	 * raises JsonSyntaxException, which is replaced by a plain Exception with a fixed message, so
	 * callers only see Exception. Keys with no matching field are ignored, and missing keys leave
	 * fields null.
	 */
	public static AuthenticatorInfo fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticatorInfo authenticatorInfo = null;
		try {
			authenticatorInfo = gson.fromJson(json, AuthenticatorInfo.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return authenticatorInfo;
	}
	
	public String getAAID() {
		return aaid;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	/**
	 * Unboxes the stored Integer, so it throws NullPointerException when the value was never set
	 * and was absent from parsed JSON. The same holds for every getter here that returns a
	 * primitive int, short or boolean.
	 */
	public int getAttachmentHint() {
		return attachmentHint;
	}

	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public String getTitle() {
		return title;
	}

	public int getUserVerification() {
		return userVerification;
	}

	public boolean isHasSettings() {
		return hasSettings;
	}

	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	public void setASMVersions(Version[] asmVersions) {
		this.asmVersions = asmVersions;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	/**
	 * Autoboxes the int, so once any primitive setter has been called, its matching getter can no
	 * longer hit a null on unboxing.
	 */
	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	public void setAuthenticatorIndex(short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}

	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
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

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}

	/**
	 * Builds a fresh Gson on each call; the field names become the keys, so renaming a field
	 * changes the JSON format.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(this);
		return json;
	}
	
	/**
	 * Same content as toJSON, laid out with line breaks and indentation.
	 */
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this);
		return json;
	}

	@Override
	public String toString() {
		// Arrays go through Arrays.toString so their elements print instead of the array identity,
		// and a null array prints as null.
		return "AuthenticatorInfo [authenticatorIndex=" + authenticatorIndex + ", asmVersions="
				+ Arrays.toString(asmVersions) + ", isUserEnrolled=" + isUserEnrolled + ", hasSettings="
				+ hasSettings + ", aaid=" + aaid + ", assertionScheme=" + assertionScheme
				+ ", authenticationAlgorithm=" + authenticationAlgorithm + ", attestationTypes="
				+ Arrays.toString(attestationTypes) + ", userVerification=" + userVerification + ", keyProtection="
				+ keyProtection + ", matcherProtection=" + matcherProtection + ", attachmentHint=" + attachmentHint
				+ ", isSecondFactorOnly=" + isSecondFactorOnly + ", isRoamingAuthenticator=" + isRoamingAuthenticator
				+ ", supportedExtensionIDs=" + Arrays.toString(supportedExtensionIDs) + ", tcDisplay=" + tcDisplay
				+ ", tcDisplayContentType=" + tcDisplayContentType + ", tcDisplayPNGCharacteristics="
				+ Arrays.toString(tcDisplayPNGCharacteristics) + ", title=" + title + ", description=" + description
				+ ", icon=" + icon + "]";
	}

}
