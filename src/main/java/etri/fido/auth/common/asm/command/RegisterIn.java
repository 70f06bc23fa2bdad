/*
 * Carries the arguments of a registration (app ID, username, attestation type and final challenge)
 * and converts them to and from JSON with Gson, each field name serving as the key.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterIn {
	private String appID;
	private String username;
	/**
	 * Kept as a boxed Short, and the getter returns Short too, so an absent attestation type
	 * reaches callers as null instead of throwing on unboxing.
	 */
	private Short attestationType;
	private String finalChallenge;

	/**
	 * Null or empty input returns null. Malformed JSON becomes a plain Exception with a fixed
	 * message, and keys without a matching field are ignored.
	 */
	public static RegisterIn fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		RegisterIn registerIn = null;
		try {
			registerIn = gson.fromJson(json, RegisterIn.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return registerIn;
	}

	public String getAppID() {
		return appID;
	}

	public Short getAttestationType() {
		return attestationType;
	}

	public String getFinalChallenge() {
		return finalChallenge;
	}

	public String getUsername() {
		return username;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setAttestationType(Short attestationType) {
		this.attestationType = attestationType;
	}

	public void setFinalChallenge(String finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * Under Gson defaults, fields still null are omitted, so an unset attestationType does not
	 * appear in the output.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(this);
		return json;
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this);
		return json;		
	}
	
	@Override
	public String toString() {
		// Prints every field as plain text, username and finalChallenge included.
		return "RegisterIn [appID=" + appID + ", username=" + username + ", attestationType=" + attestationType
				+ ", finalChallenge=" + finalChallenge + "]";
	}

}
