/*
 * Authenticate request that extends the base ASM request with an AuthenticateIn argument object.
 * Gson serializes it together with the inherited fields.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateRequest extends ASMRequest {
	/*
	 * 문자열로부터 요청 메시지를 생성함
	 */
	public static AuthenticateRequest fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateRequest data = null;
		try {
			data = gson.fromJson(JSONString, AuthenticateRequest.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	private AuthenticateIn args;
	
	// request type 초기화
	public AuthenticateRequest() {
		// Gson also runs this no-arg constructor when parsing, so requestType starts as the
		// authenticate value and is replaced only if the JSON carries its own.
		super.setRequestType(Request.Authenticate);
	}
	
	public AuthenticateIn getArgs() {
		return args;
	}
	public void setArgs(AuthenticateIn args) {
		this.args = args;
	}

	@Override
	public String toString() {
		return "AuthenticateRequest [" + super.toString()
				+ ", args=" + args + "]";
	}

	// JSON encode 해서 문자열로 리턴
	@Override
	public String toJSON() {
		// Gson serializes by runtime class, superclass fields included, so the output holds
		// requestType, asmVersion and the other base fields alongside args.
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
