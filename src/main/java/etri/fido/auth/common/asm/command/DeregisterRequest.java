/*
 * Builds the deregister command: it extends ASMRequest, adds a DeregisterIn as args, and is
 * serialized with Gson together with the inherited fields.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class DeregisterRequest extends ASMRequest {
	
	private DeregisterIn args;
	
	public static DeregisterRequest fromJSON(String json) throws Exception {		
		Gson gson = new GsonBuilder().create();
		DeregisterRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, DeregisterRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}
	
	/**
	 * Gson calls this no-arg constructor when parsing, so both new and parsed objects start with
	 * request type Deregister before any JSON values are applied.
	 */
	public DeregisterRequest() {
		setRequestType(Request.Deregister);
	}

	public DeregisterIn getArgs() {
		return args;
	}

	public void setArgs(DeregisterIn args) {
		this.args = args;
	}
	
	@Override
	public String toJSON() {
		// gson.toJson(this) works from the runtime class, so the inherited ASMRequest fields are
		// written along with args.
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
		return "DeregisterRequest [" + super.toString() + ", args=" + args + "]";
	}
}
