package etri.fido.uaf.exception;

/**
 * UAF 오류. statusCode는 UAF 1.0 client API의 ErrorCode 값
 * (0 NO_ERROR, 1 WAIT_USER_ACTION, 2 INSECURE_TRANSPORT, 3 USER_CANCELLED, 4 UNSUPPORTED_VERSION,
 * 5 NO_SUITABLE_AUTHENTICATOR, 6 PROTOCOL_ERROR, 7 UNTRUSTED_FACET_ID, 255 UNKNOWN).
 */
public class UAFException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode;

	public UAFException(int statusCode) {
		// The message holds only the number, for example "UAF error code 4". The value itself
		// comes from getStatusCode().
		super("UAF error code " + statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * Protected, so only subclasses such as InvalidException supply their own message.
	 */
	protected UAFException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
