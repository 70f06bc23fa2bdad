/*
 * Parses an authenticator metadata statement from JSON with Gson, mapping each JSON key onto the
 * field of the same name. Nested tcDisplayPNGCharacteristics entries become
 * DisplayPNGCharacteristicsDescriptor objects, together with their palettes. After parsing, the
 * values are read through getters, and only icon can be replaced.
 */
package etri.fido.auth.common.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/*
 * UAF 인증장치 메타데이타 문 (JSON 키 이름을 필드 이름으로 사용)
 */
public class MetadataStatement {
	/**
	 * 메타데이타 JSON 문자열에서 객체를 생성한다. 사용하지 않는 키는 무시된다.
	 */
	public static MetadataStatement fromJSON(String JSONString) throws Exception {
		// Gson matches by field name, so keys with no matching field are skipped and fields with
		// no key keep Java defaults, 0 for numbers and null for arrays and strings.
		Gson gson = new GsonBuilder().create();
		try {
			// An empty input string yields null rather than an exception.
			return gson.fromJson(JSONString, MetadataStatement.class);
		} catch (JsonSyntaxException se) {
			// Malformed JSON surfaces as a plain Exception with a fixed message, and the
			// JsonSyntaxException detail is dropped.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	private String aaid;
	private short authenticatorVersion;
	private short authenticationAlgorithm;
	private short publicKeyAlgAndEncoding;
	private short[] attestationTypes;
	private short keyProtection;
	private short matcherProtection;
	private int attachmentHint;
	private short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String icon;

	public String getAaid() {
		return aaid;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public short[] getAttestationTypes() {
		return attestationTypes;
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

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
