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

/**
 * Installs and removes one authenticator, identified by AAID, in both the authenticator DB and the
 * ASM DB; the two DBs are always committed or rolled back together.
 */
public class ASM_SECP256R1_RAW2 {
	private static final String TAG = ASM_SECP256R1_RAW2.class.getSimpleName();
	
	// 인증장치 식별 패턴
		public static final String AAID = "2216#0107";
		/**
		 * The '#' in the AAID is swapped for '_' when building asset file names, e.g. "2216#0107"
		 * becomes "2216_0107".
		 */
		public static final String AAID_Name = AAID.replace('#', '_');
		
	// 인증장치 정보 파일명 패턴
		public static final String File_Metadata        = AAID_Name + "_metadata.txt";	
		public static final String File_AttestPrivateKey= AAID_Name + "_attestation.key";
		public static final String File_Attest_Cert     = AAID_Name + "_attestation.cer";
		
	// 인증장치 기본 정보
		public static final String Auth_Title       = "ETRI Integrate Authenticator";

		
		public static final String Auth_Description = "BC Integrate UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw";
		
	// DB에 인증장치 정보 적용하기
	public static boolean installAuthenticatorInfo(Context context) {
		AuthDBHelper authdb = AuthDBHelper.getInstance(context);
		ASMDBHelper asmdb = ASMDBHelper.getInstance(context);
		
		// 이미 설치되어 있으면 종료
		if (asmdb.isAAIDAuthenticatorInstalled(AAID)) {
			Logger.d(TAG, AAID + " 인증장치가 이미 설치되어 있음");
			return true;
		}
		
	// 메타데이타 파일을 읽음
		MetadataStatement metadata = AssetReader.readMetadata(context, File_Metadata);
		if (metadata == null) {
			if (FIDODebug.Debug) Logger.d(TAG, "메타데이타 파일 읽기가 실패함");
			return false;
		}
		Logger.d(TAG, "메타데이타 파일 읽기에 성공함");
		
	// 인증장치 인증서를 읽음
		byte[][] attestation_cert = new byte[1][];
		attestation_cert[0] = AssetReader.inputAsset(context, File_Attest_Cert);
		if (attestation_cert[0] == null) return false;
		
	// 인증장치 인증 개인키를 읽음
		byte[] attestation_privateKey = AssetReader.inputAsset(context, File_AttestPrivateKey);
		if (attestation_privateKey == null) return false;
		
	// AndroidKeyStore 사용하기
		// Wrap key 생성
		byte[] ks_wrapkey = null;
		try {
			ks_wrapkey = CryptoHelper.generateWrapKey();
		} catch (AuthException e) {
			e.printStackTrace();
			return false;
		}
		
		// Without AndroidKeyStore support the wrap key and attestation private key are stored
		// unencrypted.
		if (AndroidKeyStore.isAndroidKeyStoreSupported()) {
			RSAPublicKey kt_publickey = null;
			try {
				// 인증장치 식별키에 대한 RSA 키쌍을 생성함
				kt_publickey = AndroidKeyStore.setAuthKeytoAndroidKeyStore(AAID);
				
				// 인증 개인키를 암호화 함
				attestation_privateKey = 
						CryptoHelper.encryptwithWrapKey(ks_wrapkey, attestation_privateKey);
				
				// Wrap key를 AndroidKeyStore 공개키로 암호화 함
				ks_wrapkey = AndroidKeyStore.encryptRawKey(kt_publickey, ks_wrapkey);
				Logger.d(TAG, "Android Key Store에 키 저장");
				
			} catch (AuthException ae) {
				ae.printStackTrace();
				return false;
			}
		}
		
	// 인증장치 지원장치 비트맵
		short authenticatorType = 64;
		
	// 인증장치 최대 Key Handle 수
		byte MaxKeyHandles = 10;
		
	// 사용자 검증 모듈에서 사용되는 사용자 검증장치
		short userVerification = 0x0008;
		
	// DB에 추가될 기록이 순로값을 읽어옴
		// ASM DB에 의해 auth 인덱스 정보가 관리됨
		short auth_index = asmdb.getAuthIndex();
		
	// 트랜젝션 시작
		authdb.beginTransaction();
		asmdb.beginTransaction();
		
	// 인증장치 저장
		if (!AuthInstaller.install(context,
				metadata,
				attestation_privateKey,
				attestation_cert,
				ks_wrapkey,
				authenticatorType,
				MaxKeyHandles,
				userVerification)) {
			authdb.endTransaction();
			asmdb.endTransaction();
			return false;
		}
		
	// ASM DB에 적용
		if (!ASMInstaller.install(context,
				metadata,
				userVerification,
				Auth_Title,
				Auth_Description)) {
			authdb.endTransaction();
			asmdb.endTransaction();
			return false;
		}
		
	// Index 값을 수정
		if (!authdb.updateAuthenticatorIndex(metadata.getAaid().getBytes(), (byte)auth_index)) {
			authdb.endTransaction();
			asmdb.endTransaction();
			return false;
		}
		
	// 적용 성공함
		authdb.setTransactionSuccessful();
		asmdb.setTransactionSuccessful();
		authdb.endTransaction();
		asmdb.endTransaction();
		Logger.d(TAG, "DB 적용 완료");
	
		return true;
	}
	
	//  DB에 instance를 삭제
	public static boolean uninstallAuthenticatorInfo(Context context) {
		AuthDBHelper authdb = AuthDBHelper.getInstance(context);
		ASMDBHelper asmdb = ASMDBHelper.getInstance(context);
		
	// 트랜젝션 시작
		authdb.beginTransaction();
		asmdb.beginTransaction();
		
	// 인증장치 DB 삭제
		if (!AuthInstaller.uninstall(context, AAID.getBytes())) {
			if (FIDODebug.Debug) Logger.d(TAG, "인증장치 DB 삭제가 실패함");
			authdb.endTransaction();
			asmdb.endTransaction();
			return false;
		}
		
	// ASM 인증장치 DB 삭제
		if (!ASMInstaller.uninstall(context, AAID)) {
			if (FIDODebug.Debug) Logger.d(TAG, "ASM 인증장치 DB 삭제가 실패함");
			authdb.endTransaction();
			asmdb.endTransaction();
			return false;
		}
		
	// 성공함
		authdb.setTransactionSuccessful();
		asmdb.setTransactionSuccessful();
		authdb.endTransaction();
		asmdb.endTransaction();
		
	// AndroidKeyStore에 저장된 키 삭제
		if (AndroidKeyStore.isAndroidKeyStoreSupported()) {
			try {
				AndroidKeyStore.deleteAuthKeyInAndroidKeystore(AAID);
			} catch (AuthException ae) {
				ae.printStackTrace();
				return true;
			}
		}
		
		return true;
	}
}
