package etri.fido.uaf.exception;

/**
 * UAF 메시지의 내용이 규격에 맞지 않음 (PROTOCOL_ERROR, 6).
 */
public class InvalidException extends UAFException {

	private static final long serialVersionUID = 1L;

	public InvalidException(String reason) {
		// Always code 6. The reason replaces the default "UAF error code 6" text.
		super(6, reason);
	}
}
