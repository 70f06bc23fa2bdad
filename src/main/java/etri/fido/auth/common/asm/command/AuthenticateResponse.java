/*
 * Authenticate response that adds an AuthenticateOut payload to the base status code and
 * extensions, parsed and written as JSON by Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateResponse extends ASMResponse {
	
	/*
	 * 문자열로부터 응답 메시지를 생성함
	 */
	public static AuthenticateResponse fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateResponse data = null;
		try {
			// Parsing through this subclass fills both the inherited statusCode and responseData,
			// while parsing through the base class has no field to hold responseData.
			data = gson.fromJson(JSONString, AuthenticateResponse.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	/**
	 * This stays null when the JSON has no responseData key, and a null value is then left out of
	 * the toJSON output.
	 */
	private AuthenticateOut responseData;
	
	public AuthenticateOut getResponseData() {
		return responseData;
	}
	public void setResponseData(AuthenticateOut responseData) {
		this.responseData = responseData;
	}
	
	@Override
	public String toString() {
		return "AuthenticateResponse [" + super.toString()
				+ ", responseData=" + responseData + "]";
	}

	// JSON encode 해서 문자열로 리턴
	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
	
	// 출력 가독성 향상을 위해서 JSON encode 해서 문자열로 리턴
	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
}
