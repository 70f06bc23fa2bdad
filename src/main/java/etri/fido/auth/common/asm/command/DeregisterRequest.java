package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * The constructor fixes requestType to "Deregister". Gson builds instances through this no-arg
 * constructor, so the value stays unless the JSON carries another.
 */
public class DeregisterRequest extends ASMRequest {
	
	private DeregisterIn args;
	
	/**
	 * This has a distinct name because the static fromJSON below must return ASMRequest. Both
	 * parse the same way.
	 */
	public static DeregisterRequest fromJSON_2(String json) throws Exception {		
		Gson gson = new GsonBuilder().create();
		DeregisterRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(json, DeregisterRequest.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return asmRequest;
	}
	
	public DeregisterRequest() {
		setRequestType("Deregister");
	}

	public DeregisterIn getArgs() {
		return args;
	}

	public void setArgs(DeregisterIn args) {
		this.args = args;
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
		return "DeregisterRequest [" + super.toString() + ", args=" + args + "]";
	}

	/**
	 * Declared to return ASMRequest while still yielding a DeregisterRequest built by fromJSON_2.
	 */
	public static ASMRequest fromJSON(String json) throws Exception {
		return fromJSON_2(json);
	}
}
