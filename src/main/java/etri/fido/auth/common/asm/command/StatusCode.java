/*
 * Short status codes for ASM results, with Ok at zero and three failure codes.
 */
package etri.fido.auth.common.asm.command;

public interface StatusCode {
	short UAF_ASM_Status_Ok = 0x0000;
	short UAF_ASM_Status_Error = 0x0001;
	short UAF_ASM_Status_Access_Denied = 0x0002;
	short UAF_ASM_Status_User_Cancelled = 0x0003;

}
