/*
 * Models the get-registrations response: the inherited ASMResponse fields plus a
 * GetRegistrationsOut as responseData, converted through Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GetRegistrationsResponse extends ASMResponse {

	private GetRegistrationsOut responseData;
	
	/**
	 * Gson builds the nested GetRegistrationsOut and its appRegs array from the nested JSON in the
	 * same call. Null or empty input returns null, and bad syntax gives a plain Exception with a
	 * fixed message.
	 */
	public static GetRegistrationsResponse fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetRegistrationsResponse asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, GetRegistrationsResponse.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}

	public GetRegistrationsOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetRegistrationsOut responseData) {
		this.responseData = responseData;
	}

	@Override
	public String toJSON() {
		// Without serializeNulls, a null responseData is left out of the output entirely.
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
		return "GetRegistrationsResponse [" + super.toString() + ", responseData=" + responseData + "]";
	}
}
