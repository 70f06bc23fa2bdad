package etri.fido.uaf.protocol;

/**
 * UAF Version {major, minor}; the same JSON as the ASM's Version. A new Version is 1.0, the only
 * version this client and its ASM speak.
 */
public class Version extends etri.fido.auth.common.asm.command.Version {

	/**
	 * Gson uses this constructor, so JSON that omits major or minor keeps 1 or 0.
	 */
	public Version() {
		setMajor((short) 1);
		setMinor((short) 0);
	}
}
