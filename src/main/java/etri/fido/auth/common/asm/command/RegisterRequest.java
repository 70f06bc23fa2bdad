/*
 * Wraps a RegisterIn argument object in an ASM request whose type the constructor sets to
 * Request.Register, and converts the whole request to and from JSON with Gson.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterRequest extends ASMRequest {
	private RegisterIn args;

	/**
	 * Gson builds instances through this no-argument constructor, so a parsed request keeps the
	 * Register type unless the JSON supplies its own value for that field.
	 */
	public RegisterRequest() {
		super();
		this.setRequestType(Request.Register);
	}

	public static RegisterRequest fromJSON(String jsonStr) throws Exception {
		Gson gson = new GsonBuilder().create(); 
		RegisterRequest obj = null;
		try {
			obj = gson.fromJson(jsonStr, RegisterRequest.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return obj;

	}

	public RegisterIn getArgs() {
		return args;
	}

	public void setArgs(RegisterIn args) {
		this.args = args;
	}

	/**
	 * Gson serializes the inherited ASMRequest fields together with args, and a null args is left
	 * out of the output under Gson's default settings.
	 */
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

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RegisterRequest [");
		builder.append(super.toString());
		builder.append(", ");
		builder.append("args=");
		builder.append(args);
		builder.append("]");
		return builder.toString();
	}
}
