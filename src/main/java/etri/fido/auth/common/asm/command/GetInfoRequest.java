package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * This request carries no args, so its JSON holds only what ASMRequest serializes, with
 * requestType set to "GetInfo".
 */
public class GetInfoRequest extends ASMRequest {
	
	/**
	 * Kept separate from fromJSON so the static fromJSON can be declared with the ASMRequest
	 * return type.
	 */
	public static GetInfoRequest fromJSON_2(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		GetInfoRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, GetInfoRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}
	
	public GetInfoRequest() {		
		setRequestType("GetInfo");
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
		return "GetInfoRequest [" + super.toString() +"]";
	}

	/**
	 * Hands back the GetInfoRequest from fromJSON_2, typed as ASMRequest.
	 */
	public static ASMRequest fromJSON(String json) throws Exception {
		return fromJSON_2(json);
	}
}
