/*
 * Describes the SQLite table that stores registration records, with column-name constants and DDL
 * strings that create the table, create its two indexes and drop it. Static readers pull each
 * column from the current row of a Cursor by name. The same constants feed both the DDL and the
 * readers, so renaming one constant changes both sides together. The table must exist before the
 * index statements run, since each CREATE INDEX names it.
 */
package etri.fido.auth.common.asm.db;

import android.database.Cursor;

public class ASMRegisterInfoDAO {
	static public final String Table_Name = "registerinfotbl";
	static public final String Col_AAID = "aaid";
	static public final String Col_CallerId = "callerid";
	static public final String Col_PersonaId = "personaid";
	static public final String Col_AppId = "appid";
	static public final String Col_KeyHandle = "keyhandle";
	static public final String Col_KeyId = "keyid";
	static public final String Col_CurrentTimeStamp = "currenttimestamp";

	/**
	 * The cursor must already be on a row, and the column must be in its projection for
	 * getColumnIndex to find it.
	 */
	static public String getAAID(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_AAID));
	}

	static public String getAppId(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_AppId));
	}

	static public String getCallerId(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_CallerId));
	}

	static public String getCreateAAIDIndexStatement() {
		// Yields CREATE INDEX [aaid_idx] ON [registerinfotbl] ([aaid]); where the square brackets
		// quote each identifier, as SQLite accepts.
		String statement = "CREATE INDEX" + " [" + Col_AAID + "_idx" + "] " + "ON" + " [" + Table_Name + "] " + "([" + Col_AAID
				+ "]);";
		return statement;
	}

	static public String getCreateAppIdIndexStatement() {
		String statement = "CREATE INDEX" + " [" + Col_AppId + "_idx" + "] " + "ON" + " [" + Table_Name + "] " + "([" + Col_AppId
				+ "]);";
		return statement;
	}

	static public String getCreateStatement() {
		// aaid references authenticatorInfotbl(aaid) with ON DELETE CASCADE, so when SQLite
		// foreign-key enforcement is on, deleting an authenticator row also deletes its
		// registrations. keyhandle and keyid are the only nullable columns.
		String statement = "CREATE TABLE " + Table_Name + " ( " + Col_AAID + " TEXT NOT NULL CONSTRAINT " + Col_AAID
				+ "_foreignkey REFERENCES authenticatorInfotbl(" + Col_AAID + ") ON DELETE CASCADE, " + Col_CallerId + " TEXT NOT NULL, "
				+ Col_PersonaId + " TEXT NOT NULL, " + Col_AppId + " TEXT NOT NULL, " + Col_KeyHandle + " TEXT, " + Col_KeyId
				+ " TEXT, " + Col_CurrentTimeStamp + " INTEGER NOT NULL" + ");";

		return statement;
	}

	static public long getCurrentTimeStamp(Cursor cur) {
		// The timestamp column is INTEGER, so it is read as a long.
		return cur.getLong(cur.getColumnIndex(Col_CurrentTimeStamp));
	}

	static public String getDropTableStatement() {
		// IF EXISTS keeps the statement from failing when the table is absent.
		String statement = "DROP TABLE IF EXISTS " + Table_Name;
		return statement;
	}

	static public String getKeyHandle(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_KeyHandle));
	}

	static public String getKeyId(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_KeyId));
	}

	static public String getPersonaId(Cursor cur) {
		return cur.getString(cur.getColumnIndex(Col_PersonaId));
	}
}
