/*
 * String constants naming ASM request types; RegisterRequest's constructor stores Register as its
 * request type.
 */
package etri.fido.auth.common.asm.command;

public class Request {
	public static final String GetInfo = "GetInfo";
	public static final String Register = "Register";
	public static final String Authenticate = "Authenticate";
	public static final String Deregister = "Deregister";
	public static final String GetRegistrations = "GetRegistrations";
	public static final String OpenSettings = "OpenSettings";
}
