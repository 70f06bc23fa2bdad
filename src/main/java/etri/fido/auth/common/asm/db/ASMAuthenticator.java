/*
 * Plain holder for one authenticator's description: identity and index, version and scheme
 * strings, algorithm and protection codes, flags, transaction confirmation display settings, and
 * title, description and icon text. Its fields line up with ASMAuthenticatorDAO's columns, except
 * that the authenticatortype column has no field here and attachmentHint is an int while the DAO
 * reader returns a short. The class has no JSON methods, so data moves in and out field by field
 * through the getters and setters.
 */
package etri.fido.auth.common.asm.db;

public class ASMAuthenticator {
	
	/**
	 * Capitalised name, so setAAID assigns it without this and its parameter aAID must keep a
	 * different spelling; renaming the parameter to AAID would make the assignment write the
	 * parameter to itself.
	 */
	private String AAID;
	/**
	 * Zero until set, since Java defaults primitive fields; the same holds for every short, int
	 * and boolean field here, which read 0 or false on a fresh instance.
	 */
	private short authenticatorIndex;
	private String asmVersions;
	/**
	 * The boolean fields start with is but their accessors drop it: isUserEnrolled() and
	 * setUserEnrolled, isSecondFactorOnly() and setSecondFactorOnly, isRoamingAuthenticator() and
	 * setRoamingAuthenticator.
	 */
	private boolean isUserEnrolled;
	private boolean hasSettings;
	private String assertionscheme;
	private short authenticationAlg;
	private String attestationTypes;
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	/**
	 * Held as int, wider than the short the DAO reads for this column, so the DAO value fits
	 * without loss.
	 */
	private int attachmentHint;
	private boolean isSecondFactorOnly;    
	private boolean isRoamingAuthenticator;
	private String supportedExtensionIds;
	/**
	 * Same case trick as AAID: setTCDisplay's parameter tCDisplay differs only in its first
	 * letter, which keeps the unqualified assignment aimed at this field.
	 */
	private short TCDisplay;
	private String tCContentType;
	private String tCPNGs;
	private String title;
	private String description;
	private String icon;
	public String getAAID() {
		return AAID;
	}
	public String getAsmVersions() {
		return asmVersions;
	}
	public String getAssertionscheme() {
		return assertionscheme;
	}
	public int getAttachmentHint() {
		return attachmentHint;
	}
	public String getAttestationTypes() {
		return attestationTypes;
	}
	public short getAuthenticationAlg() {
		return authenticationAlg;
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
	public String getSupportedExtensionIds() {
		return supportedExtensionIds;
	}
	public String getTCContentType() {
		return tCContentType;
	}
	public short getTCDisplay() {
		return TCDisplay;
	}
	public String getTCPNGs() {
		return tCPNGs;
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
	public void setAAID(String aAID) {
		AAID = aAID;
	}
	public void setAsmVersions(String asmVersions) {
		this.asmVersions = asmVersions;
	}
	public void setAssertionscheme(String assertionscheme) {
		this.assertionscheme = assertionscheme;
	}
	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public void setAttestationTypes(String attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public void setAuthenticationAlg(short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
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
	/**
	 * The parameter shadows the field of the same name, so this. is what routes the value into the
	 * field.
	 */
	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}
	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	
	public void setSupportedExtensionIds(String supportedExtensionIds) {
		this.supportedExtensionIds = supportedExtensionIds;
	}
	public void setTCContentType(String tCContentType) {
		this.tCContentType = tCContentType;
	}
	public void setTCDisplay(short tCDisplay) {
		TCDisplay = tCDisplay;
	}	
	
	public void setTCPNGs(String tCPNGs) {
		this.tCPNGs = tCPNGs;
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
	 * Appends all 21 fields in declaration order; a fresh instance prints as Authenticator
	 * [AAID=null, authenticatorIndex=0, asmVersions=null, isUserEnrolled=false, ... icon=null],
	 * since StringBuilder writes null references as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Authenticator [AAID=");
		builder.append(AAID);
		builder.append(", ");
		
		builder.append("authenticatorIndex=");
		builder.append(authenticatorIndex);
		builder.append(", ");

		builder.append("asmVersions=");
		builder.append(asmVersions);
		builder.append(", ");

		builder.append("isUserEnrolled=");
		builder.append(isUserEnrolled);
		builder.append(", ");

		builder.append("hasSettings=");
		builder.append(hasSettings);
		builder.append(", ");

		
		builder.append("assertionscheme=");
		builder.append(assertionscheme);
		builder.append(", ");
		
		builder.append("authenticationAlg=");
		builder.append(authenticationAlg);
		builder.append(", ");
		
		builder.append("authenticatorTypes=");
		builder.append(attestationTypes);
		builder.append(", ");
		
		builder.append("userVerification=");
		builder.append(userVerification);
		builder.append(", ");
		
		builder.append("keyProtection=");
		builder.append(keyProtection);
		builder.append(", ");
		
		builder.append("matcherProtection=");
		builder.append(matcherProtection);
		builder.append(", ");
		
		builder.append("attachmenthint=");
		builder.append(attachmentHint);
		builder.append(", ");
		
		builder.append("isSecondFactorOnly=");
		builder.append(isSecondFactorOnly);
		builder.append(", ");
		
		builder.append("isRoamingAuthenticator=");
		builder.append(isRoamingAuthenticator);
		builder.append(", ");
		
		builder.append("supportedExtensionIds=");
		builder.append(supportedExtensionIds);
		builder.append(", ");
		
		builder.append("TCDisplay=");
		builder.append(TCDisplay);
		builder.append(", ");
		
		builder.append("contentType=");
		builder.append(tCContentType);
		builder.append(", ");
		
		builder.append("tcPNGs=");
		builder.append(tCPNGs);
		builder.append(", ");
		
		builder.append("title=");
		builder.append(title);
		builder.append(", ");
		
		builder.append("description=");
		builder.append(description);
		builder.append(", ");
		
		builder.append("icon=");
		builder.append(icon);
		builder.append("]");
		
		return builder.toString();
	}	

}
