/*
 * Builds the SQL to drop and create the attestation certificate table, and reads its columns from
 * a Cursor by name. Each getter expects the Cursor to sit on a row whose projection includes that
 * column.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class AttestationCertDAO {
	public static final String Table_Name = "certtble";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_Cert = "cert";
	
	
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS "+Table_Name;
	}
	
	/**
	 * The primary key (aaid, seq) lets one authenticator own several certificates, one per seq.
	 * The aaid column references authenticatortbl and is declared ON DELETE CASCADE.
	 */
	public static String getCreateStatement(){
		return "CREATE TABLE "+Table_Name+" ( "+Col_AAID+" BLOB(9) NOT NULL" +
				" CONSTRAINT "+Col_AAID+"_foreignkey"+
				" REFERENCES authenticatortbl("+Col_AAID+")"+" ON DELETE CASCADE,"+Col_Seq+" INTEGER NOT NULL, "+Col_Cert+" BLOB NOT NULL"+", CONSTRAINT sqlite_autoindex_certtbl_1 "
				+"PRIMARY KEY ("+Col_AAID+", seq)"+");";
	}
	
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	
	public static byte[] getCert(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_Cert));
	}
	
	public static int getSeq(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Seq));
	}
}
