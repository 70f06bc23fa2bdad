/*
 * Builds the open-settings request: it carries only the inherited ASMRequest fields, has its
 * request type fixed by the constructor, and converts to and from JSON through Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class OpenSettingsRequest extends ASMRequest {
	
	public static OpenSettingsRequest fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		OpenSettingsRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, OpenSettingsRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}

	/**
	 * Gson invokes this no-arg constructor during fromJSON as well, so parsed objects start as
	 * OpenSettings requests.
	 */
	public OpenSettingsRequest() {
		setRequestType(Request.OpenSettings);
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
		return "OpenSettingsRequest [" + super.toString() + "]";
	}
}
