/*
 * Routes an authenticator AAID to the class that installs or removes that authenticator's records.
 * The AAID is compared case-insensitively against each class's AAID constant in a fixed order, and
 * the work goes to the first match.
 */
package etri.fido.auth.common.asm.authinfo;

import android.content.Context;

public class ASMInstallAuth {

	/**
	 * Returns whatever the matched class's install reports. aaid must not be null, because
	 * equalsIgnoreCase is called on it.
	 */
	public static boolean installAuthenticatorInfo(Context ctx, String aaid) {
		if (aaid.equalsIgnoreCase(ASM_SECP256R1_RAW.AAID)) {
			return ASM_SECP256R1_RAW.installAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_SECP256R1_DER.AAID)) {
			return ASM_SECP256R1_DER.installAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_RSASSA_RAW.AAID)) {
			return ASM_RSASSA_RAW.installAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_RSASSA_DER.AAID)) {
			return ASM_RSASSA_DER.installAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_SECP256K1_RAW.AAID)) {
			return ASM_SECP256K1_RAW.installAuthenticatorInfo(ctx);
		}else if(aaid.equalsIgnoreCase(ASM_SECP256K1_DER.AAID)){
			return ASM_SECP256K1_DER.installAuthenticatorInfo(ctx);
		}else if (aaid.equalsIgnoreCase(ASM_SECP256R1_RAW2.AAID)) {
			return ASM_SECP256R1_RAW2.installAuthenticatorInfo(ctx);
		}
		// An AAID that matches none of the seven constants installs nothing and reports failure.
		return false;
	}

	/**
	 * Uses the same matching order as installAuthenticatorInfo and hands removal to the same
	 * classes.
	 */
	public static boolean uninstallAuthenticatorInfo(Context ctx, String aaid){
		if (aaid.equalsIgnoreCase(ASM_SECP256R1_RAW.AAID)) {
			return ASM_SECP256R1_RAW.uninstallAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_SECP256R1_DER.AAID)) {
			return ASM_SECP256R1_DER.uninstallAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_RSASSA_RAW.AAID)) {
			return ASM_RSASSA_RAW.uninstallAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_RSASSA_DER.AAID)) {
			return ASM_RSASSA_DER.uninstallAuthenticatorInfo(ctx);
		} else if (aaid.equalsIgnoreCase(ASM_SECP256K1_RAW.AAID)) {
			return ASM_SECP256K1_RAW.uninstallAuthenticatorInfo(ctx);
		}else if(aaid.equalsIgnoreCase(ASM_SECP256K1_DER.AAID)){
			return ASM_SECP256K1_DER.uninstallAuthenticatorInfo(ctx);
		}else if(aaid.equalsIgnoreCase(ASM_SECP256R1_RAW2.AAID)){
			return ASM_SECP256R1_RAW2.uninstallAuthenticatorInfo(ctx);
		}
		// An unrecognised AAID removes nothing and reports failure.
		return false;
	}
}
