/*
 * Read-only AAID and key ID pair that Gson fills from a deregistration entry.
 */
package etri.fido.uaf.protocol;

/**
 * UAF DeregisterAuthenticator {aaid, keyID}.
 */
public class DeregisterAuthenticator {
	private String aaid;
	private String keyID;

	public String getAAID() {
		return aaid;
	}

	public String getKeyID() {
		return keyID;
	}
}
