/*
 * Builds the get-info request, which has no arguments of its own: only the inherited ASMRequest
 * fields are parsed and written, and the constructor fixes the request type.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GetInfoRequest extends ASMRequest {
	
	public static GetInfoRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetInfoRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, GetInfoRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}
	
	/**
	 * Gson also uses this constructor when parsing, so a parsed request starts with type GetInfo.
	 */
	public GetInfoRequest() {		
		setRequestType(Request.GetInfo);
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
		return "GetInfoRequest [" + super.toString() +"]";
	}
}
