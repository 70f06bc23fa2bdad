/*
 * Static helpers for the authenticatorinfotbl SQLite table: the column name constants, SQL text to
 * create and drop the table, and one reader per column that pulls a typed value from an Android
 * Cursor. Callers run the SQL themselves and pass a Cursor already moved to a row whose projection
 * includes the wanted column, because every reader looks the column up by name on each call.
 * Readers do no conversion beyond the Cursor getter, except the four flag columns, which map
 * integers to booleans.
 */
package etri.fido.auth.common.asm.db;

import android.database.Cursor;

public class ASMAuthenticatorDAO {
	public static final String Table_Name = "authenticatorinfotbl";
	public static final String Col_AAID = "aaid"; // TEXT NOT NULL
	public static final String Col_AuthenticatorIndex = "authenticatorindex"; // SHORT NOT NULL 
	public static final String Col_ASMVersions = "asmversions"; // TEXT NOT NULL 
	public static final String Col_IsUserEnrolled = "isuserenrolled"; // INTEGER NOT NULL 
	public static final String Col_HasSettings = "hassettings";	// INTEGER NOT NULL 
	public static final String Col_AssertionScheme = "assertionscheme"; // TEXT NOT NULL 
	public static final String Col_AuthenticationAlg = "authenticationalg"; // SHORT NOT NULL 
	public static final String Col_AttestationTypes = "attestationtypes"; // TEXT NOT NULL	
	public static final String Col_AuthenticatorType = "authenticatortype"; // SHORT
	public static final String Col_UserVerification = "userverification"; // INTEGER NOT NULL
	public static final String Col_KeyProtection = "keyprotection"; // SHORT NOT NULL
	public static final String Col_MatcherProtection = "matcherprotection"; // SHORT NOT NULL
	public static final String Col_AttachmentHint = "attachmenthint"; // SHORT NOT NULL
	public static final String Col_IsSecondFactorOnly = "issecondfactoronly"; // INTEGER NOT NULL
	public static final String Col_IsRoamingAuthenticator = "isroamingauthenticator"; // INTEGER NOT NULL
	public static final String Col_SupportedExtensionIds = "supportedextensionids"; // TEXT	
	public static final String Col_TCDisplay = "tcdisplay"; // SHORT NOT NULL 
	public static final String Col_TCContentType = "tccontenttype"; // TEXT 
	public static final String Col_TCPNGs = "tcpngs"; // TEXT 
	public static final String Col_Title = "title"; // TEXT
	public static final String Col_Description = "description"; // TEXT
	public static final String Col_Icon = "icon"; // TEXT
	
	/**
	 * Concatenates one definition per column in constant order and ends with a primary key on
	 * aaid, so each AAID can occupy one row and a second insert with the same AAID violates the
	 * constraint. The text starts CREATE TABLE authenticatorinfotbl ( aaid TEXT NOT NULL,
	 * authenticatorindex SHORT NOT NULL, and ends icon TEXT, CONSTRAINT ... PRIMARY KEY (aaid));.
	 * SHORT is not a SQLite storage type; by SQLite's affinity rules it gives those columns
	 * NUMERIC affinity.
	 */
	public static String getCreateStatement() {
		String sql = "";
		sql = "CREATE TABLE " + Table_Name + " ( ";
		sql += Col_AAID + " TEXT NOT NULL, ";
		sql += Col_AuthenticatorIndex + " SHORT NOT NULL, ";
		sql += Col_ASMVersions + " TEXT NOT NULL, ";
		sql += Col_IsUserEnrolled + " INTEGER NOT NULL, ";
		sql += Col_HasSettings + " INTEGER NOT NULL, ";
		sql += Col_AssertionScheme + " TEXT NOT NULL, ";
		sql += Col_AuthenticationAlg + " SHORT NOT NULL, ";
		sql += Col_AttestationTypes + " TEXT NOT NULL, ";
		sql += Col_AuthenticatorType + " SHORT, ";
		sql += Col_UserVerification + " INTEGER NOT NULL, ";
		sql += Col_KeyProtection + " SHORT NOT NULL, ";
		sql += Col_MatcherProtection + " SHORT NOT NULL, ";
		sql += Col_AttachmentHint + " SHORT NOT NULL, ";	
		sql += Col_IsSecondFactorOnly + " INTEGER NOT NULL, ";
		sql += Col_IsRoamingAuthenticator + " INTEGER NOT NULL, ";
		sql += Col_SupportedExtensionIds + " TEXT, ";
		sql += Col_TCDisplay + " SHORT NOT NULL, ";
		sql += Col_TCContentType + " TEXT, ";
		sql += Col_TCPNGs + " TEXT, ";
		sql += Col_Title + " TEXT, ";
		sql += Col_Description + " TEXT, ";
		sql += Col_Icon + " TEXT, ";
		sql += "CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY ("
				+ Col_AAID + "));";		
		return sql;
	}
	

	/**
	 * IF EXISTS lets the statement succeed when the table has not been created yet.
	 */
	public static String getDropTableStatement() {
		String sql = "DROP TABLE IF EXISTS " + Table_Name;
		return sql;
	}	

	/**
	 * getColumnIndex returns -1 when the cursor's query did not select this column, so the
	 * projection must include it; the same holds for every reader below.
	 */
	public static String getAAID(Cursor c) {
		return c.getString(c.getColumnIndex(Col_AAID));
	}

	public static short getAuthenticatorIndex(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_AuthenticatorIndex));
	}


	public static String getASMVersions(Cursor c) {
		return c.getString(c.getColumnIndex(Col_ASMVersions));
	}
	
	/**
	 * Only a stored 1 counts as true; 0, 2 or any other integer gives false. The other three flag
	 * readers follow the same rule.
	 */
	public static boolean getIsUserEnrolled(Cursor c) {	
		int ret = c.getInt(c.getColumnIndex(Col_IsUserEnrolled));
		if (ret == 1) return true;
		return false;
	}	
	
	public static boolean getHasSettings(Cursor c) {	
		int ret = c.getInt(c.getColumnIndex(Col_HasSettings));
		if (ret == 1) return true;
		return false;
	}	
	
	public static String getAssertionScheme(Cursor c) {
		return c.getString(c.getColumnIndex(Col_AssertionScheme));
	}
	
	public static short getAuthenticationAlg(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_AuthenticationAlg));
	}
	
	public static String getAttestationTypes(Cursor c) {
		return c.getString(c.getColumnIndex(Col_AttestationTypes));
	}

	/**
	 * Reads a column declared SHORT as text, so a stored number comes back as its decimal string,
	 * for instance 3 as "3".
	 */
	public static String getAuthenticatorType(Cursor c) {
		return c.getString(c.getColumnIndex(Col_AuthenticatorType));
	}	
	
	/**
	 * The only numeric reader that returns an int, matching the INTEGER declaration of its column.
	 */
	public static int getUserVerification(Cursor c) {
		return c.getInt(c.getColumnIndex(Col_UserVerification));
	}
	
	public static short getKeyProtection(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_KeyProtection));
	}
	
	public static short getMatcherProtection(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_MatcherProtection));
	}	
	
	/**
	 * Returns a short although ASMAuthenticator keeps attachmentHint as an int; the widening
	 * assignment loses nothing.
	 */
	public static short getAttachmentHint(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_AttachmentHint));
	}
	
	public static boolean getIsSecondFactorOnly(Cursor c) {	
		int ret = c.getInt(c.getColumnIndex(Col_IsSecondFactorOnly));
		if (ret == 1) return true;
		return false;
	}		
	
	public static boolean getIsRoamingAuthenticator(Cursor c) {	
		int ret = c.getInt(c.getColumnIndex(Col_IsRoamingAuthenticator));
		if (ret == 1) return true;
		return false;
	}		
	
	public static String getSupportedExtensionIds(Cursor c) {
		return c.getString(c.getColumnIndex(Col_SupportedExtensionIds));
	}
	
	public static short getTCDisplay(Cursor c) {
		return c.getShort(c.getColumnIndex(Col_TCDisplay));
	}
	
	public static String getTCContentType(Cursor c) {
		return c.getString(c.getColumnIndex(Col_TCContentType));
	}
	
	public static String getTCPNGs(Cursor c) {
		return c.getString(c.getColumnIndex(Col_TCPNGs));
	}
	
	public static String getTitle(Cursor c) {
		return c.getString(c.getColumnIndex(Col_Title));
	}
	
	public static String getDescription(Cursor c) {
		return c.getString(c.getColumnIndex(Col_Description));
	}
	
	public static String getIcon(Cursor c) {
		return c.getString(c.getColumnIndex(Col_Icon));
	}
}
