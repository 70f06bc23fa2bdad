/*
 * Builds SQL for configtbl, which has an asm token blob, an auth index defaulting to 1 and a
 * user-verification token blob, and reads those columns from a positioned Cursor.
 */
package etri.fido.auth.common.asm.db;

import android.database.Cursor;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.utility.ByteHelper;

public class ASMConfigDAO {
	public static final String Table_Name = "configtbl";
	public static final String Col_AsmToken = "asmtoken";
	public static final String Col_AuthIndex = "authindex";
	public static final String Col_UVToken = "uvtoken";

	public static String getCreateStatement() {
		String sql = "";
		sql = "CREATE TABLE " + Table_Name + " ( ";
		sql += Col_AsmToken + " BLOB(32), ";
		sql += Col_AuthIndex + " INTEGER DEFAULT 1, ";
		sql += Col_UVToken + " BLOB);";
		return sql;
	}

	/**
	 * Fills 32 random bytes and writes them as a SQLite hex blob literal x'...', so they are
	 * stored as a BLOB; only the asmtoken column is set, leaving authindex at its default of 1 and
	 * uvtoken NULL. Returns null when random generation fails, so callers must check before
	 * executing.
	 */
	public static String getInsertASMTokenSQL() {
		byte[] asmToken = new byte[32];
		try {
			CryptoHelper.generateRandom(asmToken);
		} catch (AuthException e) {
			return null;
		}

		String strASMCode = ByteHelper.byteArrayToHexString(asmToken);
		String sql = "";
		sql = "INSERT INTO " + Table_Name + " (" + ASMConfigDAO.Col_AsmToken
				+ ") VALUES (x'" + strASMCode + "');";
		return sql;
	}

	public static String getDropTableStatement() {
		String sql = "DROP TABLE IF EXISTS " + Table_Name;
		return sql;
	}

	public static byte[] getAsmToken(Cursor c) {
		int idx = c.getColumnIndex(Col_AsmToken);
		return c.getBlob(idx);
	}

	public static short getAuthIndex(Cursor c) {
		int idx = c.getColumnIndex(Col_AuthIndex);
		return c.getShort(idx);
	}

	public static byte[] getUVToken(Cursor c) {
		int idx = c.getColumnIndex(Col_UVToken);
		return c.getBlob(idx);
	}
	
}
