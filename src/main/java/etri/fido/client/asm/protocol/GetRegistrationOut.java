package etri.fido.client.asm.protocol;

/**
 * GetRegistrations result {"appRegs": [{appID, keyIDs}, ...]}.
 */
public class GetRegistrationOut {
	/**
	 * The name is the JSON key. It is null when the reply has no appRegs.
	 */
	private AppRegistration[] appRegs;

	public AppRegistration[] getAppRegs() {
		return appRegs;
	}
}
