package etri.fido.uaf.protocol;

import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

/**
 * The client's view of one authenticator from the ASM's GetInfo reply. The field names are the
 * JSON keys the ASM writes (etri.fido.auth.common.asm.command.AuthenticatorInfo). Scalars are
 * primitives, so a key the ASM leaves out reads as 0/false.
 */
public class AuthenticatorInfo {
	private short				authenticatorIndex;
	/**
	 * Arrays, strings and descriptors stay null when the key is absent, unlike the primitive
	 * scalars, so check them before use.
	 */
	private Version[]			asmVersions;
	private String				aaid;
	private String				assertionScheme;
	private short				authenticationAlgorithm;
	private Short[]				attestationTypes;
	private int					userVerification;
	private short				keyProtection;
	private short				matcherProtection;
	private int					attachmentHint;
	/**
	 * Gson maps the field name to the JSON key, so renaming any field here stops that key from
	 * being read from the ASM reply.
	 */
	private boolean				isSecondFactorOnly;
	private String[]			supportedExtensionIDs;
	private short				tcDisplay;
	private String				tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String title;
	private String description;
	private String icon;

	// 클라이언트에서만 쓰는 값: 이 appID로 등록된 keyID 목록 (GetRegistrations 결과에서 채움)
	private transient String[]	keyID;

	public short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public String getAAID() {
		return aaid;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	public int getUserVerification() {
		return userVerification;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public int getAttachmentHint() {
		return attachmentHint;
	}

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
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

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * keyID is transient, so Gson neither reads it from the ASM reply nor writes it. It stays null
	 * until setKeyID is called.
	 */
	public String[] getKeyID() {
		return keyID;
	}

	public void setKeyID(String[] keyID) {
		this.keyID = keyID;
	}
}
