/*
 * Holds an ASM version as a pair of shorts with plain accessors, shaped like
 * {"major":1,"minor":0}; toString prints both values for logging.
 */
package etri.fido.auth.common.asm.command;

/*
 * ASM 버전 {"major":1,"minor":0}
 */
public class Version {
	private short major;
	private short minor;

	public Version() {
	}

	public short getMajor() {
		return major;
	}

	public short getMinor() {
		return minor;
	}

	public void setMajor(short major) {
		this.major = major;
	}

	public void setMinor(short minor) {
		this.minor = minor;
	}

	@Override
	public String toString() {
		return "Version [major=" + major + ", minor=" + minor + "]";
	}
}
