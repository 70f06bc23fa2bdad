/*
 * Holds one registration record (authenticator AAID, caller, persona, app, key handle, key ID and
 * a timestamp) as a mutable bean with a getter and a setter for each field. Its fields line up
 * with the columns that ASMRegisterInfoDAO defines and reads from a Cursor.
 */
package etri.fido.auth.common.asm.db;

public class ASMRegisterInfo {
	private String AAID;
	private String callerId;
	private String personaId;
	private String appId;
	private String keyHandle;
	private String keyId;
	/**
	 * Stored in an INTEGER NOT NULL column and read back with Cursor.getLong; it stays 0 until
	 * set.
	 */
	private long currentTimeStamp;

	public String getAAID() {
		return AAID;
	}

	public String getAppId() {
		return appId;
	}

	public String getCallerId() {
		return callerId;
	}

	public long getCurrentTimeStamp() {
		return currentTimeStamp;
	}

	public String getKeyHandle() {
		return keyHandle;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getPersonaId() {
		return personaId;
	}

	public void setAAID(String aAID) {
		AAID = aAID;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public void setCurrentTimeStamp(long currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
	}

	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setPersonaId(String personaId) {
		this.personaId = personaId;
	}

	@Override
	public String toString() {
		// The printed label is "RegisterInfo", not the class name, and any null field prints as
		// "null".
		return "RegisterInfo " + "[AAID=" + AAID + ", callerId=" + callerId + ", personaId=" + personaId + ", appId="
				+ appId + ", keyHandle=" + keyHandle + ", keyId=" + keyId + ", currentTimeStamp=" + currentTimeStamp + "]";
	}
}
