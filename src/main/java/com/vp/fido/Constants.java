/*
 * Holds the shared constants for the FIDO client: intent action strings, broadcast extra keys and
 * request-type codes, result and error codes, verify-result values, embedded-ASM install codes and
 * execute options. VPCManager reads some of them directly, for example the operation-code key when
 * it builds the Intent in doOperation and the local-verification action when it starts that
 * Activity.
 */
package com.vp.fido;

public class Constants {
	
	public static final String APP_SERVICE_CODE = "KB03";


	/* Action */
	public static final String VP_ACTION_FIDO_CLIENT 				= "com.vp.fido.VPClient.lifeshop"; 					// ActivityOverlay execute action
	/**
	 * VPCManager.startLocalVerificationActivity builds its Intent from this action with the
	 * default category and the single-top flag, so the receiving Activity's intent filter must
	 * declare this exact string.
	 */
	public static final String VP_ACTION_USER_LOCAL_VERIFICATION 	= "com.vp.fido.localverification.lifeshop"; 			// FIDOLocalDeviceActivity execute action
	public static final String BC_ACTION_FIDO_PROCESS 				= "com.vp.fido.broadcast.action.process.lifeshop"; 	// BroadcastReceiver-process			
	public static final String BC_ACTION_FIDO_UI 					= "com.vp.fido.broadcast.action.ui.lifeshop"; 			// BroadcastReceiver-UI
	
	/**
	 * doOperation stores the operation name Reg, Auth or Dereg under this key; for any other name
	 * the extra is left unset, and the VPClient is still created with that Intent.
	 */
	public static final String INTENT_KEY_OPERATION_CODE = "operation_code";
	
	/* Broadcast */
	public static final String BC_KEY_REQUEST_TYPE = "com.vp.fido.broadcast.request_type"; //Broadcast Key that indicate request type 
	/**
	 * These are the values carried under BC_KEY_REQUEST_TYPE; the hex literals are simply 0 to 3.
	 */
	public static final int BC_CODE_REQ_SETTING = 0x000;
	public static final int BC_CODE_REQ_HTTP_PREPARE = 0x001;
	public static final int BC_CODE_REQ_ASM = 0x002;
	public static final int BC_CODE_REQ_HTTP_RESULT = 0x003;
	
	public static final String BC_KEY_FIDO_OPERATION = "com.vp.fido.broadcast.operation"; //Broadcast Key that indicate FIDO operation(Reg/Auth/Dereg)
	public static final String BC_KEY_FIDO_RESULT = "com.vp.fido.broadcast.result"; //Broadcast Key that indicate FIDO result data
	public static final String BC_KEY_FIDO_POSTDATA = "com.vp.fido.broadcast.postdata"; //Broadcast Key that indicate FIDO post data
	public static final String BC_KEY_RESULT_CODE = "com.vp.fido.code.result"; // Broadcast key that indicate process result code
	
	/**
	 * 0x4B0 is 1200, the same value as VPCManager's SUCCESS field.
	 */
	public static final int BC_CODE_RESULT_SUCCESS = 0x4B0; // Broadcast code for success
	
	/* Error code */
	public static final int ERROR_CODE_HTTP_INTERNAL_SERVER_ERROR = 0x5DC;
	public static final int ERROR_CODE_HTTP_INVALID_REGISTRATION = 0x5C9;
	public static final int ERROR_CODE_HTTP_UNKNOWN_AAID = 0x5C8;
	public static final int ERROR_CODE_HTTP_REQUEST_TIMEOUT = 0x580;
	public static final int ERROR_CODE_HTTP_ALREADY_REGISTED_USER = 0x57C;
	public static final int ERROR_CODE_HTTP_NO_USER_AUTHENTICATOR = 0x57C;
	public static final int ERROR_CODE_HTTP_FORBIDDEN = 0x57B;
	public static final int ERROR_CODE_HTTP_UNAUTHORIZED = 0x579;
	public static final int ERROR_CODE_HTTP_BAD_REQUEST = 0x578;
	public static final int ERROR_CODE_HTTP_ACCEPTED = 0x4B2;
	
	public static final int ERROR_CODE_NO_NETWORK_CONNECTION = 0x1770;
    
	public static final int ERROR_CODE_NO_PHONE_NUMBER = 0x1B58;
	public static final int ERROR_CODE_NO_SELECTED_AAID = 0x1B59;
	public static final int ERROR_CODE_NO_INTENT_INFO = 0x1B5A;
	public static final int ERROR_CODE_NO_OPERATION_CODE = 0x1B5B;
	public static final int ERROR_CODE_NO_GETINFO = 0x1B5C;

	public static final int ERROR_CODE_NO_SELECTED_CLIENT = 0x1BBC;
	public static final int ERROR_CODE_NO_AVAILABLE_AUTHENTICATOR = 0x1BBD;

	public static final int ERROR_CODE_CANT_PARSING = 0x1ce8;
	
	public static final int ERROR_CODE_NO_RESULT = 0x1cec;
	public static final int ERROR_CODE_NO_RETURN_REQUEST = 0x1ced;
	public static final int ERROR_CODE_DESERIALIZE = 0x1f40;
	
	/**
	 * These are the same values as VPCManager's RESULT_ fields; onVerifyResult passes them to
	 * VerifyResultPublisher and drops any other value.
	 */
	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_FALSE = 0;
	public static final int RESULT_TRUE = 1;

	public static final int GetInfo						= 101;
	
	/* Install EMBED_AUTHENTICATOR CONSTANTS */
	public static final int INSTALL_CHECK				= 0;
	public static final int INSTALL_ASM_SECP256R1_RAW	= 100;
	public static final int INSTALL_ASM_SECP256R1_DER	= 101;
	public static final int INSTALL_ASM_SECP256K1_RAW	= 102;
	public static final int INSTALL_ASM_SECP256K1_DER	= 103;
	public static final int INSTALL_ASM_RSASSA_RAW		= 104;
	public static final int INSTALL_ASM_RSASSA_DER		= 105;
	public static final int INSTALL_ASM_SECP256R1_RAW2	= 106;
	
	
	/**
	 * These match the option argument of VPCManager.doOperation, which is kept in mExeOption and
	 * returned by getExeOption.
	 */
	public static final int EXE_OPTION_LOGIN	= 0;
	public static final int EXE_OPTION_AUTH	= 1;
	public static final int EXE_OPTION_ETC 	= 2;
	
	public static final int CONNECTION_TIMEOUT = 3;

	
	
}
