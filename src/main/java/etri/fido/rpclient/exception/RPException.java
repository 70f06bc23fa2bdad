/*
 * Checked exception whose message is always shown with a fixed prefix, bundled with a set of short
 * error codes and a lookup that maps each code to its constant's name. The codes are not stored in
 * the exception; callers pass them to getErrorMessage separately.
 */
package etri.fido.rpclient.exception;

public class RPException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public static final short NO_ERROR = (short)0x00;
	public static final short WAIT_USER_ACTION = (short)0x01;
	public static final short INSECURE_TRANSPORT = (short)0x02;
	public static final short USER_CANCELLED = (short)0x03;
	public static final short UNSUPPORTED_VERSION = (short)0x04;
	public static final short NO_SUITABLE_AUTHENTICATOR = (short)0x05;
	
	// Protocol Error
	public static final short PROTOCOL_ERROR = (short)0x06;
	public static final short UNTRUSTED_FACET_ID = (short)0x07;
	
	public static final short UNKNOWN = (short)0xFF;
	
	final String prefix = "[ETRI]";
	
	public RPException(String msg)
	{
		super(msg);
	}
	
	@Override
	public String getMessage()
	{
		// The prefix is prepended on every read, not at construction; a null message yields
		// "[ETRI]null" because StringBuilder appends null as that text.
		return new StringBuilder(prefix).append(super.getMessage()).toString();
	}
	
	public static String getErrorMessage(short errorCode) {
		// Returned for any code without a case, such as 0x08.
		String errstr = "Not Defined Error";
		
		switch(errorCode)
		{
		case NO_ERROR:
			errstr = "NO_ERROR";
			break;
		case WAIT_USER_ACTION:
			errstr = "WAIT_USER_ACTION";
			break;
		case INSECURE_TRANSPORT:
			errstr = "INSECURE_TRANSPORT";
			break;
		case USER_CANCELLED:
			errstr = "USER_CANCELLED";
			break;
		case UNSUPPORTED_VERSION:
			errstr = "UNSUPPORTED_VERSION";
			break;
		case NO_SUITABLE_AUTHENTICATOR:
			errstr = "NO_SUITABLE_AUTHENTICATOR";
			break;
			
		// Protocol Error
		case PROTOCOL_ERROR:
			errstr = "PROTOCOL_ERROR";
			break;
		case UNTRUSTED_FACET_ID:
			errstr = "UNTRUSTED_FACET_ID";
			break;
			
		case UNKNOWN:
			errstr = "UNKNOWN";
			break;
		default:
			break;
		}
		
		return errstr;
	}
}
