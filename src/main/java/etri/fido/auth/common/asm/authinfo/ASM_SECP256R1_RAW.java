/*
 * Sets up and tears down one authenticator named by a constant AAID. Setup reads the metadata
 * statement, a single attestation certificate and the attestation private key from assets named
 * after the AAID, then generates a wrap key. When Android Key Store is present, both keys are
 * encrypted. AuthInstaller, ASMInstaller and the index update all run inside one transaction per
 * database helper, and the transactions are marked successful only after every step passes.
 * Teardown removes the records the same way, then deletes the Key Store key.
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

public class ASM_SECP256R1_RAW {
	
	private static final String TAG = ASM_SECP256R1_RAW.class.getSimpleName();
	
	public static final String AAID = "2216#3101";
	/**
	 * The '#' becomes '_', so "2216#3101" yields "2216_3101" and the key asset
	 * "2216_3101_attestation.key".
	 */
	public static final String AAID_Name = AAID.replace('#', '_');
	
	public static final String File_Metadata = AAID_Name + "_metadata.txt";
	public static final String File_AttestPrivateKey = AAID_Name + "_attestation.key";
	public static final String File_Attest_Cert = AAID_Name + "_attestation.cer";
	
	public static final String Auth_Title = "BC Voice Authenticator";
	public static final String Auth_Description = "BC Voice Authenticator for SECP256R1_ECDSA_SHA256_Raw";
	
	public static boolean installAuthenticatorInfo(Context context) {
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);
		
		// Finding the AAID in the ASM database ends the call with true before any asset is read or
		// any record is touched.
		if (asmDBHelper.isAAIDAuthenticatorInstalled(AAID))
		{
			Logger.d(TAG, AAID + " 인증장치가 이미 설치되어 있음");
			return true;
		}
		
		MetadataStatement metadataSt = AssetReader.readMetadata(context, File_Metadata);
		if (metadataSt == null)
		{
			if (FIDODebug.Debug)
				Logger.d(TAG, "메타데이타 파일 읽기가 실패함");
			return false;
		}
		Logger.d(TAG, "메타데이타 파일 읽기에 성공함");
		
		
		// 인증장치에서 레지스트레이션용 키인 제조사 인증키 파일으로부터 인증개인키를 읽음.
		byte[] authPrivateKey = null;
		// The array holds exactly one certificate, read as raw asset bytes.
		byte[][] certificateArray = new byte[1][];
		certificateArray[0] = AssetReader.inputAsset(context, File_Attest_Cert);
		if (certificateArray[0] == null) return false;
		
		authPrivateKey = AssetReader.inputAsset(context, File_AttestPrivateKey);
		if (authPrivateKey == null) return false;
		
		byte[] wrapKey = null;
		try {
			wrapKey = CryptoHelper.generateWrapKey();
		} catch (AuthException e) {
			e.printStackTrace();
			return false;
		}
		
		//KeyStore 적용.
		if (AndroidKeyStore.isAndroidKeyStoreSupported()) {
			RSAPublicKey pub_key = null;
			try {
				// The raw wrap key must encrypt the private key first, because the next line
				// replaces it with its RSA-encrypted form. Without Key Store support, the private
				// key and wrap key reach AuthInstaller unencrypted.
				pub_key = AndroidKeyStore.setAuthKeytoAndroidKeyStore(AAID);
				authPrivateKey = CryptoHelper.encryptwithWrapKey(wrapKey, authPrivateKey);
				wrapKey = AndroidKeyStore.encryptRawKey(pub_key, wrapKey);
				Logger.d(TAG, "Android Key Store에 키 저장");
			} catch (AuthException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		
		short authenticatorType = 64;
		byte maxKeyHandles = 10;
		// With the value 8 here, userVerification is passed to both installers, while the type and
		// key handle count go only to AuthInstaller.
		short userVerification = 8;
		// The index is taken before the transactions start, and the byte cast below keeps its low
		// 8 bits, so 257 would be stored as 1.
		short authIndex = asmDBHelper.getAuthIndex();

		/// 데이타베이스에서 중간에 실패시 원상복구해야 하므로, 트랜잭션으로 처리.
		authDBHelper.beginTransaction();
		asmDBHelper.beginTransaction();
		boolean bSuccess = AuthInstaller.install(context, metadataSt, authPrivateKey, certificateArray, wrapKey, authenticatorType, maxKeyHandles, userVerification);
		// On any failure, both transactions end unmarked; setTransactionSuccessful is reached only
		// after all three steps succeed.
		if (!bSuccess) {
			authDBHelper.endTransaction();
			asmDBHelper.endTransaction();
			return false;
		}
		
		bSuccess = ASMInstaller.install(context, metadataSt, userVerification, Auth_Title, Auth_Description);
		if (!bSuccess) {
			authDBHelper.endTransaction();
			asmDBHelper.endTransaction();
			return false;
		}
		
		bSuccess = authDBHelper.updateAuthenticatorIndex(metadataSt.getAaid().getBytes(), (byte)authIndex);
		if (!bSuccess) {
			authDBHelper.endTransaction();
			asmDBHelper.endTransaction();
			return false;
		}
		
		authDBHelper.setTransactionSuccessful();
		asmDBHelper.setTransactionSuccessful();
		
		authDBHelper.endTransaction();
		asmDBHelper.endTransaction();
		Logger.d(TAG, "DB 적용 완료");
		return true;
	}
	
	
	
	/**
	 * The two database removals run first under shared transactions; the Key Store key is removed
	 * only after both succeed.
	 */
	public static boolean uninstallAuthenticatorInfo(Context context) {
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);
		
		authDBHelper.beginTransaction();
		asmDBHelper.beginTransaction();
		// 인증장치 삭제
		boolean bSuccess = AuthInstaller.uninstall(context, AAID.getBytes());
		if (!bSuccess) {
			if (FIDODebug.Debug) Logger.d(TAG, "인증장치 DB 삭제가 실패함");
			authDBHelper.endTransaction();
			asmDBHelper.endTransaction();
			return false;
		}
		
		bSuccess = ASMInstaller.uninstall(context, AAID);
		if (!bSuccess) {
			if (FIDODebug.Debug) Logger.d(TAG, "ASM 인증장치 DB 삭제가 실패함");
			authDBHelper.endTransaction();
			asmDBHelper.endTransaction();
			return false;
		}
		authDBHelper.setTransactionSuccessful();
		asmDBHelper.setTransactionSuccessful();
		
		authDBHelper.endTransaction();
		asmDBHelper.endTransaction();
		
		//KeyStore 적용.
        if (AndroidKeyStore.isAndroidKeyStoreSupported()) {
	        try {
				AndroidKeyStore.deleteAuthKeyInAndroidKeystore(AAID);
			} catch (AuthException e) {
				e.printStackTrace();
				// The error is printed and true is returned anyway, so the outcome depends only on
				// the database removals.
				return true;
			}
	     }	
		return true;
	}
	
	
}
