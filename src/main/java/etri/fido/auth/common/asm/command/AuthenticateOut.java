/*
 * Holds the result of an authenticate operation: an assertion string and the name of its assertion
 * scheme, converted to and from JSON by Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateOut {
	public static AuthenticateOut fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateOut data = null;
		try {
			// Gson returns null for null input rather than throwing, so callers need to handle a
			// null result as well as the exception.
			data = gson.fromJson(JSONString, AuthenticateOut.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	private String assertion;
	private String assertionScheme;
	
	public String getAssertion() {
		return assertion;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	
	@Override
	public String toString() {
		return "AuthenticateOut [assertion=" 
				+ assertion + ", assertionScheme=" 
				+ assertionScheme + "]";
	}
	
	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		// Fields left null are omitted from the output under Gson's default settings, so an unset
		// assertionScheme produces no key at all.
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
