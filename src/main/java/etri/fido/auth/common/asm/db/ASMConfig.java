/*
 * Mirrors the three columns of ASMConfigDAO's configtbl; the getters and setters hand over the
 * array references themselves, so changes made through either side show on the other.
 */
package etri.fido.auth.common.asm.db;

import java.util.Arrays;

public class ASMConfig {
	private byte[] asmToken;
	private short authIndex;
	private byte[] uvToken;

	public byte[] getAsmToken() {
		return asmToken;
	}

	public short getAuthIndex() {
		return authIndex;
	}

	public byte[] getUvToken() {
		return uvToken;
	}

	public void setAsmToken(byte[] asmToken) {
		this.asmToken = asmToken;
	}

	public void setAuthIndex(short authIndex) {
		this.authIndex = authIndex;
	}

	public void setUvToken(byte[] uvToken) {
		this.uvToken = uvToken;
	}

	/**
	 * Arrays.toString prints each byte as a signed decimal, for example [12, -3], or null for an
	 * unset array.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ASMConfig [asmToken=");
		builder.append(Arrays.toString(asmToken));
		builder.append(", ");
		builder.append("authIndex=");
		builder.append(authIndex);
		builder.append(", ");
		builder.append("uvToken=");
		builder.append(Arrays.toString(uvToken));
		builder.append("]");
		return builder.toString();
	}

}
