/*
 * Holds one pngtbl row in memory: the owning AAID, a seq that together with the AAID forms the
 * row's key, width and height as ints, and five one-byte header values. Every member is a plain
 * getter or setter, and the AAID array is kept by reference.
 */
package etri.fido.auth.common.auth.db;

import java.util.Arrays;

public class PNG {
	private byte [] AAID;
	private int seq;
	private int width;
	private int height;
	/**
	 * These five byte fields map to BLOB(1) columns in PNGDAO, which returns each one as the
	 * blob's first byte.
	 */
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	
	
	/**
	 * Leaves AAID null and every numeric field zero until the setters run.
	 */
	public PNG(){
		
	}


	public byte[] getAAID() {
		return AAID;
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


	public int getHeight() {
		return height;
	}


	public byte getInterlace() {
		return interlace;
	}


	public int getSeq() {
		return seq;
	}


	public int getWidth() {
		return width;
	}


	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}


	public void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}


	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}


	public void setCompression(byte compression) {
		this.compression = compression;
	}


	public void setFilter(byte filter) {
		this.filter = filter;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public void setInterlace(byte interlace) {
		this.interlace = interlace;
	}


	public void setSeq(int seq) {
		this.seq = seq;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	/**
	 * AAID prints element by element, and every other field prints as a number, with bytes as
	 * signed values from -128 to 127.
	 */
	@Override
	public String toString() {
		return "PNG [AAID=" + Arrays.toString(AAID) + ", seq=" + seq
				+ ", width=" + width + ", height=" + height + ", bitDepth="
				+ bitDepth + ", colorType=" + colorType + ", compression="
				+ compression + ", filter=" + filter + ", interlace="
				+ interlace + "]";
	}
	
	
}
