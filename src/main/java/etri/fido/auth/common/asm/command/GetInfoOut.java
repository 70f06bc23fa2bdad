/*
 * Wraps the array of authenticator descriptions returned by the get-info command and maps it to
 * and from JSON with Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class GetInfoOut {
	/**
	 * The capitalized field name is used as the JSON key exactly as written, so the payload key is
	 * Authenticators and renaming the field changes the format.
	 */
	private AuthenticatorInfo[] Authenticators;
	
	public static GetInfoOut fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetInfoOut getInfoOut = null;
		try {
			getInfoOut = gson.fromJson(json, GetInfoOut.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return getInfoOut;
	}

	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}

	public void setAuthenticators(AuthenticatorInfo[] authenticators) {
		// No this qualifier is needed, because the capital-A field and the lowercase parameter
		// have different names.
		Authenticators = authenticators;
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
		return "GetInfoOut [authenticators=" + Arrays.toString(Authenticators) + "]";
	}

}
