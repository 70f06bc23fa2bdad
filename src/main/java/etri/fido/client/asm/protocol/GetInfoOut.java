package etri.fido.client.asm.protocol;

import etri.fido.uaf.protocol.AuthenticatorInfo;

/**
 * GetInfo result {"Authenticators": [...]}. The field keeps the ASM's capital A, which is its JSON key.
 */
public class GetInfoOut {
	/**
	 * Null when the reply has no Authenticators key.
	 */
	private AuthenticatorInfo[] Authenticators;

	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}
}
