package etri.fido.auth.common.uaf.utility;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * This class is used for Logging
 *
 */
public class FIDODebug {

	/*
	 * Debug option
	 */
	public static boolean Debug = false;

	/**
	 * setLogable(boolean) : void
	 * 
	 * @param option
	 *            : e.g. True or False
	 */
	public static void setLogable(boolean option) {
		Debug = option;
	}

	/**
	 * compareToString(Object, Object) : boolean
	 * 
	 * @param src
	 *            - Object source value
	 * @param dest
	 *            - Object dest value
	 * @return True or False
	 */
	public static boolean compareToString(Object src, Object dest) {

		// Two nulls count as equal; a single null is never equal to a non-null value.
		if (src == null && dest == null)
			return true;

		if (src != null && dest != null)
			return src.toString().equalsIgnoreCase(dest.toString());

		return false;
	}

	public static boolean equal(Byte src, Byte des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		return src.equals(des);
	}

	/**
	 * equal(byte[], byte[]) : boolean
	 * 
	 * @param src
	 *            - byte[] type
	 * @param des
	 *            - byte[] type
	 * @return ture or false
	 */
	public static boolean equal(byte[] src, byte[] des) {
		// Arrays.equals already treats two null arrays as equal and a single null as unequal.
		return Arrays.equals(src, des);
	}

	/**
	 * equal(byte[][], byte[][]) : boolean
	 * 
	 * @param src
	 *            - byte[][] type
	 * @param des
	 *            - byte[][] type
	 * @return ture or false
	 */
	public static boolean equal(byte[][] src, byte[][] des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		// Arrays of different lengths are unequal even if their common prefix matches.
		if (des == null || src.length != des.length)
			return false;

		for (int i = 0; i < src.length; i++)
			if (!Arrays.equals(src[i], des[i]))
				return false;

		return true;
	}

	public static boolean equal(Integer src, Integer des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		return src.equals(des);
	}

	/**
	 * equal(Object[], Object[]) : boolean
	 * 
	 * @param src
	 *            - Object[] type
	 * @param des
	 *            - Object[] type
	 * @return true or false
	 */
	public static boolean equal(Object[] src, Object[] des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		// Elements are compared through their toString() text, so distinct objects with equal text
		// count as equal.
		return Arrays.toString(src).equals(Arrays.toString(des));
	}

	public static boolean equal(Short src, Short des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		return src.equals(des);
	}

	public static boolean equal(String src, String des) {

		if (src == null) {
			if (des == null)
				return true;
			else
				return false;
		}

		return src.equals(des);
	}

	/**
	 * getDateTimeString() : String
	 * <p>
	 * Get the Date String Format
	 * 
	 * @return current date and time as "yyMMdd_kkmmss"
	 */
	public static String getDateTimeString() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// "kk" is the 1-24 hour field, so midnight prints as 24, not 00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_kkmmss");
		return sdf.format(date);
	}

	/**
	 * toString(byte[][] bas) : String
	 * 
	 * @param bas
	 *            : byte[][]
	 * @return return the bas byte[][]'s inforamiton String
	 */
	public static String toString(byte[][] bas) {

		// Each row is followed by ", ", including the last, so two rows give "[ [1], [2], ]".
		StringBuffer sb = new StringBuffer();

		if (bas != null) {
			sb.append("[ ");

			for (int i = 0; i < bas.length; i++) {
				sb.append(Arrays.toString(bas[i]));
				sb.append(", ");
			}

			sb.append("]");

			return sb.toString();
		} else
			return "null";
	}
}
