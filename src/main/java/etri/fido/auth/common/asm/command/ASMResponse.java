/*
 * Base ASM response message holding a status code and optional extensions, converted to and from
 * JSON by Gson through its fields.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

/*
 * ASM 결과 메시지
 */
public class ASMResponse {
	/**
	 * Malformed JSON surfaces as a plain Exception with a fixed message, while other Gson failures
	 * pass through unchanged.
	 */
	public static ASMResponse fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ASMResponse data = null;
		try {
			data = gson.fromJson(JSONString, ASMResponse.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	/**
	 * This is a primitive, so a JSON response with no statusCode field parses as 0, and the code
	 * is always written out.
	 */
	private short statusCode;
	private Extension[] exts;

	public ASMResponse() {
		
	}
	
	public short getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(short statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
	public String toString() {
		return "ASMResponse [statusCode=" 
				+ statusCode + ", exts=" 
				+ Arrays.toString(exts) + "]";
	}
	
	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
	
	// 출력 가독성 향상을 위해서 JSON encode 해서 문자열로 리턴
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}

	public Extension[] getExts() {
		return exts;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}
}
