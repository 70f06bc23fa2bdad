/*
 * Carries the assertion and assertion scheme strings of a registration result and moves them
 * between objects and JSON text with Gson, whose reflection uses the field names assertion and
 * assertionScheme as the JSON keys.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterOut {
	private String assertion;
	private String assertionScheme;
	
	public RegisterOut() {}
	
	/**
	 * A malformed string becomes a plain Exception with a fixed message and without the Gson
	 * cause; other Gson failures propagate unchanged, and Gson returns null for null or empty
	 * input.
	 */
	public static RegisterOut fromJSON(String jsonStr) throws Exception {
		Gson gson = new GsonBuilder().create(); 
		RegisterOut obj = null;
		try {
			obj = gson.fromJson(jsonStr, RegisterOut.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return obj;

	}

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

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String result = gson.toJson(this);
		return result;
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String result = gson.toJson(this);
		return result;
	}

	@Override
	public String toString() {
		return "RegisterOut [assertion=" + assertion + ", assertionScheme="
				+ assertionScheme + "]";
	}
	
	
}
