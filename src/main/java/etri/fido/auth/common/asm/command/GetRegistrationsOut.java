/*
 * Holds the array of app registrations returned by get-registrations and converts it to and from
 * JSON with Gson, with the field name appRegs serving as the key.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class GetRegistrationsOut {
	/**
	 * Left null when the key is absent, so callers that iterate it must check for null; an empty
	 * JSON array gives a zero-length array instead.
	 */
	private AppRegistration[] appRegs;
	
	public static GetRegistrationsOut fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetRegistrationsOut getRegistrationsOut = null;
		try {
			getRegistrationsOut = gson.fromJson(json, GetRegistrationsOut.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return getRegistrationsOut;
	}

	public AppRegistration[] getAppRegs() {
		return appRegs;
	}

	public void setAppRegs(AppRegistration[] appRegs) {
		this.appRegs = appRegs;
	}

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
		// Arrays.toString prints null for a null array rather than failing.
		return "GetRegistrationsOut [appRegs=" + Arrays.toString(appRegs) + "]";
	}
	
}
