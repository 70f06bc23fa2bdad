/*
 * Holds one keyinfotbl row in memory: an AAID, a key id, a kHAccessToken and a signCounter. Arrays
 * are kept and returned by reference, not copied.
 */
package etri.fido.auth.common.auth.db;

import java.util.Arrays;

public class KeyInfo {
	private byte[] AAID;
	private byte[] keyId;
	/**
	 * This may be null, because khaccesstoken is the only column in that table without NOT NULL.
	 */
	private byte[] kHAccessToken;
	private int signCounter;
	
	public KeyInfo() {
		
	}

	public byte[] getAAID() {
		return AAID;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getkHAccessToken() {
		return kHAccessToken;
	}

	public int getSignCounter() {
		return signCounter;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public void setkHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}

	public void setSignCounter(int signCounter) {
		this.signCounter = signCounter;
	}

	@Override
	public String toString() {
		return "KeyInfo [AAID=" + Arrays.toString(AAID) + ", keyId="
				+ Arrays.toString(keyId) + ", kHAccessToken="
				+ Arrays.toString(kHAccessToken) + ", signCounter="
				+ signCounter + "]";
	}
	
	
}
