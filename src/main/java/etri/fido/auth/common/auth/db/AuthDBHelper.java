/*
 * Stores a software FIDO UAF authenticator's state in a local SQLite database: authenticator rows
 * built from a metadata statement, attestation certificates, PNG display characteristics with
 * their palette entries, registered key records and a single configuration row. One process-wide
 * instance, obtained through getInstance, holds one writable connection. Every query, insert,
 * update and delete goes through that connection, and the beginTransaction,
 * setTransactionSuccessful and endTransaction wrappers let callers group several of these calls on
 * it. Rows of every table are tied together by the aaid blob, which lookups match by writing its
 * bytes as a hex blob literal into the where clause. insertAuthenticatorInfo is the registration
 * path: it builds an Authenticator from metadata, then writes the authenticator row, its
 * certificates and its PNG rows in that order.
 */
package etri.fido.auth.common.auth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;
import etri.fido.auth.common.uaf.metadata.rgbPalletteEntry;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate when auth_sw.db does not exist yet and
 * onUpgrade when the stored version is below DB_VERSION.
 */
public class AuthDBHelper extends SQLiteOpenHelper {
	private static final String TAG = AuthDBHelper.class.getSimpleName();
	/**
	 * Lazily created singleton. getInstance is synchronized so concurrent first calls cannot build
	 * two helpers, and the Context of the first call is the one kept.
	 */
	private static AuthDBHelper dbHelper = null;
	private static final String DB_NAME = "auth_sw.db";
	public static String getDBName(){
		return DB_NAME;
	}
	/**
	 * Version handed to SQLiteOpenHelper. Raising it makes the platform call onUpgrade, which
	 * drops every table here and rebuilds them empty.
	 */
	private static final int DB_VERSION = 1;
	// 모든 작업이 같은 연결(트랜잭션)을 쓰도록 하나의 writable DB를 유지함
	private SQLiteDatabase m_db = getWritableDatabase();
	public static synchronized AuthDBHelper getInstance(Context context){
		if(dbHelper == null){
			dbHelper = new AuthDBHelper(context);
		}
		return dbHelper;
	}
	/**
	 * Private, so instances come only from getInstance. Java runs the m_db field initializer after
	 * super returns and before this body. The database is therefore already open, and onCreate or
	 * onUpgrade has already run if needed, when foreign key enforcement is switched on for the
	 * connection.
	 */
	private AuthDBHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
		m_db.execSQL("PRAGMA foreign_keys=ON;");
	}
	/**
	 * Starts a transaction on the shared connection. Every later helper call uses m_db, so it
	 * joins this transaction until endTransaction, and the work is committed only if
	 * setTransactionSuccessful was called before that.
	 */
	public void beginTransaction(){
		m_db.beginTransaction();
	}
	public void close(){
		m_db.close();
	}
	/**
	 * Builds an unsaved Authenticator from the metadata plus the caller's keys and numbers, with
	 * the registration counter starting at 0. It returns null if the metadata lists no attestation
	 * types or lists any value other than the two handled codes. The scan stops at the first such
	 * value, so an authenticator is produced only when every listed type is recognised.
	 */
	private Authenticator createAuthenticator(MetadataStatement metadata,
			byte[] attestPrivateKey, byte[] wrapKey, short authenticatorType,
			byte maxKeyHandles, short userVerification) {
		Authenticator authenticator = new Authenticator();
		authenticator.setAAID(metadata.getAaid().getBytes());
		authenticator.setAttestPrivKey(attestPrivateKey);
		authenticator.setWrapKey(wrapKey);
		authenticator.setRegCounter(0);
		authenticator.setAuthenticatorType(authenticatorType);
		authenticator.setMaxKeyHandles(maxKeyHandles);
		authenticator.setUserVerification(userVerification);
		authenticator.setKeyProtection(metadata.getKeyProtection());
		authenticator.setMatcherProtection(metadata.getMatcherProtection());
		authenticator.setAuthenticatorVersion(metadata.getAuthenticatorVersion());
		authenticator.setTCDisplay(metadata.getTcDisplay());
		authenticator.setAuthenticationAlg(metadata.getAuthenticationAlgorithm());
		authenticator.setPublicKeyAlgandEncoding(metadata.getPublicKeyAlgAndEncoding());
		authenticator.setContentType(metadata.getTcDisplayContentType().getBytes());
		short[] attestationTypes = metadata.getAttestationTypes();
		if(attestationTypes == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "createAuthenticator : AttestationType이 null임");
			}
			return null;
		}
		else{
			Logger.e(TAG, "createAuthenticator attestationTypes size : "+attestationTypes.length);
			// Each recognised code only switches on its own flag. A list holding both codes gives
			// an authenticator with both flags set, and a repeated code just sets the same flag
			// again.
			for(int i=0;i<attestationTypes.length;i++){
				if(attestationTypes[i] == 15879){ // basic full attestation
					authenticator.setAttestationFull(true);
				}
				else if(attestationTypes[i] == 15880){ // basic surrogate attestation
					authenticator.setAttestationSurrogate(true);
				}
				else{
					if(FIDODebug.Debug){
						Logger.e(TAG, "createAuthenticator : AttestationType이 정의되지 않은 값임 : "+attestationTypes[i]);
					}
					return null;
				}
			}
		}
		return authenticator;
	}
	/**
	 * Removes the authenticator row whose aaid blob matches. The row count from delete is ignored,
	 * so true comes back even when no row matched, and false only when an exception is thrown.
	 */
	public boolean deleteAuthenticator(byte[] aaid) {
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			// x'...' is SQLite's blob literal, so the hex text is compared as bytes against the
			// stored aaid blob rather than as a string; the other lookups here build their where
			// clauses the same way.
			String where = "aaid"+" = "+"x'"+strAAID+"'";
			m_db.delete("authenticatortbl", where, null);
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Deletes the key record for one aaid and keyid pair, both of which must be non-null. As in
	 * deleteAuthenticator, the result reports only whether an exception occurred, not whether a
	 * row was removed.
	 */
	public boolean deleteKeyInfo(byte[] aaid, byte[] keyId) {
		if(aaid == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "deleteKeyInfo : aaid가 null임");
			}
			return false;
		}
		if(keyId == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "deleteKeyInfo : keyId가 null임");
			}
			return false;
		}
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String strKeyId = ByteHelper.byteArrayToHexString(keyId);
			String where = "aaid"+" = "+"x'"+strAAID+"'"
			+" and "+"keyid"+" = "+"x'"+strKeyId+"'";
			m_db.delete("keyinfotbl", where, null);
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Ends the transaction started by beginTransaction. It commits if setTransactionSuccessful was
	 * called in between and rolls back otherwise.
	 */
	public void endTransaction(){
		m_db.endTransaction();
	}
	/**
	 * Reads every authenticator row ordered by aaid and converts each one through
	 * getAuthenticator(Cursor). It returns null, not an empty array, when the table is empty or
	 * the query fails, so callers must test for null.
	 */
	public Authenticator[] getAllAuthenticators() {
		Cursor cursor = null;
		try{
			cursor = m_db.query("authenticatortbl", null, null, null, null, null, "aaid");
			int authenticatorCnt = cursor.getCount();
			if(authenticatorCnt > 0){
				ArrayList<Authenticator> authList = new ArrayList<Authenticator>();
				// moveToFirst is needed because a fresh cursor sits before the first row. The
				// do-while is reached only when the count is above zero, so that first row exists.
				cursor.moveToFirst();
				do{
					Authenticator auth = getAuthenticator(cursor);
					authList.add(auth);
				}while(cursor.moveToNext());
				// The array is sized to the cursor count so toArray fills it in place; with 3 rows
				// the result holds exactly 3 entries in aaid order.
				Authenticator[] authenticators = new Authenticator[authenticatorCnt];
				authenticators = authList.toArray(authenticators);
				return authenticators;
			}
			else{
				if(FIDODebug.Debug){
					Logger.e(TAG, "getAllAuthenticators : 인증장치가 조회되지 않음");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Returns the certificates stored for an aaid, ordered by seq. insertAttestationCerts numbers
	 * them 0, 1, 2 and so on from its input array, so they come back in insertion order. No match,
	 * a null aaid or an error all give null.
	 */
	public byte[][] getAttestationCerts(byte[] aaid) {
		if(aaid == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "getAttestationCerts : aaid가 null임");
			}
			return null;
		}
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String where = "aaid"+" = "+"x'"+strAAID+"'";
			cursor = m_db.query("certtble", null, where, null, null, null, "seq");
			int certCnt = cursor.getCount();
			if(certCnt > 0){
				byte[][] certs = new byte[certCnt][];
				cursor.moveToFirst();
				int seq = 0;
				do{
					byte[] cert = AttestationCertDAO.getCert(cursor);
					certs[seq++] = cert; 
				}while(cursor.moveToNext());

				return certs;
			}
			else{
				if(FIDODebug.Debug){
					Logger.e(TAG, "getAttestationCerts : "+ByteHelper.byteArrayToHexString(aaid)+" 인증장치가 없음");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The configuration table is expected to hold exactly one row, which onCreate inserts with
	 * defaults. Zero rows or more than one row both give null.
	 */
	public AuthConfig getAuthConfig() {
		Cursor cursor = null;
		try{
			cursor = m_db.query("configtble", null,null,null, null, null, null);
			if(cursor.getCount() == 1){
				AuthConfig authConfig = new AuthConfig();
				cursor.moveToFirst();
				authConfig.setUserVerify(AuthConfigDAO.getUserVerify(cursor));
				authConfig.setTokenLifeTime(AuthConfigDAO.getTokenLifeTime(cursor));
				authConfig.setPassCode(AuthConfigDAO.getPassCode(cursor));
				authConfig.setTokenCreationTime(AuthConfigDAO.getTokenCreationTime(cursor));
				authConfig.setTokenValue(AuthConfigDAO.getTokenValue(cursor));
				return authConfig;
			}
			else{
				if(FIDODebug.Debug){
					Logger.e(TAG, "getAuthConfig : authconfig 정보가 없음");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Finds the authenticator whose stored one-byte index equals the argument. The byte is wrapped
	 * in a one-element array because insertAuthenticator and updateAuthenticatorIndex store the
	 * index as a one-byte blob, and the where clause must compare blob to blob. Null comes back
	 * unless exactly one row matches.
	 */
	public Authenticator getAuthenticator(byte authenticatorIndex) {
		Cursor cursor = null;
		try{
			byte[] baAuthenticatorIndex = new byte[1];
			baAuthenticatorIndex[0] = authenticatorIndex;
			String strAuthenticatorIndex = ByteHelper.byteArrayToHexString( baAuthenticatorIndex );
			String where = "authenticatorindex"+" = "+"x'"+strAuthenticatorIndex+"'";
			cursor = m_db.query("authenticatortbl", null, where, null, null, null, null);
			if(cursor.getCount() == 1){
				cursor.moveToFirst();
				Authenticator auth = getAuthenticator(cursor);
				return auth;
			}
			else{
				if(FIDODebug.Debug){
					Logger.e(TAG, "getAuthenticator : "+authenticatorIndex+"인덱스 인증장치가 조회되지 않음");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Looks up by aaid. A null aaid, no match or more than one match all yield null without
	 * logging.
	 */
	public Authenticator getAuthenticator(byte[] aaid) {
		if(aaid == null){
			return null;
		}
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String where = "aaid"+" = "+"x'"+strAAID+"'";
			cursor = m_db.query("authenticatortbl", null, where, null, null, null, null);
			if(cursor.getCount() != 1){
				return null;
			}
			cursor.moveToFirst();
			Authenticator auth = getAuthenticator(cursor);
			return auth;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	/**
	 * Maps the cursor's current row to an Authenticator. The caller must already have moved the
	 * cursor onto a row, and the cursor stays open and owned by the caller.
	 */
	private Authenticator getAuthenticator(Cursor cursor) {
		Authenticator auth = new Authenticator();
		auth.setAAID(AuthenticatorDAO.getAAID(cursor));
		auth.setAttestPrivKey(AuthenticatorDAO.getAttestPrivKey(cursor));
		auth.setWrapKey(AuthenticatorDAO.getWrapKey(cursor));
		auth.setRegCounter(AuthenticatorDAO.getRegCounter(cursor));
		auth.setAuthenticatorIndex(AuthenticatorDAO.getAuthenticatorIndex(cursor));
		auth.setAuthenticatorVersion(AuthenticatorDAO.getAuthenticatorVersion(cursor));
		auth.setAuthenticatorType(AuthenticatorDAO.getAuthenticatorType(cursor));
		auth.setMaxKeyHandles(AuthenticatorDAO.getMaxKeyHandles(cursor));
		auth.setUserVerification(AuthenticatorDAO.getUserVerification(cursor));
		auth.setKeyProtection(AuthenticatorDAO.getKeyProtection(cursor));
		auth.setMatcherProtection(AuthenticatorDAO.getMatcherProtection(cursor));
		auth.setTCDisplay(AuthenticatorDAO.getTCDisplay(cursor));
		auth.setAuthenticationAlg(AuthenticatorDAO.getAuthenticationAlg(cursor));
		auth.setPublicKeyAlgandEncoding(AuthenticatorDAO.getPublicKeyAlg(cursor));
		auth.setContentType(AuthenticatorDAO.getContentType(cursor));
		// insertAuthenticator stores the attestation flags as the integers 1 or 0; here only
		// exactly 1 reads as true and any other value as false.
		if(AuthenticatorDAO.getAttestationFull(cursor) == 1){
			auth.setAttestationFull(true);
		}
		else{
			auth.setAttestationFull(false);
		}
		if(AuthenticatorDAO.getAttestationSurrogate(cursor) == 1){
			auth.setAttestationSurrogate(true);
		}
		else{
			auth.setAttestationSurrogate(false);
		}
		return auth;
	}
	/**
	 * Returns the key record for an aaid and keyid pair only when exactly one row matches. The
	 * aaid and keyid set on the result are the caller's arrays, not values read back from the row;
	 * only the access token and sign counter come from the cursor.
	 */
	public KeyInfo getKeyInfo(byte[] aaid, byte[] keyId) {
		if(aaid == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "getKeyInfo : aaid가 null임");
			}
			return null;
		}
		if(keyId == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "getKeyInfo : keyId가 null임");
			}
			return null;
		}
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String strKeyId = ByteHelper.byteArrayToHexString(keyId);
			String where = "aaid"+" = "+"x'"+strAAID+"'"
			+" and "+"keyid"+" = "+"x'"+strKeyId+"'";
			cursor = m_db.query("keyinfotbl", null, where, null, null, null, null);
			int keyInfoCnt = cursor.getCount();
			Logger.e(TAG, "keyInfoCnt : "+keyInfoCnt);
			if(keyInfoCnt == 1){
				KeyInfo keyInfo = new KeyInfo();
				cursor.moveToFirst();
				keyInfo.setAAID(aaid);
				keyInfo.setKeyId(keyId);
				keyInfo.setkHAccessToken(KeyInfoDAO.getKHAccessToken(cursor));
				keyInfo.setSignCounter(KeyInfoDAO.getSignCounter(cursor));
				return keyInfo;
			}
			else{
				if(FIDODebug.Debug){
					Logger.e(TAG, "getKeyInfo : "+" AAID ("+ByteHelper.byteArrayToHexString(aaid)+"), KeyId ("+ByteHelper.byteArrayToHexString(keyId)+")에 해당하는 KeyInfo가 없거나 또는 2개 이상임");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
	/**
	 * Returns the palette entries of the PNG at position seq for this aaid. insertPNGs writes each
	 * palette row with its PNG's index as seq, so getPallettes(aaid, 0) gives the entries of the
	 * first PNG. Unlike most getters here, a null aaid or a database error raise AuthException,
	 * while no matching rows return null.
	 */
	public Pallette[] getPallettes(byte[] aaid, int seq) throws AuthException {
		if(aaid == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "getPallettes : aaid가 null임");
			}
			throw new AuthException("aaid가 null임");
		}
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String where = "aaid"+" = "+"x'"+strAAID+"'"+" and "+"seq"+" = "+seq;
			cursor = m_db.query("pallettetbl", null, where, null, null, null, "seq");
			int palletteCnt = cursor.getCount();
			if(palletteCnt > 0){
				Pallette[] pallettes = new Pallette[palletteCnt];
				cursor.moveToFirst();
				int i=0;
				do{
					Pallette pallette = new Pallette();
					pallette.setAAID(aaid);
					pallette.setSeq(PalletteDAO.getSeq(cursor));
					pallette.setR(PalletteDAO.getR(cursor));
					pallette.setG(PalletteDAO.getG(cursor));
					pallette.setB(PalletteDAO.getB(cursor));
					pallettes[i++] = pallette;
				}while(cursor.moveToNext());
				return pallettes;
			}
			else{
				return null;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Reads the PNG characteristics rows for an aaid in seq order, which matches the order of the
	 * metadata array given to insertPNGs. A null aaid or any error raises AuthException, and no
	 * rows returns null.
	 */
	public PNG[] getPNGs(byte[] aaid) throws AuthException {
		if(aaid == null){
			if(FIDODebug.Debug){
				Logger.e(TAG, "getPNGs : aaid가 null임");
			}
			throw new AuthException("aaid가 null임");
		}
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String where = "aaid"+" = "+"x'"+strAAID+"'";
			cursor = m_db.query("pngtbl", null, where, null, null, null, "seq");
			int pngCnt = cursor.getCount();
			if(pngCnt > 0){
				PNG[] pngs = new PNG[pngCnt];
				cursor.moveToFirst();
				int seq = 0;
				do{
					PNG png = new PNG();
					png.setAAID(aaid);
					png.setSeq(PNGDAO.getSeq(cursor));
					png.setWidth(PNGDAO.getWidth(cursor));
					png.setHeight(PNGDAO.getHeight(cursor));
					png.setBitDepth(PNGDAO.getBitDepth(cursor));
					png.setColorType(PNGDAO.getColorType(cursor));
					png.setCompression(PNGDAO.getCompression(cursor));
					png.setFilter(PNGDAO.getFilter(cursor));
					png.setInterlace(PNGDAO.getInterlace(cursor));
					pngs[seq++] = png;
				}while(cursor.moveToNext());
				return pngs;
			}
			else{
				return null;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Inserts one certtble row per certificate with seq set to its array index, so certs[0] gets
	 * seq 0. It stops at the first failed insert and returns false, leaving rows already written
	 * in place unless the caller's transaction is rolled back. An empty array inserts nothing and
	 * returns true.
	 */
	private boolean insertAttestationCerts(SQLiteDatabase db, byte[] aaid,
			byte[][] certs) {
		for(int i=0;i<certs.length;i++){
			ContentValues values = new ContentValues();
			values.put("aaid", aaid);
			values.put("seq", i);
			values.put("cert", certs[i]);
			try{
				if(db.insertOrThrow("certtble", null, values) != -1){
					continue;
				}
				else{
					return false;
				}
			}
			catch(SQLException e){
				e.printStackTrace();
				return false;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Writes one authenticatortbl row from the Authenticator's fields. Any insert failure is
	 * caught and reported as false.
	 */
	private boolean insertAuthenticator(SQLiteDatabase db,
			Authenticator authenticator) {
		ContentValues values = new ContentValues();
		values.put("aaid", authenticator.getAAID());
		// Single-byte values are stored as one-byte blobs, the form that getAuthenticator(byte)
		// matches and updateAuthenticatorIndex writes.
		byte[] authenticatorIndex = new byte[1];
		authenticatorIndex[0] = authenticator.getAuthenticatorIndex();
		values.put("authenticatorindex", authenticatorIndex);
		values.put("attestprivkey", authenticator.getAttestPrivKey());
		values.put("wrapkey", authenticator.getWrapKey());
		values.put("regcounter", authenticator.getRegCounter());
		values.put("authenticatorversion", authenticator.getAuthenticatorVersion());
		values.put("authenticatortype", authenticator.getAuthenticatorType());
		byte[] maxKeyHandles = new byte[1];
		maxKeyHandles[0] = authenticator.getMaxKeyHandles();
		values.put("maxkeyhandles", maxKeyHandles);
		values.put("userverification", authenticator.getUserVerification());
		values.put("keyprotection", authenticator.getKeyProtection());
		values.put("matcherprotection", authenticator.getMatcherProtection());
		values.put("tcdisplay", authenticator.getTCDisplay());
		values.put("authenticationalg", authenticator.getAuthenticationAlg());
		values.put("publickeyalg", authenticator.getPublicKeyAlgandEncoding());
		values.put("contenttype", authenticator.getContentType());
		Logger.d(TAG, "insertAuthenticator authenticator.getAAID() : "+authenticator.getAAID());
		Logger.d(TAG, "insertAuthenticator authenticator.getAuthenticatorIndex() : "+authenticator.getAuthenticatorIndex());
		Logger.d(TAG, "insertAuthenticator authenticator.getAttestPrivKey() : "+authenticator.getAttestPrivKey());
		Logger.d(TAG, "insertAuthenticator authenticator.getWrapKey() : "+authenticator.getWrapKey());
		Logger.d(TAG, "insertAuthenticator authenticator.getRegCounter() : "+authenticator.getRegCounter());
		Logger.d(TAG, "insertAuthenticator authenticator.getAuthenticatorVersion() : "+authenticator.getAuthenticatorVersion());
		Logger.d(TAG, "insertAuthenticator authenticator.getAuthenticatorType() : "+authenticator.getAuthenticatorType());
		Logger.d(TAG, "insertAuthenticator maxKeyHandles : "+maxKeyHandles);
		Logger.d(TAG, "insertAuthenticator authenticator.getUserVerification() : "+authenticator.getUserVerification());
		Logger.d(TAG, "insertAuthenticator authenticator.getKeyProtection() : "+authenticator.getKeyProtection());
		Logger.d(TAG, "insertAuthenticator authenticator.getMatcherProtection() : "+authenticator.getMatcherProtection());
		Logger.d(TAG, "insertAuthenticator authenticator.getTCDisplay() : "+authenticator.getTCDisplay());
		Logger.d(TAG, "insertAuthenticator authenticator.getAuthenticationAlg() : "+authenticator.getAuthenticationAlg());
		Logger.d(TAG, "insertAuthenticator authenticator.getPublicKeyAlgandEncoding() : "+authenticator.getPublicKeyAlgandEncoding());
		Logger.d(TAG, "insertAuthenticator authenticator.getContentType() : "+authenticator.getContentType());
		// The flags are written as 1 or 0, the encoding getAuthenticator(Cursor) reads back, where
		// only 1 means true.
		if(authenticator.isAttestationFull()){
			values.put("attestfull", 1);
			Logger.d(TAG, "authenticator.isAttestationFull() == true");
		}
		else{
			values.put("attestfull", 0);
			Logger.d(TAG, "authenticator.isAttestationFull() == false");
		}
		if(authenticator.isAttestationSurrogate()){
			values.put("attestsurrogate", 1);
			Logger.d(TAG, "authenticator.isAttestationSurrogate() == true");
		}
		else{
			values.put("attestsurrogate", 0);
			Logger.d(TAG, "authenticator.isAttestationSurrogate() == false");
		}
		Logger.d(TAG, "insertAuthenticator values : "+values);
		try{
			if(db.insertOrThrow("authenticatortbl", null, values) != -1){
				return true;
			}
			else{
				return false;
			}
		}
		catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Registration path for a new authenticator: it builds the object from the metadata, inserts
	 * its row, then its attestation certificates when full attestation is set, then its PNG
	 * characteristics when the metadata has any. It returns false at the first failing step and
	 * opens no transaction itself. Steps already written stay in the database unless the caller
	 * wrapped the call in beginTransaction and endTransaction without marking success.
	 */
	public boolean insertAuthenticatorInfo(MetadataStatement metadata,
			byte[] attestPrivateKey, byte[][] attestCerts, byte[] wrapKey,
			short authenticatorType, byte maxKeyHandles, short userVerification) {
		Authenticator authenticator = createAuthenticator(metadata, attestPrivateKey, wrapKey, authenticatorType, maxKeyHandles, userVerification);
		if(authenticator == null){
			return false; //createAuthenticator 내부에서 False 이유를 밝히고 있음.
		}
		if(!insertAuthenticator(m_db, authenticator)){
			return false;
		}
		byte[] aaid = authenticator.getAAID();
		// Certificates are required only for full attestation, so a surrogate-only authenticator
		// is stored without any certtble rows. Full attestation with null certificates returns
		// false after the authenticator row has already been inserted.
		if(authenticator.isAttestationFull()){
			if(attestCerts == null){
				return false;
			}
			if(!insertAttestationCerts(m_db, aaid, attestCerts)){
				return false;
			}
		}
		if(metadata.getTcDisplayPNGCharacteristics() != null){
			//옵션이라 PNG가 null일 수도 있음.
			if(!insertPNGs(m_db, aaid, metadata.getTcDisplayPNGCharacteristics())){
				return false;
			}
		}
		return true;
	}
	/**
	 * Inserts one key record without checking for an existing aaid and keyid pair;
	 * isKeyIdAlreadlyExist runs that lookup. Any insert failure is caught and returned as false.
	 */
	public boolean insertKeyInfo(KeyInfo keyInfo) {
		ContentValues values = new ContentValues();
		values.put("aaid", keyInfo.getAAID());
		values.put("keyid", keyInfo.getKeyId());
		values.put("khaccesstoken", keyInfo.getkHAccessToken());
		values.put("signcounter", keyInfo.getSignCounter());
		try{
			if(m_db.insertOrThrow("keyinfotbl", null, values) != -1){
				return true;
			}
			else{
				return false;
			}
		}
		catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Writes one pngtbl row per descriptor, with seq set to the descriptor's index, followed by
	 * that descriptor's palette entries in pallettetbl under the same aaid and seq. Rows go in
	 * array order, and the first failed insert returns false with earlier rows left in place.
	 */
	private boolean insertPNGs(SQLiteDatabase db, byte[] aaid,
			DisplayPNGCharacteristicsDescriptor[] pngs) {
		for(int i=0;i<pngs.length;i++){
			ContentValues values = new ContentValues();
			values.put("aaid", aaid);
			values.put("seq", i);
			values.put("width", pngs[i].getWidth());
			values.put("height", pngs[i].getHeight());
			// Each byte-sized PNG field is stored as a one-byte blob.
			byte[] bitDepth = new byte[1];
			bitDepth[0] = pngs[i].getBitDepth();
			values.put("bitdepth", bitDepth);
			byte[] colorType = new byte[1];
			colorType[0] = pngs[i].getColorType();
			values.put("colortype", colorType);
			byte[] compression = new byte[1];
			compression[0] = pngs[i].getCompression();
			values.put("compression", compression);
			byte[] filter = new byte[1];
			filter[0] = pngs[i].getFilter();
			values.put("filter" , filter);
			byte[] interlace = new byte[1];
			interlace[0] = pngs[i].getInterlace();
			values.put("interlace" , interlace);
			try{
				if(db.insertOrThrow("pngtbl", null, values) != -1){ 
					//Good Case
				}
				else{ //Not Good Case
					return false;
				}
			}
			catch(SQLException e){
				e.printStackTrace();
				return false;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
			// Palette entries are optional per descriptor. When present, every entry for PNG i is
			// stored with seq i, which is how getPallettes later groups them.
			rgbPalletteEntry[] pallettes = pngs[i].getPallettes();
			if(pallettes != null){
				for(int j=0;j<pallettes.length;j++){
					ContentValues palletteValues = new ContentValues();
					palletteValues.put("aaid", aaid);
					palletteValues.put("seq", i);
					palletteValues.put("r", pallettes[j].getR());
					palletteValues.put("g", pallettes[j].getG());
					palletteValues.put("b", pallettes[j].getB());
					try{
						if(db.insertOrThrow("pallettetbl", null, palletteValues) != -1){ 
							//Good Case
						}
						else{ //Not Good Case
							return false;
						}
					}
					catch(SQLException e){
						e.printStackTrace();
						return false;
					}
					catch(Exception e){
						e.printStackTrace();
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Reports whether any key record already has this aaid and keyid pair. A query error also
	 * returns true, so a caller that refuses to register an existing key also refuses when the
	 * check itself fails.
	 */
	public boolean isKeyIdAlreadlyExist(byte[] aaid, byte[] keyId) {
		Cursor cursor = null;
		try{
			String strAAID = ByteHelper.byteArrayToHexString(aaid);
			String strKeyId = ByteHelper.byteArrayToHexString(keyId);
			String where = "aaid"+" = "+"x'"+strAAID+"'"
			+" and "+"keyid"+" = "+"x'"+strKeyId+"'";
			cursor = m_db.query("keyinfotbl", null, where, null, null, null, null);
			int keyInfoCnt = cursor.getCount();
			if(keyInfoCnt != 0){
				return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return true;
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}
	/**
	 * SQLiteOpenHelper calls this when the database file is first created. It creates all six
	 * tables and then inserts the default configuration row, which getAuthConfig and the config
	 * update methods expect to find as the only row.
	 */
	public void onCreate(SQLiteDatabase db) {
		if(FIDODebug.Debug){
			Logger.i(TAG, "SW Auth DB onCreate");
		}
		db.execSQL(AuthenticatorDAO.getCreateStatement());
		db.execSQL(AttestationCertDAO.getCreateStatement());
		db.execSQL(PNGDAO.getCreateStatement());
		db.execSQL(PalletteDAO.getCreateStatement());
		db.execSQL(KeyInfoDAO.getCreateStatement());
		db.execSQL(AuthConfigDAO.getCreateStatement());
		db.execSQL(AuthConfigDAO.getInsertDefaultConfig());
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped and then recreated through onCreate. An upgrade therefore
		// discards all stored authenticators, certificates, key records and settings and restores
		// the default configuration.
		db.execSQL("DROP TABLE IF EXISTS "+"authenticatortbl");
		db.execSQL("DROP TABLE IF EXISTS "+"certtble");
		db.execSQL("DROP TABLE IF EXISTS "+"pngtbl");
		db.execSQL("DROP TABLE IF EXISTS "+"pallettetbl");
		db.execSQL("DROP TABLE IF EXISTS "+"keyinfotbl");
		db.execSQL("DROP TABLE IF EXISTS "+"configtble");
		onCreate(db);
	}
	/**
	 * Marks the current transaction on m_db so the next endTransaction commits it instead of
	 * rolling back.
	 */
	public void setTransactionSuccessful(){
		m_db.setTransactionSuccessful();
	}
	/**
	 * Overwrites every column of the configuration table with the values from authConfig. With no
	 * where clause all rows are updated, and success is reported only when exactly one row
	 * changed, the single-row state that onCreate sets up.
	 */
	public boolean updateAuthConfig(AuthConfig authConfig) {
		try{
			ContentValues values = new ContentValues();
			values.put("userverify", authConfig.getUserVerify());
			values.put("tokenlifetime", authConfig.getTokenLifeTime());
			values.put("passcode", authConfig.getPassCode());
			values.put("tokencreationtime", authConfig.getTokenCreationTime());
			values.put("tokenvalue", authConfig.getTokenValue());
			if(m_db.update("configtble", values, null, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Sets the one-byte index of the authenticator with this aaid, again as a one-byte blob. It
	 * returns true only when exactly one row was updated, so an unknown aaid yields false.
	 */
	public boolean updateAuthenticatorIndex(byte[] aaid,
			byte authenticatorIndex) {
		String strAAID = ByteHelper.byteArrayToHexString(aaid);
		String where = "aaid"+" = "+"x'"+strAAID+"'";
		try{
			ContentValues values = new ContentValues();
			byte[] baAuthenticatorIndex = new byte[1]; 
			baAuthenticatorIndex[0] = authenticatorIndex;
			values.put("authenticatorindex", baAuthenticatorIndex);
			if(m_db.update("authenticatortbl", values, where, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Rewrites the key record found by its aaid and keyid, writing those two keys back unchanged
	 * along with the new access token and sign counter. It returns true only when exactly one row
	 * changed.
	 */
	public boolean updateKeyInfo(KeyInfo keyInfo) {
		String strAAID = ByteHelper.byteArrayToHexString(keyInfo.getAAID());
		String strKeyId = ByteHelper.byteArrayToHexString(keyInfo.getKeyId());
		String where = "aaid"+" = "+"x'"+strAAID+"'"
		+" and "+"keyid"+" = "+"x'"+strKeyId+"'";
		try{
			ContentValues values = new ContentValues();
			values.put("aaid", keyInfo.getAAID());
			values.put("keyid", keyInfo.getKeyId());
			values.put("khaccesstoken", keyInfo.getkHAccessToken());
			values.put("signcounter", keyInfo.getSignCounter());
			if(m_db.update("keyinfotbl", values, where, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Stores a new registration counter for the authenticator with this aaid. The value is written
	 * as given, with no comparison against the previous counter.
	 */
	public boolean updateRegCounter(byte[] aaid, int regCounter) {
		String strAAID = ByteHelper.byteArrayToHexString(aaid);
		String where = "aaid"+" = "+"x'"+strAAID+"'";
		try{
			ContentValues values = new ContentValues();
			values.put("regcounter", regCounter);
			if(m_db.update("authenticatortbl", values, where, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Changes only the token lifetime column of the configuration row and leaves the other
	 * settings as they are.
	 */
	public boolean updateTokenLifeTime(int tokenLifeTime) {
		try{
			ContentValues values = new ContentValues();
			values.put("tokenlifetime", tokenLifeTime);
			if(m_db.update("configtble", values, null, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * The flag is stored as 1 or 0 in the userverify column of the single configuration row.
	 */
	public boolean updateUserVerify(boolean userVerify) {
		try{
			ContentValues values = new ContentValues();
			if(userVerify){
				values.put("userverify", 1);
			}
			else{
				values.put("userverify", 0);
			}
			if(m_db.update("configtble", values, null, null) == 1){ 
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Reports whether the shared connection has an open transaction and logs the answer at debug
	 * level.
	 */
	public boolean inTransaction(){
		if(m_db.inTransaction()){
			Logger.d(TAG, "inTransaction() true");
			return true;
		}
		else{
			Logger.d(TAG, "inTransaction() false");
			return false;
		}
	}
}
