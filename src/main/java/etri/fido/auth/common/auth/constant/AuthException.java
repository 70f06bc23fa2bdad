package etri.fido.auth.common.auth.constant;

/**
 * 인증장치 처리 중 발생한 오류. 상태 코드는 응답 TLV로 전달되므로 메시지만 가진다.
 */
public class AuthException extends Exception {

	/**
	 * A fixed value keeps serialized instances compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public AuthException() {
		super();
	}

	public AuthException(String msg) {
		super(msg);
	}
}
