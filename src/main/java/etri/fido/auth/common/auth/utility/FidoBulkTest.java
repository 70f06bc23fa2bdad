/*
 * Holds one process-wide switch, isBulkTest, and a fixed set of string names: a file name plus
 * request and response labels, each label's value equal to its field name.
 */
package etri.fido.auth.common.auth.utility;

public class FidoBulkTest {
	/**
	 * Static and shared by every caller in the process; it stays false until setLogable(true)
	 * runs.
	 */
	public static boolean isBulkTest = false;
	
	public static final String Bulk_File = "bulk.txt";
	/**
	 * Labels come in Req/Resp pairs, six for Asm operations and five for Authnr operations.
	 */
	public static final String AsmGetInfoReq = "AsmGetInfoReq"; 
	public static final String AsmGetInfoResp = "AsmGetInfoResp";
	public static final String AsmRegReq = "AsmRegReq";
	public static final String AsmRegResp = "AsmRegResp";
	public static final String AsmGetRegsReq = "AsmGetRegsReq";
	public static final String AsmGetRegsResp = "AsmGetRegsResp";
	public static final String AsmAuthReq = "AsmAuthReq";
	public static final String AsmAuthResp = "AsmAuthResp";
	public static final String AsmDeregReq = "AsmDeregReq";
	public static final String AsmDeregResp = "AsmDeregResp";
	public static final String AsmOpenSettingsReq = "AsmOpenSettingsReq";
	public static final String AsmOpenSettingsResp = "AsmOpenSettingsResp";
	public static final String AuthnrGetInfoReq = "AuthnrGetInfoReq";
	public static final String AuthnrGetInfoResp = "AuthnrGetInfoResp";
	public static final String AuthnrRegReq = "AuthnrRegReq";
	public static final String AuthnrRegResp = "AuthnrRegResp";
	public static final String AuthnrSignReq = "AuthnrSignReq";
	public static final String AuthnrSignResp = "AuthnrSignResp";
	public static final String AuthnrDeregReq = "AuthnrDeregReq";
	public static final String AuthnrDeregResp = "AuthnrDeregResp";
	public static final String AuthnrOpenSettingsReq = "AuthnrOpenSettingsReq";
	public static final String AuthnrOpenSettingsResp = "AuthnrOpenSettingsResp";
	
	/**
	 * Overwrites the flag directly with no other effect, so the last call decides its value.
	 */
	public static void setLogable(boolean option){
		isBulkTest = option;
	}
}
