/*
 * Holds one PNG characteristics entry of a metadata statement. Gson fills the private fields by
 * name from the JSON, so each field name must match its JSON key, and the values are only read
 * back through getters.
 */
package etri.fido.auth.common.uaf.metadata;

import java.util.Arrays;

/*
 * 트랜잭션 확인 화면 PNG 특성 (UAF 메타데이타 JSON 형식)
 */
public class DisplayPNGCharacteristicsDescriptor {
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	/**
	 * Filled from the JSON key "plte"; it stays null when the key is absent.
	 */
	private rgbPalletteEntry[] plte;

	public DisplayPNGCharacteristicsDescriptor() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte getBitDepth() {
		return bitDepth;
	}

	public byte getColorType() {
		return colorType;
	}

	public byte getCompression() {
		return compression;
	}

	public byte getFilter() {
		return filter;
	}

	public byte getInterlace() {
		return interlace;
	}

	public rgbPalletteEntry[] getPallettes() {
		return plte;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for a missing palette and otherwise each entry through
		// rgbPalletteEntry.toString.
		return "DisplayPNGCharacteristicsDescriptor [width=" + width + ", height=" + height + ", bitDepth="
				+ bitDepth + ", colorType=" + colorType + ", compression=" + compression + ", filter=" + filter
				+ ", interlace=" + interlace + ", plte=" + Arrays.toString(plte) + "]";
	}
}
