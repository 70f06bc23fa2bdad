/*
 * Installs and removes one authenticator's records in the databases behind AuthDBHelper and
 * ASMDBHelper. Installing reads the metadata, attestation certificate and attestation private key
 * from assets named after the AAID. It protects that key with a fresh wrap key, which is itself
 * RSA-encrypted when the Android keystore is available, then writes both databases inside paired
 * transactions. Removing deletes both databases' rows in paired transactions, then drops the
 * keystore entry.
 */
package etri.fido.auth.common.asm.authinfo;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.asm.utility.ASMInstaller;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.AndroidKeyStore;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.utility.AssetReader;
import etri.fido.auth.common.auth.utility.AuthInstaller;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.security.interfaces.RSAPublicKey;

public class ASM_RSASSA_DER {

	private static final String TAG = ASM_RSASSA_DER.class.getSimpleName();
	
	public static final String AAID = "2216#0106";
	/**
	 * '#' becomes '_' for asset names: "2216#0106" gives "2216_0106", so the metadata asset is
	 * "2216_0106_metadata.txt".
	 */
	public static final String AAID_Name = ASM_RSASSA_DER.AAID.replace('#', '_');

	public static final String File_Metadata = AAID_Name + "_metadata.txt";
	public static final String File_AttestPrivateKey = AAID_Name + "_attestation.key";
	public static final String File_Attest_Cert = AAID_Name + "_attestation.cer";

	public static final String Auth_Title = "Acme Voice Authenticator";
	public static final String Auth_Description = "Acme Voice Authenticator for RSASSA_PSS_SHA256_DER";
	
	/**
	 * Returns true if this call installs the authenticator or it was already installed; a missing
	 * asset, a crypto error or a failed write returns false.
	 */
	public static boolean installAuthenticatorInfo(Context ctx){
		
		AuthDBHelper authdbHelper = AuthDBHelper.getInstance(ctx);
		ASMDBHelper asmdbHelper = ASMDBHelper.getInstance(ctx);
		
		if(asmdbHelper.isAAIDAuthenticatorInstalled(AAID)){
			//하나의 인증정보를 설치한 이후 또 다시 똑같은 인증 정보를 등록하려고 시도할 때
			Logger.d(TAG, AAID + " 인증장치가 이미 설치되어 있음");
			return true;
		}
		
		MetadataStatement mds = AssetReader.readMetadata(ctx, File_Metadata);
		if(mds == null){
			if(FIDODebug.Debug)
				Logger.d(TAG, "메타데이타 파일 읽기가 실패함");
			return false;
		}else{
			Logger.d(TAG, "메타데이타 파일 읽기에 성공함");
		}
		
		byte[][] attestCertsArray = new byte[1][];
		byte[] key = null;
		byte[] wrapKey = null;
		
		attestCertsArray[0] = AssetReader.inputAsset(ctx, File_Attest_Cert);
		if(attestCertsArray[0] == null)
			return false;
		key = AssetReader.inputAsset(ctx, File_AttestPrivateKey);
		if(key == null)
			return false;
		
		try {
			wrapKey = CryptoHelper.generateWrapKey();
		} catch (AuthException e) {
			e.printStackTrace();
			return false;
		}
		if(wrapKey == null)
			return false;
		
		// Without keystore support, the attestation key and wrap key go to AuthInstaller exactly
		// as read and generated, unencrypted.
		if(AndroidKeyStore.isAndroidKeyStoreSupported()){
			
			RSAPublicKey rsaPubKey = null;
			
			try {
				// The attestation key must be encrypted with the plain wrap key before wrapKey is
				// replaced by its RSA-encrypted form; swapping the two lines would encrypt the key
				// under the encrypted wrap key instead.
				rsaPubKey = AndroidKeyStore.setAuthKeytoAndroidKeyStore(AAID);
				key = CryptoHelper.encryptwithWrapKey(wrapKey, key);
				wrapKey = AndroidKeyStore.encryptRawKey(rsaPubKey, wrapKey);
				Logger.d(TAG, "Android Key Store에 키 저장");				
			} catch (AuthException e) {
				e.printStackTrace();
				return false;
			}
		}
		//인증장치 종류, 최대 키 핸들 수, 사용자 확인 방식
		final short authenticatorType = 64;
		final byte maxNumKeyHandles = 10;
		final short userVerification = 8;
		
		// Read before either transaction begins, then written against the AAID taken from the
		// metadata, not the AAID constant.
		short authIndex = asmdbHelper.getAuthIndex(); 
		
		// Every failure path below ends both transactions without setTransactionSuccessful; only
		// full success marks and ends both.
		authdbHelper.beginTransaction();
		asmdbHelper.beginTransaction();
		
		if(!AuthInstaller.install(ctx, mds, 
				key, attestCertsArray, wrapKey, 
				authenticatorType, maxNumKeyHandles, userVerification)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();			
			return false;
		}
		
		
		// The same userVerification value is given to both installers, so both databases record
		// it.
		if(!ASMInstaller.install(ctx, mds, userVerification, Auth_Title, Auth_Description)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		// The short index is narrowed to a byte, keeping only its low 8 bits.
		if(!authdbHelper.updateAuthenticatorIndex(mds.getAaid().getBytes(), (byte)authIndex)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		authdbHelper.setTransactionSuccessful();
		asmdbHelper.setTransactionSuccessful();
		authdbHelper.endTransaction();
		asmdbHelper.endTransaction();
		
		return true;
	}

	/**
	 * Returns false if either database deletion fails; once both commit, it returns true.
	 */
	public static boolean uninstallAuthenticatorInfo(Context ctx){

		AuthDBHelper authdbHelper = AuthDBHelper.getInstance(ctx);
		ASMDBHelper asmdbHelper = ASMDBHelper.getInstance(ctx);
		
		authdbHelper.beginTransaction();
		asmdbHelper.beginTransaction();
		//ASM 서비스가 등록한 인증장치를 삭제
		if(!AuthInstaller.uninstall(ctx, AAID.getBytes())){
			if(FIDODebug.Debug)
				Logger.d(TAG, "인증장치 DB 삭제가 실패함");
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
			
		}

		//ASM으로 설치된 인증장치 삭제
		if(!ASMInstaller.uninstall(ctx, AAID)){
			if(FIDODebug.Debug)
				Logger.d(TAG, "ASM 인증장치 DB 삭제가 실패함");
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		authdbHelper.setTransactionSuccessful();
		asmdbHelper.setTransactionSuccessful();
		authdbHelper.endTransaction();
		asmdbHelper.endTransaction();		

		// Runs only after both databases commit; an AuthException here is printed but the method
		// still reports success.
		if(AndroidKeyStore.isAndroidKeyStoreSupported()){
			try {
				AndroidKeyStore.deleteAuthKeyInAndroidKeystore(AAID);
			} catch (AuthException e) {				
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}
	
}
