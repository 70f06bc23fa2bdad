/*
 * Issues a fresh user verification token: it generates a token and stores it with the current time
 * in the auth config inside one database transaction, then returns it. It returns null if the
 * config is missing, generation fails or the update fails.
 */
package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.db.AuthConfig;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class Auth_TokenUpdater {
	private static final String TAG = Auth_TokenUpdater.class.getSimpleName();
	
	public static byte[] update(Context context){
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);
		// Only the success path marks the transaction successful before ending it; every early
		// return ends it without that mark.
		dbHelper.beginTransaction();
		
		AuthConfig authConfig = dbHelper.getAuthConfig();
		if(authConfig == null){
			if(FIDODebug.Debug)
				Logger.e(TAG, "authConfig가 null임");
			dbHelper.endTransaction();
			return null;
		}
		
		byte[] userVerificationToken = null;
		try {
			userVerificationToken = CryptoHelper.generateUserVerificationToken();
		} catch (AuthException e) {
			if(FIDODebug.Debug)
				Logger.e(TAG, "사용자 검증 토큰 생성에 실패함");
			dbHelper.endTransaction();
			return null;
		}
		
		// The creation time is in milliseconds, the unit that isUVTokenOk adds to the token
		// lifetime times 1000.
		authConfig.setTokenCreationTime(System.currentTimeMillis());
		authConfig.setTokenValue(userVerificationToken);
		if(!dbHelper.updateAuthConfig(authConfig)){
			if(FIDODebug.Debug)
				Logger.e(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
			dbHelper.endTransaction();
			return null;
		}
		
		dbHelper.setTransactionSuccessful();
		dbHelper.endTransaction();
		
		return userVerificationToken;
	}
}
