package etri.fido.auth.auth.api;

/**
 * Names shared by the user verification intent and its result Bundle. Senders and receivers must
 * use the same strings.
 */
public class UVConst {
	//Intent 정보
	public static final String UV_Intent_Id = "fido.authenticator.intent.USER_VERIFICATION"; //UV Intent Id
	public static final String UV_Intent_Mime_Type = "application/fido.auth_uv+json"; //Intent Mime Type
	public static final String UV_Intent_Message_Name = "uv_message"; //Intent Message Name
	
	//Key 정보
	public static final String Key_UVToken = "uvtoken"; //KEY UVToken
	public static final String Key_UserCancel = "usercancel"; //KEY UserCancel
	public static final String Key_InternalError = "internalerror"; //KEY InternalError
	public static final String Key_UserVerification = "userverification";
	public static final String Key_UserConfirm = "userconfirm";
	
	/**
	 * Tells the user verification screen whether registration or authentication started it.
	 */
	public static final int Caller_Registration = 0; // Registration 호출
	public static final int Caller_Authentication = 1; // Authentication 호출
	
	public static final String Bundle_UVResult = "bundle_uvresult"; // UV Service 호출 결과정보 Bundle
}
