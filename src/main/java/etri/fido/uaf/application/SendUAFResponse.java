package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * FIDO 클라이언트의 UAF 응답을 RP 서버로 보낸다. {"uafResponse":"<uafProtocolMessage>"}
 */
public class SendUAFResponse {

	/**
	 * Stored as text, so Gson escapes it into a quoted string instead of nesting it.
	 */
	private String uafResponse;

	public SendUAFResponse() {
	}

	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
}
