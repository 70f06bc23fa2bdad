package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * RP 서버에 UAF 요청 메시지를 요청한다. {"op":"Reg|Auth|Dereg","context":"<UAFContext JSON>"}
 */
public class GetUAFRequest {

	private String op;
	/**
	 * Holds UAFContext JSON as text, so it is encoded as a quoted string, not a nested object.
	 */
	private String context;

	public GetUAFRequest() {
	}

	public void setOp(String op) {
		this.op = op;
	}

	public void setContext(String context) {
		this.context = context;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
}
