/*
 * Base ASM request message that Gson maps to and from JSON through its fields: request type, ASM
 * version, authenticator index and extensions. AuthenticateRequest extends this shape with its own
 * arguments.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

/*
 * ASM 입력 메시지
 */
public class ASMRequest {
	/**
	 * Only JsonSyntaxException is rewrapped as a plain Exception. Gson calls the no-arg
	 * constructor, so JSON text without asmVersion still yields version 1.0.
	 */
	public static ASMRequest fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ASMRequest data = null;
		try {
			data = gson.fromJson(JSONString, ASMRequest.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	private String requestType;
	private Version asmVersion = new Version();
	
	/**
	 * The field is boxed, so an absent index stays null and, under default Gson settings, is left
	 * out of the output rather than written as 0.
	 */
	private Short  authenticatorIndex;
	private Extension[] exts;
	
	public ASMRequest() {
		asmVersion.setMajor((short)1);
		asmVersion.setMinor((short)0);
	}
	
	public Version getAsmVersion() {
		return asmVersion;
	}

	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	@Override
	public String toString() {
		return "ASMRequest [requestType=" 
				+ requestType + ", asmVersion=" 
				+ asmVersion + ", authenticatorIndex=" 
				+ authenticatorIndex + ", exts=" 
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
