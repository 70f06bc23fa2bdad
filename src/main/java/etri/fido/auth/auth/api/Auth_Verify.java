package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.db.AuthConfig;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

public class Auth_Verify {
	private static final String TAG = Auth_Verify.class.getSimpleName();
	
	/**
	 * The rules are checked in this order. With user verification off, any token passes. Otherwise
	 * the token must be present and equal the stored one. A lifetime of 0 accepts a matching token
	 * with no expiry check.
	 */
	static boolean isUVTokenOk(AuthConfig authConfig, byte[] clientTokenValue){
		// 사용자 검증이 설정되지 않은 경우 토큰 검사를 생략함.
		if(authConfig.getUserVerify() == 0)
			return true;
		// 이전에 성공한 인증 요청이 없으면 인증을 수행해야 함.
		if(clientTokenValue == null)
			return false;
		// 전달받은 Token value이 Authentication Config에 저장된 Token value와 일치하지 않음.
		if(!Arrays.equals(authConfig.getTokenValue(), clientTokenValue))
			return false;
		// Token Lifetime이 '0'인 경우는 매번 사용자 검증 작업을 수행해야 함.
		if(authConfig.getTokenLifeTime() == 0)
			return true;
		// 이전 사용자 검증이 성공한 후에 토큰 Lifetime 만큼 시간이 아직 유효함.
		else{
			long currentTime = System.currentTimeMillis();
			// The lifetime is in seconds and the creation time in milliseconds, e.g. created at
			// 1,000,000 ms with lifetime 30 gives an end time of 1,030,000 ms. A request exactly
			// at the end time still passes.
			long tokenEndTime = authConfig.getTokenCreationTime() + authConfig.getTokenLifeTime() * 1000;
			if(currentTime > tokenEndTime)
				return false;
		}
		
		return true;
	}
	
	public boolean isAlwaysUserVerificationNeeded(Context context){
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = authDBHelper.getAuthConfig();
		// Without a config, verification is needed, as verifyToken fails then.
		if(authConfig == null || authConfig.getTokenLifeTime() == 0)
			return true;
		else
			return false;
	}
	
	public boolean verifyToken(Context context, byte[] userVerificationToken){
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = authDBHelper.getAuthConfig();
		if(authConfig == null){
			if(FIDODebug.Debug)
				Logger.e(TAG, "authConfig를 조회하지 못 함");
			return false;
		}
		return isUVTokenOk(authConfig, userVerificationToken);
	}
	
	/**
	 * Returns a fresh token only when the passcode matches the stored one exactly; any mismatch or
	 * storage failure returns null. Each success replaces the previous token, so older tokens stop
	 * matching.
	 */
	public byte[] verifyUser(Context context, byte[] passCode){
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = authDBHelper.getAuthConfig();
		if(authConfig == null){
			if(FIDODebug.Debug)
				Logger.e(TAG, "authConfig가 null임");
			return null;
		}
		
		byte[] passCodeLocalDB = authConfig.getPassCode();
		if(!Arrays.equals(passCodeLocalDB, passCode)){
			if(FIDODebug.Debug)
				Logger.e(TAG, "명령어 패스코드와 DB 패스코드가 서로 틀림");
			return null;
		}
		
		byte[] userVerificationToken = null;
		try {
			userVerificationToken = CryptoHelper.generateUserVerificationToken();
		} catch (AuthException e) {
			if(FIDODebug.Debug)
				Logger.e(TAG, "사용자 검증 토큰 생성에 실패함");
			return null;
		}
		authConfig.setTokenCreationTime(System.currentTimeMillis());
		authConfig.setTokenValue(userVerificationToken);
		if(!authDBHelper.updateAuthConfig(authConfig)){
			if(FIDODebug.Debug)
				Logger.e(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
			return null;
		}
		
		return userVerificationToken;
	}
}
