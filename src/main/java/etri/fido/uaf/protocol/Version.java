package etri.fido.uaf.protocol;

/**
 * UAF Version {major, minor}. A new Version is 1.0, the only version this client and its ASM speak.
 */
public class Version {
	private short major = 1;
	private short minor = 0;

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
}
