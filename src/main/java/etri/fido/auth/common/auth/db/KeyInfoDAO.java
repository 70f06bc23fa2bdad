/*
 * Builds the SQL to drop and create keyinfotbl, and reads its columns from a positioned Cursor by
 * name, using the same constants that name the columns in the create statement.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class KeyInfoDAO {
	public static final String Table_Name = "keyinfotbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_KeyId = "keyid";
	public static final String Col_KHAccessToken = "khaccesstoken";
	public static final String Col_SignCounter = "signcounter";
	
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS "+Table_Name;
	}
	
	/**
	 * The primary key (aaid, keyid) allows many keys per authenticator but only one row per key
	 * id, so inserting an existing pair fails the constraint. The aaid column references
	 * authenticatortbl with ON DELETE CASCADE.
	 */
	public static String getCreateStatement(){
		return "CREATE TABLE "+Table_Name+" ( "+Col_AAID+" BLOB(9) NOT NULL" +
				" CONSTRAINT "+Col_AAID+"_foreignkey"+
				" REFERENCES authenticatortbl("+Col_AAID+")"+" ON DELETE CASCADE,"+Col_KeyId+" BLOB NOT NULL, "+Col_KHAccessToken+" BLOB, "+Col_SignCounter+" INTEGER NOT NULL"+", CONSTRAINT sqlite_autoindex_signcountertbl_1 "
				+"PRIMARY KEY ("+Col_AAID+", "+Col_KeyId+")"+");";
	}
	
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	
	public static byte[] getKeyId(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_KeyId));
	}
	
	/**
	 * Returns what the nullable khaccesstoken column holds for the current row.
	 */
	public static byte[] getKHAccessToken(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_KHAccessToken));
	}
	
	public static int getSignCounter(Cursor c){
		return c.getInt(c.getColumnIndex(Col_SignCounter));
	}
}
