/*
 * Models the get-info response: the inherited ASMResponse fields plus a GetInfoOut as
 * responseData, with the whole tree converted by Gson in one pass.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GetInfoResponse extends ASMResponse {
	
	private GetInfoOut responseData;
	
	/**
	 * Gson fills responseData and its AuthenticatorInfo array recursively from the matching nested
	 * JSON. Null or empty input gives null, and bad syntax gives a plain Exception.
	 */
	public static GetInfoResponse fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetInfoResponse asmResponse = null;
		try {
			asmResponse = gson.fromJson(json, GetInfoResponse.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmResponse;
	}

	public GetInfoOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetInfoOut responseData) {
		this.responseData = responseData;
	}

	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(this);
		return json;
	}
	
	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this);
		return json;		
	}

	@Override
	public String toString() {
		// Delegates the nested part to GetInfoOut.toString.
		return "GetInfoResponse [" + super.toString() + ", responseData=" + responseData + "]";
	}
}
