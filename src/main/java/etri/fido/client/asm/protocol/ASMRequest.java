package etri.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import etri.fido.uaf.protocol.Version;

/*
 * ASM 요청 메시지 {requestType, asmVersion, authenticatorIndex, args}
 * 형식은 ASM 쪽 etri.fido.auth.common.asm.command.*Request가 읽는 그대로이다.
 */
public class ASMRequest {

	/**
	 * Field names are the JSON keys the ASM reads, so renaming one changes the message.
	 */
	private String requestType;
	private Version asmVersion;
	// null이면 JSON에서 빠진다 (GetInfo)
	private Short authenticatorIndex;
	// gson이 실제 객체의 타입(RegisterIn 등)으로 직렬화한다
	private Object args;

	// argsType: args의 종류 ("RegisterIn", "AuthenticateIn", "DeregisterIn", 없으면 null). 메시지에는 쓰이지 않는다
	public ASMRequest(String argsType) {
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setAsmVersion(Version asmVersion) {
		this.asmVersion = asmVersion;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setArgs(Object args) {
		this.args = args;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		// Default Gson leaves null fields out. Any setter never called drops its key from the
		// message, not only authenticatorIndex.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
