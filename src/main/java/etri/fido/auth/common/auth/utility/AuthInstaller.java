package etri.fido.auth.common.auth.utility;

import android.content.Context;

import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;

/*
 * 인증기 관련 정보를 설치하는 클래스
 * 
 * 메타데이타 및 attest key 등의 정보를 설치하는 기능을 제공
 * 
 * 
 */

public class AuthInstaller{

	/**
	 * 인증기정보를 로컬 DB에 설치하는 함수
	 *
	 * @param    context				- DB에 접근하기 위해 필요한 컨텍스트
	 * @param    metadata			- 인증기의 메타데이타
	 * @param    attestPrivateKey	- 인증기 attestation 개인키
	 * @param    attestCerts		- 인증기 attestation 인증서 체인
	 * @return   boolean			- 설치 성공 여부 boolean 값 
	 */
	public static boolean install(Context context, MetadataStatement metadata, byte[] attestPrivateKey, byte[][] attestCerts, byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short userVerification){
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);
		if(!dbHelper.insertAuthenticatorInfo(metadata, attestPrivateKey, attestCerts, wrapKey, authenticatorType, maxKeyHandles, userVerification))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 인증기정보를 로컬 DB에서 삭제하는 함수
	 *
	 * @param    context				- DB에 접근하기 위해 필요한 컨텍스트
	 * @param    aaid				- 삭제할 인증기의 AAID
	 * @return   boolean			- 삭제 성공 여부 boolean 값 
	 */
	public static boolean uninstall(Context context, byte[] aaid){
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);
		if(!dbHelper.deleteAuthenticator(aaid))
		{
			return false;
		}
		return true;
	}
	
}
