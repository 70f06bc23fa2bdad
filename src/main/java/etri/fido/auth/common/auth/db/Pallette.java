package etri.fido.auth.common.auth.db;

/**
 * One pallettetbl row: a palette entry of the PNG identified by (AAID, seq).
 */
public class Pallette {
	private byte[] AAID;
	private int seq;
	/**
	 * Components are shorts so palette values from 0 to 255 stay non-negative, which a Java byte
	 * would not.
	 */
	private short r;
	private short g;
	private short b;

	public Pallette() {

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

	/**
	 * The caller's array is stored as given, not copied.
	 */
	public void setAAID(byte[] aAID) {
		AAID = aAID;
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

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
