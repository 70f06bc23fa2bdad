/*
 * Stores the authenticator-side state in one SQLite database with three tables: authenticator
 * records, registration records, and a configuration table read as a single row holding the ASM
 * token, the next authenticator index and a UV token. A lazily created singleton opens one
 * writable connection in its constructor, and every method works through that shared handle.
 * Mapping between columns and model objects is handed to the static DAO helpers, which also supply
 * the schema statements used in onCreate. Lookups and updates catch their exceptions and report
 * failure as null, false or -1 instead of throwing. Transactions are left to the caller through
 * thin wrappers: beginTransaction, then the work, then setTransactionSuccessful, then
 * endTransaction.
 */
package etri.fido.auth.common.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;

public class ASMDBHelper extends SQLiteOpenHelper 
{
	private static final String TAG = ASMDBHelper.class.getSimpleName();
	
	private static final String DB_NAME = "asm.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * every table and its data.
	 */
	private static final int DB_VERSION = 1;

	
	/**
	 * Process-wide instance, set once by getInstance and never cleared.
	 */
	private static ASMDBHelper dbHelper = null;
	/**
	 * The single writable connection every query and update runs on; it is opened in the
	 * constructor, so schema creation has already happened before any public method can be called.
	 */
	private SQLiteDatabase m_db = null;
	
	
	/*******************************************************
	 * public method
	 *******************************************************/
	public static String getDBName(){
		return DB_NAME;
	}
	
	/**
	 * synchronized so that two threads racing on the first call cannot build two helpers with two
	 * connections; the context is used only by the call that creates the instance, and later calls
	 * ignore it.
	 */
	public static synchronized ASMDBHelper getInstance(Context context){
		if (dbHelper == null){
			dbHelper = new ASMDBHelper(context);
			if ( FIDODebug.Debug )Logger.i(TAG, "ASM Auth DB");
		}
		
		
		return dbHelper;
	}
	
	private ASMDBHelper(Context context) 
	{
		super(context, DB_NAME, null, DB_VERSION);
		// Opening the writable database here runs onCreate on a fresh file, or onUpgrade when the
		// stored version differs, so the tables exist before the instance is returned.
		m_db = getWritableDatabase();
		// SQLite leaves foreign-key enforcement off on each new connection, so it is turned on for
		// this connection; any foreign keys declared in the DAO create statements are enforced
		// only through m_db.
		m_db.execSQL("PRAGMA foreign_keys=ON;");
	}
	
	
	/**
	 * Starts a transaction on the shared connection; the caller must end it with endTransaction,
	 * or the connection keeps the transaction open for every later call.
	 */
	public void beginTransaction(){
		m_db.beginTransaction();
	}
	
	public void close(){
		m_db.close();
	}
	
	/**
	 * Returns false only for a null argument or an exception; the number of deleted rows is
	 * ignored, so a call that matches nothing still returns true.
	 */
	public boolean deleteASMRegisterInfo(String appId, String keyId)
	{
		if ( appId == null ){
			if( FIDODebug.Debug )Logger.e(TAG, "deleteASMRegisterInfo : appId가 null임");
			return false;
		}
		if ( keyId == null ){
			if( FIDODebug.Debug )Logger.e(TAG, "deleteASMRegisterInfo : keyId가 null임");
			return false;
		}
		
		try {
			String whereClause = ( new StringBuilder("appid").append(" = ?")
									.append(" and ").append("keyid").append(" = ?") ).toString();
			m_db.delete("registerinfotbl", whereClause, new String[] { appId, keyId });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;		
	}
	
	
	
	
	
	/**
	 * String.valueOf turns a null aaid into the text "null", which is then bound as an ordinary
	 * value; as above, true is returned whatever the number of rows removed.
	 */
	public boolean deleteAuthenticator(String aaid)
	{
		try {
			String whereClause = ( new StringBuilder("aaid").append(" = ?") ).toString();
			m_db.delete("authenticatorinfotbl", whereClause, new String[] { String.valueOf(aaid) });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;		
	}
	
	
	
	
	
	/**
	 * Commits if setTransactionSuccessful was called since beginTransaction; otherwise every
	 * change made inside the transaction is rolled back.
	 */
	public void endTransaction(){
		m_db.endTransaction();
	}
	
	
	/**
	 * Returns every authenticator row ordered by aaid, or null when the table is empty or the
	 * query fails; an empty array is never returned.
	 */
	public ASMAuthenticator[] getAllAuthenticators()
	{
		Cursor cursor = null;
		
		try {
			cursor = m_db.query("authenticatorinfotbl", null,
								null, null, null, null, "aaid");
			int authenticatorCnt = cursor.getCount();
			
			if ( authenticatorCnt > 0 )
			{
				ArrayList<ASMAuthenticator> authList = new ArrayList<ASMAuthenticator>();
				cursor.moveToFirst();
				
				do {
					ASMAuthenticator asmAuth = getASMAuthenticator(cursor);
					authList.add(asmAuth);
			    } while (cursor.moveToNext());
				
				// The array is sized from the cursor count, so toArray fills it in place and
				// returns that same array.
				ASMAuthenticator[] authenticators = new ASMAuthenticator[authenticatorCnt];
				authenticators = authList.toArray(authenticators);
				return authenticators;
			}
			else
			{
				if (FIDODebug.Debug)Logger.e(TAG, "getAllAuthenticators : 등록된 인증장치가 없음");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
	}
	
	
	/**
	 * Finds the distinct app ids registered for one aaid, caller id and persona id combination; a
	 * null argument is bound as the text "null" by String.valueOf.
	 */
	public String[] getAppIds(String aaid, String callerId, String personaId)
	{
		Cursor cursor = null;
		
		String appIds[];
		
		try {
			String whereClause = ( new StringBuilder("aaid").append(" = ? and ")
											 .append("callerid").append(" = ? and ")
											 .append("personaid").append(" = ?") ).toString();
			String[] columns = { "appid" };
			// distinct appid values only
			cursor = m_db.query(true, "registerinfotbl", columns,
					whereClause, new String[] { String.valueOf(aaid), String.valueOf(callerId), String.valueOf(personaId) },
					null, null, null, null);
		
			// An empty result returns null, not an empty array, so callers must check for null.
			if ( !cursor.moveToFirst() ) return null;
		
			int appIdCnt = cursor.getCount();
			// Sized from the row count; the do-while then writes one entry per row, so i ends
			// equal to appIdCnt.
			appIds = new String[appIdCnt];
		
			int i = 0;
			do
			{
				appIds[i] = ASMRegisterInfoDAO.getAppId(cursor);
				++i;
			}	while(cursor.moveToNext());

			return appIds;
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
		
	}
	
	
	/**
	 * Builds a model from the row the cursor is currently on; the caller must already have
	 * positioned it, as the three lookup methods do with moveToFirst.
	 */
	private ASMAuthenticator getASMAuthenticator(Cursor cursor)
	{
		ASMAuthenticator asmAuth = new ASMAuthenticator();
		asmAuth.setAAID(ASMAuthenticatorDAO.getAAID(cursor));
		asmAuth.setAuthenticatorIndex(ASMAuthenticatorDAO.getAuthenticatorIndex(cursor));
		asmAuth.setAsmVersions(ASMAuthenticatorDAO.getASMVersions(cursor));
		asmAuth.setUserEnrolled(ASMAuthenticatorDAO.getIsUserEnrolled(cursor));
		asmAuth.setHasSettings(ASMAuthenticatorDAO.getHasSettings(cursor));
		asmAuth.setAssertionscheme(ASMAuthenticatorDAO.getAssertionScheme(cursor));
		asmAuth.setAuthenticationAlg(ASMAuthenticatorDAO.getAuthenticationAlg(cursor));
		asmAuth.setAttestationTypes(ASMAuthenticatorDAO.getAttestationTypes(cursor));
		asmAuth.setUserVerification(ASMAuthenticatorDAO.getUserVerification(cursor));
		asmAuth.setKeyProtection(ASMAuthenticatorDAO.getKeyProtection(cursor));
		asmAuth.setMatcherProtection(ASMAuthenticatorDAO.getMatcherProtection(cursor));
		asmAuth.setAttachmentHint(ASMAuthenticatorDAO.getAttachmentHint(cursor));
		asmAuth.setSecondFactorOnly(ASMAuthenticatorDAO.getIsSecondFactorOnly(cursor));
		asmAuth.setRoamingAuthenticator(ASMAuthenticatorDAO.getIsRoamingAuthenticator(cursor));
		asmAuth.setSupportedExtensionIds(ASMAuthenticatorDAO.getSupportedExtensionIds(cursor));
		asmAuth.setTCDisplay(ASMAuthenticatorDAO.getTCDisplay(cursor));
		asmAuth.setTCContentType(ASMAuthenticatorDAO.getTCContentType(cursor));
		asmAuth.setTCPNGs(ASMAuthenticatorDAO.getTCPNGs(cursor));
		asmAuth.setTitle(ASMAuthenticatorDAO.getTitle(cursor));
		asmAuth.setDescription(ASMAuthenticatorDAO.getDescription(cursor));
		asmAuth.setIcon(ASMAuthenticatorDAO.getIcon(cursor));
		
		return asmAuth;
	}
	
	
	/**
	 * Looks up by index and requires exactly one match; no row, or two rows sharing an index, both
	 * give null.
	 */
	public ASMAuthenticator getASMAuthenticator(short authenticatorIndex)
	{
		Cursor cursor = null;
		
		try {
			// The index is appended as a number rather than bound; for authenticatorIndex 3 the
			// clause is "authenticatorindex = 3", and a short can only produce digits and a sign.
			String whereClause = ( new StringBuilder("authenticatorindex = ").append(authenticatorIndex) ).toString();
			cursor = m_db.query("authenticatorinfotbl", null,
					whereClause, null, null, null, null);
			
			if ( cursor.getCount() == 1 )
			{
				cursor.moveToFirst();
				ASMAuthenticator auth = getASMAuthenticator(cursor);				
				
				return auth;
			}
			else
			{
				if ( FIDODebug.Debug )Logger.e(TAG, new StringBuilder("getAuthenticator : ").append(authenticatorIndex).append("인덱스 인증장치가 조회되지 않음").toString());
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Same single-match rule as the index lookup, but the aaid is bound as a parameter.
	 */
	public ASMAuthenticator getASMAuthenticator(String aaid)
	{
		Cursor cursor = null;
		
		try {
			String whereClause = ( new StringBuilder("aaid").append(" = ?") ).toString();
			cursor = m_db.query("authenticatorinfotbl", null,
					whereClause, new String[] { String.valueOf(aaid) }, null, null, null);
			
			if ( cursor.getCount() == 1 )
			{
				cursor.moveToFirst();
				ASMAuthenticator auth = getASMAuthenticator(cursor);				
				
				return auth;
			}
			else
			{
				if ( FIDODebug.Debug )Logger.e(TAG, new StringBuilder("getAuthenticator : ").append(aaid).append(" 인증장치가 조회되지 않음").toString());
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return null;
	}
	
	
	/**
	 * configtbl is treated as one row: zero rows or more than one both return null, and the three
	 * token and index fields are read from that row.
	 */
	public ASMConfig getASMConfig()
	{
		Cursor cursor = null;
		
		ASMConfig asmConfig;
		
		try{
			cursor = m_db.query("configtbl", null,
					null, null, null, null, null);

			if (cursor.getCount() == 1)
			{
				asmConfig = new ASMConfig();
				cursor.moveToFirst();
				asmConfig.setAsmToken(ASMConfigDAO.getAsmToken(cursor));
				asmConfig.setAuthIndex(ASMConfigDAO.getAuthIndex(cursor));
				asmConfig.setUvToken(ASMConfigDAO.getUVToken(cursor));

				return asmConfig;
			}
			else
			{
				if(FIDODebug.Debug)Logger.e(TAG, "getASMConfig : asmconfig 정보가 없음");
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
	}
	
	
	/**
	 * Looks up one registration by app id and key id; null arguments are rejected before any query
	 * is made.
	 */
	public ASMRegisterInfo getASMRegisterInfo(String appId, String keyId)
	{
		if ( appId == null ){
			if( FIDODebug.Debug )Logger.e(TAG, "getASMRegisterInfo : appId가 null임");
			return null;
		}
		if ( keyId == null ){
			if( FIDODebug.Debug )Logger.e(TAG, "getASMRegisterInfo : keyId가 null임");
			return null;
		}
		
		Cursor cursor = null;
		
		try {
			String whereClause = ( new StringBuilder("appid").append(" = ? and ")
											.append("keyid").append(" = ?") ).toString();
			cursor = m_db.query("registerinfotbl", null,
											whereClause, new String[] { appId, keyId }, null, null, null);
			
			int registerInfoCnt = cursor.getCount();
			
			// No match returns null without logging, while more than one match is logged and also
			// returns null, so duplicates look the same as absence to the caller.
			if ( registerInfoCnt == 0 ) return null;
			else if ( registerInfoCnt == 1 )
			{
				ASMRegisterInfo registerInfo = new ASMRegisterInfo();
				cursor.moveToFirst();
				registerInfo.setAAID(ASMRegisterInfoDAO.getAAID(cursor));
				registerInfo.setCallerId(ASMRegisterInfoDAO.getCallerId(cursor));
				registerInfo.setPersonaId(ASMRegisterInfoDAO.getPersonaId(cursor));
				registerInfo.setAppId(ASMRegisterInfoDAO.getAppId(cursor));
				registerInfo.setKeyHandle(ASMRegisterInfoDAO.getKeyHandle(cursor));
				registerInfo.setKeyId(ASMRegisterInfoDAO.getKeyId(cursor));
				registerInfo.setCurrentTimeStamp(ASMRegisterInfoDAO.getCurrentTimeStamp(cursor));

				return registerInfo;
			}
			else
			{
				if( FIDODebug.Debug )
					Logger.e(TAG, new StringBuilder("getASMRegisterInfo :  AppId (")
										.append(appId).append("), KeyId (")
										.append(keyId).append(")에 해당하는 RegisterInfo가 없거나 또는 2개 이상임")
										.toString() );
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Reads only the ASM token, under the same one-row rule for configtbl as getASMConfig.
	 */
	public byte[] getASMToken()
	{
		Cursor cursor = null;
		
		try{
			cursor = m_db.query("configtbl", null,
					null, null, null, null, null);

			if (cursor.getCount() == 1){
				cursor.moveToFirst();
				return ASMConfigDAO.getAsmToken(cursor);
			}else{
				if(FIDODebug.Debug)Logger.e(TAG, "getASMConfig : asmconfig 정보가 없음");
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
	}
	
	
	/**
	 * -1 is the failure value for both a missing or duplicated config row and an exception, so
	 * callers must test for it before using the result as an index.
	 */
	public short getAuthIndex()
	{
		Cursor cursor = null;
		
		try{
			cursor = m_db.query("configtbl", null,
					null, null, null, null, null);

			if (cursor.getCount() == 1){
				cursor.moveToFirst();
				return ASMConfigDAO.getAuthIndex(cursor);
			}else{
				if(FIDODebug.Debug)Logger.e(TAG, "getASMConfig : asmconfig 정보가 없음");
				return -1;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return -1;
	}

	
	/**
	 * Matches on all five registration fields and returns the key handle only when exactly one row
	 * matches; zero rows, several rows or an error give null.
	 */
	public String getKeyHandle(String aaid, String appId, String callerId, String personaId, String keyId)
	{
		Cursor cursor = null;
		
		try {
			
			String whereClause = ( new StringBuilder("aaid").append(" = ? and ")
											.append("appid").append(" = ? and ")
											.append("callerid").append(" = ? and ")
											.append("personaid").append(" = ? and ")
											.append("keyid").append(" = ?") ).toString();
			cursor = m_db.query("registerinfotbl", null,
					whereClause, new String[] { String.valueOf(aaid), String.valueOf(appId), String.valueOf(callerId),
							String.valueOf(personaId), String.valueOf(keyId) }, null, null, null);
			
			int registerInfoCnt = cursor.getCount();
			
			if ( registerInfoCnt == 0 ) return null;
			else if ( registerInfoCnt == 1 )
			{
				cursor.moveToFirst();
				return ASMRegisterInfoDAO.getKeyHandle(cursor);
			}
			else
			{
				if( FIDODebug.Debug )
					Logger.e(TAG, new StringBuilder("getASMRegisterInfo :  AppId (")
										.append(appId).append("), KeyId (")
										.append(keyId).append(")에 해당하는 KeyHandle이 2개 이상임")
										.toString() );
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Collects the key handle of each row that matches the four fields, in cursor order; an empty
	 * result gives null.
	 */
	public String[] getKeyHandles(String aaid, String appId, String callerId, String personaId)
	{
		Cursor cursor = null;
		
		String keyHandles[];
		
		try {
			String whereClause = ( new StringBuilder("aaid").append(" = ? and ")
											 .append("appid").append(" = ? and ")
											 .append("callerid").append(" = ? and ")
											 .append("personaid").append(" = ?") ).toString();
			cursor = m_db.query("registerinfotbl", null,
					whereClause, new String[] { String.valueOf(aaid), String.valueOf(appId), String.valueOf(callerId),
							String.valueOf(personaId) }, null, null, null);
		
			if ( !cursor.moveToFirst() ) return null;
		
			int keyHandleCnt = cursor.getCount();
			keyHandles = new String[keyHandleCnt];
		
			int i = 0;
			do
			{
				keyHandles[i] = ASMRegisterInfoDAO.getKeyHandle(cursor);
				++i;
			}	while(cursor.moveToNext());

			return keyHandles;
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
		
	}
	
	
	/**
	 * Returns the key id of each registration for this aaid and app id, or null when there is
	 * none.
	 */
	public String[] getKeyIds(String aaid, String appId)
	{
		Cursor cursor = null;
		
		String keyIds[];
		
		try {
			String whereClause = ( new StringBuilder("aaid").append(" = ? and ")
											.append("appid").append(" = ?") ).toString();
			cursor = m_db.query("registerinfotbl", null,
					whereClause, new String[] { String.valueOf(aaid), String.valueOf(appId) }, null, null, null);
		
			if ( !cursor.moveToFirst() ) return null;
		
			int keyIdCnt = cursor.getCount();
			keyIds = new String[keyIdCnt];
		
			int i = 0;
			do
			{
				keyIds[i] = ASMRegisterInfoDAO.getKeyId(cursor);
				++i;
			}	while(cursor.moveToNext());

			return keyIds;
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
		
	}
	
	
	/**
	 * Reads only the UV token, with the same one-row rule for configtbl.
	 */
	public byte[] getUVToken()
	{
		Cursor cursor = null;
		
		try{
			cursor = m_db.query("configtbl", null,
					null, null, null, null, null);

			if (cursor.getCount() == 1){
				cursor.moveToFirst();
				return ASMConfigDAO.getUVToken(cursor);
			}else{
				if(FIDODebug.Debug)Logger.e(TAG, "getASMConfig : asmconfig 정보가 없음");
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}

		return null;
	}
	
	
	/**
	 * Booleans are written as 1 or 0 because SQLite has no boolean column type; the DAO getters
	 * used in getASMAuthenticator read them back from those values.
	 */
	public boolean insertASMAuthenticator(ASMAuthenticator authenticator)
	{
		ContentValues values = new ContentValues();
		
		values.put("aaid", authenticator.getAAID());
		values.put("authenticatorindex", authenticator.getAuthenticatorIndex());
		values.put("asmversions", authenticator.getAsmVersions());
		
		if ( authenticator.isUserEnrolled() )
			values.put("isuserenrolled", 1);
		else
			values.put("isuserenrolled", 0);
		
		if ( authenticator.isHasSettings() )
			values.put("hassettings", 1);
		else
			values.put("hassettings", 0);
		
		values.put("assertionscheme", authenticator.getAssertionscheme());
		values.put("authenticationalg", authenticator.getAuthenticationAlg());
		values.put("attestationtypes", authenticator.getAttestationTypes());
		values.put("userverification", authenticator.getUserVerification());
		values.put("keyprotection", authenticator.getKeyProtection());
		values.put("matcherprotection", authenticator.getMatcherProtection());
		values.put("attachmenthint", authenticator.getAttachmentHint());
		
		if ( authenticator.isSecondFactorOnly() )
			values.put("issecondfactoronly", 1);
		else
			values.put("issecondfactoronly", 0);
		
		if ( authenticator.isRoamingAuthenticator() )
			values.put("isroamingauthenticator", 1);
		else
			values.put("isroamingauthenticator", 0);
		
		values.put("supportedextensionids", authenticator.getSupportedExtensionIds());
		values.put("tcdisplay", authenticator.getTCDisplay());
		values.put("tccontenttype", authenticator.getTCContentType());
		values.put("tcpngs", authenticator.getTCPNGs());
		values.put("title", authenticator.getTitle());
		values.put("description", authenticator.getDescription());
		values.put("icon", authenticator.getIcon());
		
		// insertOrThrow raises an exception on a constraint failure, such as a foreign-key or
		// uniqueness violation, and the catch turns that into false; the -1 test covers a failed
		// insert that does not throw.
		try{
			// 인증장치 정보를 DB에 추가
			if(  m_db.insertOrThrow("authenticatorinfotbl", null, values) != -1 )
				return true;
			else
				return false;
			
		 }catch (Exception e) {
			  e.printStackTrace();
			  return false;
		 }
	}
	
	
	/**
	 * Maps each registration field to its column; constraint violations are reported as false in
	 * the same way as for authenticators.
	 */
	public boolean insertRegisterInfo(ASMRegisterInfo registerInfo)
	{
		ContentValues values = new ContentValues();
		
		values.put("aaid", registerInfo.getAAID());
		values.put("callerid", registerInfo.getCallerId());
		values.put("personaid", registerInfo.getPersonaId());
		values.put("appid", registerInfo.getAppId());
		values.put("keyhandle", registerInfo.getKeyHandle());
		values.put("keyid", registerInfo.getKeyId());
		values.put("currenttimestamp", registerInfo.getCurrentTimeStamp());

		try{
			// 레지스터된 정보를 입력
			if(  m_db.insertOrThrow("registerinfotbl", null, values) != -1 )
				return true;
			else
				return false;
		 }catch (Exception e) {
			e.printStackTrace();
			return false;
		 }
	}
	
	/**
	 * Counts the rows with this aaid; any count above zero means installed.
	 */
	public boolean isAAIDAuthenticatorInstalled(String aAID)
	{
		Cursor cursor = null;
		
		int authenCnt = 0;
		
		try {
			
			String whereClause = ( new StringBuilder("aaid").append(" = ?") ).toString();
			
			cursor = m_db.query("authenticatorinfotbl", null, whereClause,
											new String[] { String.valueOf(aAID) }, null, null, null);
			
			authenCnt = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			// a failed lookup is reported as installed
			return true;
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		if ( authenCnt == 0 ) return false;
		else return true;
	}
	

	
	/*******************************************************
	 * override method
	 *******************************************************/
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// SQLiteOpenHelper calls this only when the database file has no schema version yet, and
		// runs it inside its own transaction, so a failing statement leaves no partial schema.
		if ( FIDODebug.Debug )Logger.i(TAG, "ASM DB onCreate");
		
	    // Order matters: each table is created before the indexes on it, and configtbl is created
	    // before the DAO statement that inserts into it.
	    db.execSQL(ASMAuthenticatorDAO.getCreateStatement());
		db.execSQL(ASMRegisterInfoDAO.getCreateStatement());
		db.execSQL(ASMRegisterInfoDAO.getCreateAAIDIndexStatement());
		db.execSQL(ASMRegisterInfoDAO.getCreateAppIdIndexStatement());
		db.execSQL(ASMConfigDAO.getCreateStatement());
		db.execSQL(ASMConfigDAO.getInsertASMTokenSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// 업그레이드(현재는 기존 테이블을 삭제하고 다시 생성하는 방식으로 함)
		db.execSQL("DROP TABLE IF EXISTS authenticatorinfotbl");
		// All registrations, authenticators and tokens are lost on any version change, because
		// onCreate rebuilds the tables empty apart from its config insert.
		db.execSQL("DROP TABLE IF EXISTS registerinfotbl");
		db.execSQL("DROP TABLE IF EXISTS configtbl");
		
		// 테이블 다시 생성하기
		onCreate(db);
	}

	/**
	 * Must be called after beginTransaction and before endTransaction, with no database work in
	 * between, or endTransaction rolls the changes back.
	 */
	public void setTransactionSuccessful(){
		m_db.setTransactionSuccessful();
	}
	
	/**
	 * Returns true only when exactly one row was changed; an unknown aaid gives false, and so do
	 * several rows sharing the aaid, even though those rows were still updated.
	 */
	public boolean updateAuthenticatorIndex(String aaid, short authIndex)
	{
		try {
			
			ContentValues values = new ContentValues();
			String whereClause = ( new StringBuilder("aaid").append(" = ?") ).toString();
			values.put("authenticatorindex", authIndex);
			
			if( m_db.update("authenticatorinfotbl", values, whereClause, new String[] { String.valueOf(aaid) }) == 1 )
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * With no where clause every configtbl row gets the new index, so true means the table held
	 * exactly one row.
	 */
	public boolean updateNextAuthIndex(short authIndex)
	{
		try {
			
			ContentValues values = new ContentValues();
			values.put("authindex", authIndex );
			
			if( m_db.update("configtbl", values, null, null) == 1 )
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Replaces the UV token in every configtbl row; as with the index update, true only when
	 * exactly one row was changed.
	 */
	public boolean updateUVToken(byte [] uvToken){
		try {
			
			ContentValues values = new ContentValues();
			values.put("uvtoken", uvToken );
			
			if( m_db.update("configtbl", values, null, null) == 1 )
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Unlike the other methods, this logs on every call without checking FIDODebug.Debug, and it
	 * reports on the shared connection's transaction state.
	 */
	public boolean inTransaction() {
		if ( m_db.inTransaction() )
		{
			Logger.d(TAG, "inTransaction() true");
			return true;
		}
		else
		{
			Logger.d(TAG, "inTransaction() false");
			return false;
		}
	}

}
