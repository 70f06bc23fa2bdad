/*
 * Pairs an app ID with its key IDs as a Gson-mapped value object that can be built directly or
 * parsed from JSON.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AppRegistration {
	public static AppRegistration fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AppRegistration data = null;
		try {
			data = gson.fromJson(JSONString, AppRegistration.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	private String appID;
	/**
	 * The array is stored and returned by reference, so changes a caller makes after setKeyIDs, or
	 * through the result of getKeyIDs, are seen by this object.
	 */
	private String[] keyIDs;
	
	public AppRegistration() {
		
	}
	
	public AppRegistration(String appID, String[] keyIDs) {
		this.appID = appID;
		this.keyIDs = keyIDs;
	}
	
	public String getAppID() {
		return appID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the key ID contents, and prints null when keyIDs was never set.
		return "AppRegistration [appID=" 
				+ appID + ", keyIDs=" 
				+ Arrays.toString(keyIDs) + "]";
	}
	
	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
	
	// 출력 가독성 향상을 위해서 JSON encode 해서 문자열로 리턴
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
}
