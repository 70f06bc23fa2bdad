/*
 * Holds a UAF version pair, for example major 1, minor 0.
 */
package etri.fido.auth.common.uaf.metadata;

/*
 * UAF 버전 {"major":1,"minor":0}
 */
public class Version {
	private short major;
	private short minor;

	public Version(short major, short minor) {
		this.major = major;
		this.minor = minor;
	}
}
