/*
 * Installs and removes one authenticator's entries in the two databases reached through
 * AuthDBHelper and ASMDBHelper. Install reads the metadata statement, attestation certificate and
 * attestation private key from assets named after the AAID, and encrypts the key with a new wrap
 * key. When the Android keystore is supported, the wrap key is in turn encrypted with an RSA key
 * created there. All database writes happen inside transactions on both helpers that are begun,
 * marked and ended together.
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

public class ASM_SECP256K1_DER {

	private static final String TAG = ASM_SECP256K1_DER.class.getSimpleName();

	public static final String AAID = "2216#0103";
	/**
	 * With AAID "2216#0103" the asset prefix is "2216_0103", so the metadata is read from
	 * "2216_0103_metadata.txt".
	 */
	public static final String AAID_Name = ASM_SECP256K1_DER.AAID.replace('#', '_');

	public static final String File_Metadata = AAID_Name + "_metadata.txt";
	public static final String File_AttestPrivateKey = AAID_Name + "_attestation.key";
	public static final String File_Attest_Cert = AAID_Name + "_attestation.cer";
	
	public static final String Auth_Title = "Acme Integrate Authenticator";
	public static final String Auth_Description = "Acme Integrate Authenticator for SECP256K1_ECDSA_SHA256_DER";
	
	/**
	 * Returns true immediately when the ASM database already lists this AAID; otherwise true only
	 * if every read, key step and write succeeds.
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
		
		
		// Without keystore support, the attestation key and wrap key reach AuthInstaller
		// unencrypted.
		if(AndroidKeyStore.isAndroidKeyStoreSupported()){
			
			RSAPublicKey rsaPubKey = null;
			
			try {
				// The attestation key is encrypted while wrapKey is still plain; the next line
				// then replaces wrapKey with its RSA-encrypted form, so these two lines cannot
				// swap.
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
		// Unlike the RSASSA classes, this passes 4 here; the same value goes to both installers.
		final short userVerification = 4;
		
		// Fetched before the transactions begin and later stored, narrowed to a byte, against the
		// metadata's AAID.
		short authIndex = asmdbHelper.getAuthIndex(); 
		
		// Each failure below ends both transactions without setTransactionSuccessful; only after
		// all three writes are both marked successful and ended.
		authdbHelper.beginTransaction();
		asmdbHelper.beginTransaction();
		
		if(!AuthInstaller.install(ctx, mds, 
				key, attestCertsArray, wrapKey, 
				authenticatorType, maxNumKeyHandles, userVerification)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();			
			return false;
		}
		
		
		if(!ASMInstaller.install(ctx, mds, userVerification, Auth_Title, Auth_Description)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		if(!authdbHelper.updateAuthenticatorIndex(mds.getAaid().getBytes(), (byte)authIndex)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		authdbHelper.setTransactionSuccessful();
		asmdbHelper.setTransactionSuccessful();
		authdbHelper.endTransaction();
		asmdbHelper.endTransaction();
		Logger.d(TAG, "DB 적용 완료");
		return true;
	}

	/**
	 * A failure in either installer's uninstall ends both transactions unmarked and returns false.
	 */
	public static boolean uninstallAuthenticatorInfo(Context ctx){

		AuthDBHelper authdbHelper = AuthDBHelper.getInstance(ctx);
		ASMDBHelper asmdbHelper = ASMDBHelper.getInstance(ctx);
		
		authdbHelper.beginTransaction();
		asmdbHelper.beginTransaction();
		if(!AuthInstaller.uninstall(ctx, AAID.getBytes())){
			if(FIDODebug.Debug)
				Logger.d(TAG, "인증장치 DB 삭제가 실패함");
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
			
		}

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

		// Runs after both databases commit; an AuthException while deleting the keystore key is
		// printed, yet the result stays true.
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
