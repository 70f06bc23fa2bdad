/*
 * One palette colour of a PNG, with red, green and blue read from the JSON keys r, g and b.
 */
package etri.fido.auth.common.uaf.metadata;

/*
 * PNG 팔레트 항목 (UAF 메타데이타 JSON 형식)
 */
public class rgbPalletteEntry {
	private short r;
	private short g;
	private short b;

	public short getR() {
		return r;
	}

	public short getG() {
		return g;
	}

	public short getB() {
		return b;
	}

	@Override
	public String toString() {
		return "rgbPalletteEntry [r=" + r + ", g=" + g + ", b=" + b + "]";
	}
}
