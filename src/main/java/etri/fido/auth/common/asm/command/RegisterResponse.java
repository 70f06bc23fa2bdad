/*
 * Pairs the inherited ASMResponse fields with a RegisterOut payload and converts the response to
 * and from JSON with Gson; the payload appears under the key responseData.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterResponse extends ASMResponse {
	private RegisterOut responseData;

	/**
	 * JsonSyntaxException is replaced by a plain Exception that drops the cause; the nested
	 * responseData object is built by Gson in the same pass.
	 */
	public static RegisterResponse fromJSON(String jsonStr) throws Exception {
		Gson gson = new GsonBuilder().create(); 
		RegisterResponse obj = null;
		try {
			obj = gson.fromJson(jsonStr, RegisterResponse.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return obj;

	}



	public RegisterOut getResponseData() {
		return responseData;
	}

	public void setResponseData(RegisterOut responseData) {
		this.responseData = responseData;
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

	/**
	 * Prints the superclass's toString first, then responseData through RegisterOut.toString, or
	 * null when it is absent.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RegisterResponse [");
		builder.append(super.toString());
		builder.append(", ");
		builder.append("responseData=");
		builder.append(responseData);
		builder.append("]");
		return builder.toString();
	}
	
	
}
