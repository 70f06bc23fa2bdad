package etri.fido.auth.common.auth.utility;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.crypto.CryptoHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

/*
 * 
 * KeyHandle 이전에 암호화되지 않은 원본 키핸들 데이터
 * 
 * RawkeyHandle을 암호화하여 KeyHandle을 생성한다.
 * 
 */
public class RawKeyHandle {
	private static final String TAG = RawKeyHandle.class.getSimpleName();	
	byte[] kHAccessToken;
	byte[] uPrivKey;
	byte[] userName;
	byte[] keyId;

	/**
	 * KeyHandle를 복호화하고, 결과로부터 RawkeyHandle을 구성하는 함수
	 *
	 * @param    wrapKey				- 복호화에 사용할 wrapKey
	 * @param    keyHandle			- 복호화하고자 하는 KeyHandle
	 * @return   RawKeyHandle		- 복원된 RawKeyHandle
	 */
	public static RawKeyHandle restoreRawKeyHandle(byte[] wrapKey, byte[] keyHandle)
			throws AuthException
	{
		byte[]	rawBytes					= null;
		byte[]	kHAccessToken				= null;
		byte[]	privateKey					= null;
		byte[]	userName					= null;
		byte[]	keyId						= null;
		int		sizeToken					= 0;
		int		sizePrivateKey				= 0;
		int		sizeUserName				= 0;
		int		sizeKeyId					= 0;

		// 등록정보 처리(RawKeyHandle)
		try {
			rawBytes = CryptoHelper.decryptwithWrapKey(wrapKey, keyHandle);
		} catch (AuthException e) {
			e.printStackTrace();
			if(FIDODebug.Debug) Logger.e(TAG, "RawKeyHandle을 복원하는데 실패함");
			throw e;
		}

		// 인증 정보 처리
		int index = 0;
		// The one-byte lengths are read unsigned, 0 to 255.
		sizeToken = rawBytes[index] & 0xFF;	index++;
		kHAccessToken = ByteHelper.copyByteArray(rawBytes, index, sizeToken);
		index += sizeToken;

		try {
			sizePrivateKey = TLVHelper.getShortValue(rawBytes, index);
		} catch (AuthException e) {
			e.printStackTrace();
			if(FIDODebug.Debug) Logger.e(TAG, "개인키 크기를 조회하는데 실패함");
			throw e;
		}
		// This step must match the 2-byte size written by generateKeyHandle.
		index += 2;
		privateKey = ByteHelper.copyByteArray(rawBytes, index, sizePrivateKey);
		index += sizePrivateKey;

		sizeUserName = rawBytes[index] & 0xFF;	index++;
		userName = ByteHelper.copyByteArray(rawBytes, index, sizeUserName);
		index += sizeUserName;

		sizeKeyId = rawBytes[index] & 0xFF;	index++;
		// Key id is the last field, so any bytes after it are ignored.
		keyId = ByteHelper.copyByteArray(rawBytes, index, sizeKeyId);
		// RawKeyHandle으로 변환
		RawKeyHandle rawKeyHandle = new RawKeyHandle();
		rawKeyHandle.setKHAccessToken(kHAccessToken);
		rawKeyHandle.setUPrivKey(privateKey);
		rawKeyHandle.setUserName(userName);
		rawKeyHandle.setKeyId(keyId);
		return rawKeyHandle;
	}

	/**
	 * RawkeyHandle을 encrypt해서 KeyHandle을 구성해주는 함수
	 *
	 * @param    wrapKey				- 암호화에 사용되기 위한 전달된 wrapKey
	 * @return   byte[]				- 암호화된 KeyHandle
	 */
	public byte[] generateKeyHandle(byte[] wrapKey)
			throws AuthException
	{
		byte[]	keyHandle					= null;
		byte	sizeToken					= 0;
		short	sizePrivateKey				= 0;
		byte	sizeUserName				= 0;
		byte	sizeKeyId					= 0;
		// The casts keep only the low bits, so a token, user name or key id must be under 256
		// bytes and the key under 32768 bytes to read back correctly.
		sizeToken = (byte)kHAccessToken.length;
		sizePrivateKey = (short)uPrivKey.length;
		sizeUserName = (byte)userName.length;
		sizeKeyId = (byte)keyId.length;

		// RawKeyHandle 생성
		byte[] baKHAccessTokenSize = {sizeToken};
		// The short overload writes 2 bytes little-endian, so 121 becomes 79 00.
		byte[] baPrivKeySize = TLVHelper.convertBytes(sizePrivateKey);
		byte[] baUserNameSize = {sizeUserName};
		byte[] baKeyIdSize = {sizeKeyId};
		byte[] rawKeyHandle = ByteHelper.mergeMultipleByteArray(baKHAccessTokenSize, kHAccessToken, baPrivKeySize, uPrivKey, baUserNameSize, userName, baKeyIdSize, keyId);
		// KeyHandle 생성
		try {
			keyHandle = CryptoHelper.encryptwithWrapKey(wrapKey, rawKeyHandle);
		} catch (AuthException e) {
			e.printStackTrace();
			if(FIDODebug.Debug) Logger.e(TAG, "RawKeyhandle을 암호화하는데 실패함");
			throw e;
		}
		return keyHandle;
	}
	
	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getKHAccessToken() {
		return kHAccessToken;
	}

	public byte[] getUPrivKey() {
		return uPrivKey;
	}
	
	public byte[] getUserName() {
		return userName;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}
	public void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}
	public void setUPrivKey(byte[] uPrivKey) {
		this.uPrivKey = uPrivKey;
	}
	public void setUserName(byte[] userName) {
		this.userName = userName;
	}
	
	@Override
	public String toString() {
		return "RawKeyHandle [kHAccessToken=" + Arrays.toString(kHAccessToken)
				+ ", uPrivKey=" + Arrays.toString(uPrivKey) + ", userName="
				+ Arrays.toString(userName) + ", keyId=" + Arrays.toString(keyId)
				+ "]";
	}
}
