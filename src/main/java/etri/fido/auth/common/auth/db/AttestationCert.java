/*
 * Holds one row of AttestationCertDAO's table in memory: an AAID, a sequence number and
 * certificate bytes. Setters keep the caller's arrays, and getters return them without copying.
 */
package etri.fido.auth.common.auth.db;

import java.util.Arrays;

public class AttestationCert {
	private byte[] AAID;
	private int seq;
	private byte[] cert;
	
	public AttestationCert() {
		
	}

	public byte[] getAAID() {
		return AAID;
	}

	public byte[] getCert() {
		return cert;
	}

	public int getSeq() {
		return seq;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	@Override
	public String toString() {
		return "AttestationCert [aAID=" + Arrays.toString(AAID) + ", seq="
				+ seq + ", cert=" + Arrays.toString(cert) + "]";
	}
	
}
