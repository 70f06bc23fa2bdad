/*
 * Builds the get-registrations request, which has no arguments beyond the inherited ASMRequest
 * fields; the constructor sets its request type.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GetRegistrationsRequest extends ASMRequest {
	
	public static GetRegistrationsRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetRegistrationsRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, GetRegistrationsRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}

	/**
	 * Gson also runs this during fromJSON, so parsed objects start with GetRegistrations as their
	 * type before any JSON values are applied.
	 */
	public GetRegistrationsRequest() {
		setRequestType(Request.GetRegistrations);
	}

	@Override
	public String toJSON() {
		// Serializes by runtime class, so the superclass fields are included.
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
		return "GetRegistrationsRequest [" + super.toString() + "]";
	}
}
