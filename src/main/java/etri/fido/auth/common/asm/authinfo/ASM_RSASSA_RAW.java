/*
 * Installs and removes one authenticator's records in two databases, one through AuthDBHelper and
 * one through ASMDBHelper. Installing loads metadata, attestation certificate and attestation
 * private key from assets derived from the AAID, and wraps the private key with a generated wrap
 * key. Where the Android keystore is supported, the wrap key is then encrypted with an RSA key
 * created there under the AAID. Both databases are written inside transactions that are begun,
 * marked and ended as a pair.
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

public class ASM_RSASSA_RAW {

	private static final String TAG = ASM_RSASSA_RAW.class.getSimpleName();

	public static final String AAID = "2216#0105";
	/**
	 * Asset names come from this value: "2216#0105" becomes "2216_0105", giving
	 * "2216_0105_attestation.cer" and "2216_0105_attestation.key".
	 */
	public static final String AAID_Name = ASM_RSASSA_RAW.AAID.replace('#', '_');

	public static final String File_Metadata = AAID_Name + "_metadata.txt";
	public static final String File_AttestPrivateKey = AAID_Name + "_attestation.key";
	public static final String File_Attest_Cert = AAID_Name + "_attestation.cer";

	public static final String Auth_Title = "Integrate Authenticator";
	public static final String Auth_Description = "Contoso ARS Authenticator for UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw";
	
	/**
	 * Already-installed authenticators count as success, so repeated calls are harmless; any
	 * failed read, key operation or database write returns false.
	 */
	public static boolean installAuthenticatorInfo(Context ctx){
		
		AuthDBHelper authdbHelper = AuthDBHelper.getInstance(ctx);
		ASMDBHelper asmdbHelper = ASMDBHelper.getInstance(ctx);
		MetadataStatement mds = null;
		byte[] key = null;
		byte[][] attestCertsArray = new byte[1][];
		byte[] wrapKey = null;
		
		if(asmdbHelper.isAAIDAuthenticatorInstalled(AAID)){
			//하나의 인증정보를 설치한 이후 또 다시 똑같은 인증 정보를 등록하려고 시도할 때
			Logger.d(TAG, AAID + " 인증장치가 이미 설치되어 있음");
			return true;
		}
		
		//메타데이타 파일 읽어옴
		mds = AssetReader.readMetadata(ctx, File_Metadata);
		if(mds == null){
			if(FIDODebug.Debug)
				Logger.d(TAG, "메타데이타 파일 읽기가 실패함");
			return false;
		}else{
			Logger.d(TAG, "메타데이타 파일 읽기에 성공함");
		}
		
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
		
		// When the keystore is unavailable, the attestation key and wrap key are stored in the
		// form read and generated, without extra encryption.
		if(AndroidKeyStore.isAndroidKeyStoreSupported()){
			
			RSAPublicKey rsaPubKey = null;
			
			try {
				// The order matters: the attestation key is encrypted with the plain wrap key
				// first, and only then is wrapKey overwritten with its RSA-encrypted form.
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
		// Taken from the ASM database before the transactions open; it is later stored as a byte
		// under the metadata's AAID.
		short authIndex = asmdbHelper.getAuthIndex(); 
		
		// Both transactions stay open across all three writes; each failure ends them without
		// marking success, and success marks both before ending.
		authdbHelper.beginTransaction();
		asmdbHelper.beginTransaction();
		
		if(!AuthInstaller.install(ctx, mds, 
				key, attestCertsArray, wrapKey, 
				authenticatorType, maxNumKeyHandles, userVerification)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();			
			return false;
		}
		
		// userVerification is passed here as well as to AuthInstaller, so both databases hold the
		// same value.
		if(!ASMInstaller.install(ctx, mds, userVerification, Auth_Title, Auth_Description)){
			authdbHelper.endTransaction();
			asmdbHelper.endTransaction();
			return false;
		}
		
		// The cast keeps only the low 8 bits of authIndex.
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
	 * Deletes the AuthInstaller rows before the ASMInstaller rows; a failure in either ends both
	 * transactions unmarked and returns false.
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

		// The keystore key is removed only after the database commits; if deletion throws, the
		// exception is printed and true is still returned.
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
