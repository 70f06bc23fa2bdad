package etri.fido.auth.common.auth.command;

/**
 * PNG 팔레트 항목 하나 (TLV에서 r, g, b 각 2바이트).
 */
public class PalletteInfo {
	/**
	 * Each channel is a short, matching its two-byte TLV field rather than a single byte.
	 */
	private short r;
	private short g;
	private short b;

	public PalletteInfo() {
	}

	public short getB() {
		return b;
	}

	public short getG() {
		return g;
	}

	public short getR() {
		return r;
	}

	public void setB(short b) {
		this.b = b;
	}

	public void setG(short g) {
		this.g = g;
	}

	public void setR(short r) {
		this.r = r;
	}

	@Override
	public String toString() {
		return "PalletteInfo [r=" + r + ", g=" + g + ", b=" + b + "]";
	}
}
