/*
 * Decodes the RP server's reply to a sent UAF response with Gson. fromJSON turns a JSON syntax
 * error into a plain checked Exception, and the getters expose the parsed fields unchanged.
 */
package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * SendUAFResponse 에 대한 RP 서버 응답. {"statusCode":1200,"postData":…,"newUAFRequest":…}
 */
public class ServerResponse {

	/**
	 * 빈 문자열이면 null 을 반환한다.
	 */
	public static ServerResponse fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ServerResponse data = null;
		try {
			data = gson.fromJson(JSONString, ServerResponse.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	/**
	 * This is a primitive int, so a reply without statusCode reads as 0;
	 * StatusCode.getStatusMessage then gives "Unknown status code 0".
	 */
	private int statusCode;
	private String postData;
	private String newUAFRequest;

	public int getStatusCode() {
		return statusCode;
	}

	public String getPostData() {
		return postData;
	}

	public String getNewUAFRequest() {
		return newUAFRequest;
	}
}
