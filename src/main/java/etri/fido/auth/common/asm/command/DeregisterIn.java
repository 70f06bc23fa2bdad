/*
 * Carries the two string arguments of a deregistration, app ID and key ID, and converts them to
 * and from JSON with Gson, using the field names as keys.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class DeregisterIn {
	private String appID;
	private String keyID;
	
	/**
	 * A null or empty string yields null. Malformed JSON becomes a plain Exception with a fixed
	 * message, and absent keys leave fields null.
	 */
	public static DeregisterIn fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		DeregisterIn deregisterIn = null;
		try {
			deregisterIn = gson.fromJson(json, DeregisterIn.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return deregisterIn;
	}

	public String getAppID() {
		return appID;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	
	/**
	 * Under Gson defaults, a null appID or keyID is omitted from the output rather than written as
	 * null.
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
		return "DeregisterIn [appID=" + appID + ", keyID=" + keyID + "]";
	}
}
