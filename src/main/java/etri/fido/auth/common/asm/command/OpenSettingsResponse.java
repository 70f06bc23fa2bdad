package etri.fido.auth.common.asm.command;

/*
 * ASM OpenSettings 결과 메시지: UAF 사양상 responseData가 없으므로 statusCode(와 exts)만 가진다.
 */
public class OpenSettingsResponse extends ASMResponse {

	/**
	 * Nothing to set here; statusCode and exts come from ASMResponse.
	 */
	public OpenSettingsResponse() {

	}
}
