/*
 * Provides the SQL to drop and create authenticatortbl, plus static readers that pull each column
 * out of a positioned Cursor by name. The cert, key info and PNG tables reference its aaid primary
 * key with ON DELETE CASCADE. Getter return types mirror Authenticator's field types, except for
 * the two attestation flags, which come back as ints.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class AuthenticatorDAO {
	public static final String Table_Name = "authenticatortbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_AuthenticatorIndex = "authenticatorindex";
	public static final String Col_AttestPrivkey = "attestprivkey";
	public static final String Col_WrapKey = "wrapkey";
	public static final String Col_RegCounter = "regcounter";
	public static final String Col_AuthenticatorVersion = "authenticatorversion";
	public static final String Col_AuthenticatorType = "authenticatortype";
	public static final String Col_MaxKeyHandles = "maxkeyhandles";
	public static final String Col_UserVerification = "userverification";
	public static final String Col_KeyProtection = "keyprotection";
	public static final String Col_MatcherProtection = "matcherprotection";
	public static final String Col_TCDisplay = "tcdisplay";
	public static final String Col_AuthenticationAlg = "authenticationalg";
	public static final String Col_PublicKeyAlg = "publickeyalg";
	public static final String Col_ContentType = "contenttype";
	public static final String Col_AttestationFull = "attestfull";
	public static final String Col_AttestationSurrogate = "attestsurrogate";
	
	/**
	 * Uses the literal table name, which equals Table_Name.
	 */
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS authenticatortbl";
	}
	
	/**
	 * Column names are spelled out literally here and must stay equal to the Col_ constants,
	 * because every getter looks columns up through them. A renamed column would make
	 * getColumnIndex return -1.
	 */
	public static String getCreateStatement(){
		return "CREATE TABLE authenticatortbl ( aaid BLOB(9) NOT NULL, attestprivkey BLOB, wrapkey BLOB NOT NULL,"
				+" regcounter INTEGER NOT NULL, authenticatorindex BLOB(1), authenticatorversion SHORT NOT NULL,"
				+" authenticatortype SHORT NOT NULL, maxkeyhandles BLOB(1) NOT NULL, userverification INTEGER NOT NULL,"
				+" keyprotection SHORT NOT NULL, matcherprotection SHORT NOT NULL, tcdisplay SHORT NOT NULL,"
				+" authenticationalg SHORT NOT NULL, publickeyalg SHORT NOT NULL, contenttype BLOB NOT NULL,"
				+" attestfull INTEGER NOT NULL DEFAULT 0, attestsurrogate INTEGER NOT NULL DEFAULT 0,"
				+ " CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid));";
	}
	
	/**
	 * SQLite does not enforce the 9 in BLOB(9), so the returned array has whatever length was
	 * stored.
	 */
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	
	/**
	 * Returns the stored int, 0 by default, without turning it into a boolean.
	 */
	public static int getAttestationFull(Cursor c){
		return c.getInt(c.getColumnIndex(Col_AttestationFull));
	}
	
	public static int getAttestationSurrogate(Cursor c){
		return c.getInt(c.getColumnIndex(Col_AttestationSurrogate));
	}
	
	public static byte[] getAttestPrivKey(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AttestPrivkey));
	}
	
	/**
	 * SHORT is not an SQLite type name, so the column gets NUMERIC affinity and its values are
	 * read as integers through getShort.
	 */
	public static short getAuthenticationAlg(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticationAlg));
	}
	
	/**
	 * This reads element 0 of the blob, so the stored value must have at least one byte, even
	 * though this column allows NULL.
	 */
	public static byte getAuthenticatorIndex(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AuthenticatorIndex))[0];
	}
	
	public static short getAuthenticatorType(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticatorType));
	}
	
	public static short getAuthenticatorVersion(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticatorVersion));
	}
	
	public static byte[] getContentType(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_ContentType));
	}
	
	public static short getKeyProtection(Cursor c){
		return c.getShort(c.getColumnIndex(Col_KeyProtection));
	}
	
	public static short getMatcherProtection(Cursor c){
		return c.getShort(c.getColumnIndex(Col_MatcherProtection));
	}
	
	/**
	 * Makes the same first-byte read as getAuthenticatorIndex, but maxkeyhandles is NOT NULL, so
	 * element 0 is missing only for an empty blob.
	 */
	public static byte getMaxKeyHandles(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_MaxKeyHandles))[0];
	}
	
	public static short getPublicKeyAlg(Cursor c){
		return c.getShort(c.getColumnIndex(Col_PublicKeyAlg));
	}
	
	public static int getRegCounter(Cursor c){
		return c.getInt(c.getColumnIndex(Col_RegCounter));
	}
	
	public static short getTCDisplay(Cursor c){
		return c.getShort(c.getColumnIndex(Col_TCDisplay));
	}
	
	public static int getUserVerification(Cursor c){
		return c.getInt(c.getColumnIndex(Col_UserVerification));
	}
	
	public static byte[] getWrapKey(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_WrapKey));
	}
}
