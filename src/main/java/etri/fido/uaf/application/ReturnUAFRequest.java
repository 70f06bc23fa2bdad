package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * GetUAFRequest 에 대한 RP 서버 응답. {"statusCode":1200,"uafRequest":"<UAFMessage JSON>"}
 */
public class ReturnUAFRequest {

	/**
	 * 빈 문자열이면 null 을 반환한다.
	 */
	public static ReturnUAFRequest fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ReturnUAFRequest data = null;
		try {
			data = gson.fromJson(JSONString, ReturnUAFRequest.class);
			return data;
		} catch (JsonSyntaxException se) {
			// Only syntax errors become this generic Exception. The parser's detail is not passed
			// on.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	/**
	 * statusCode 가 없는 응답이면 getStatusCode() 에서 NullPointerException 이 난다.
	 */
	private Long statusCode;
	/**
	 * Itself JSON text (a UAFMessage) that needs a second parse.
	 */
	private String uafRequest;

	public long getStatusCode() {
		return statusCode;
	}

	public String getUafRequest() {
		return uafRequest;
	}
}
