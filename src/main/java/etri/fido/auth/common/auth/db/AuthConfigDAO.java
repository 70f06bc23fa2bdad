/*
 * Supplies the SQL to drop, create and seed the configuration table, and reads each of its columns
 * from a positioned Cursor by name. The create statement declares no key, so the table can hold
 * any number of rows; getInsertDefaultConfig adds one.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class AuthConfigDAO {
	public static final String Table_Name = "configtble";
	public static final String Col_UserVerify = "userverify";
	public static final String Col_TokenLifeTime = "tokenlifetime";
	public static final String Col_PassCode = "passcode";
	public static final String Col_TokenCreationTime = "tokencreationtime";
	public static final String Col_TokenValue = "tokenvalue";
	
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS "+Table_Name;
	}
	
	public static String getCreateStatement(){
		return "CREATE TABLE "+Table_Name+" ("
				+Col_UserVerify+" INTEGER, "
				+Col_TokenLifeTime+" INTEGER, "
				+Col_PassCode+" BLOB, "
				+Col_TokenCreationTime+" INTEGER, "
				+Col_TokenValue+" BLOB);";
	}
	
	/**
	 * Seeds userverify as 1 and tokenlifetime as 0, and leaves passcode, tokencreationtime and
	 * tokenvalue NULL in that row.
	 */
	public static String getInsertDefaultConfig(){
		return "INSERT INTO "+Table_Name+" ("+Col_UserVerify+", "+Col_TokenLifeTime+") VALUES (1, 0);";
	}
	
	public static byte [] getPassCode(Cursor  c){
		return c.getBlob(c.getColumnIndex(Col_PassCode));
	}
	
	/**
	 * Read as a long to match AuthConfig's long tokenCreationTime field, while tokenlifetime below
	 * is read as an int.
	 */
	public static long getTokenCreationTime(Cursor c){
		return c.getLong(c.getColumnIndex(Col_TokenCreationTime));
	}
	
	
	public static int getTokenLifeTime(Cursor c){
		return c.getInt(c.getColumnIndex(Col_TokenLifeTime));
	}
	
	public static byte [] getTokenValue(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_TokenValue));
	}
	
	public static int getUserVerify(Cursor c){
		return c.getInt(c.getColumnIndex(Col_UserVerify));
	}
}
