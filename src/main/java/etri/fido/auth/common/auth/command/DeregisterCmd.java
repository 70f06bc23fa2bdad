package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

/**
 * TLV로 변환할수 있는 DeregisterCmd를 정의한다.
 */
public class DeregisterCmd {
    /**
     * Encodes and decodes the deregister command as a tag-length-value record: a 4-byte outer
     * header, then authenticator index, optional AppID, KeyID and KHAccessToken in that order.
     */
    private static final String TAG = DeregisterCmd.class.getSimpleName();
    private byte[]  appId;
    private Byte    authenticatorIndex; // range is 0...255
    private byte[]  keyId;
    private byte[]  kHAccessToken;

    /**
     * DeregisterCmd를 TLV 포맷의 바이트 배열로 인코딩한다.
     *
     * @return DeregisterCmd[Tag][Length][Data]
     * @throws AuthException
     * 		필드가 유효하지 않거나 인코딩 시 버퍼 끝 이후의 영역을 참조할때 발생
     */
    public byte[] encode () throws AuthException {
        try {
            int indexEndPointer = 0;
            // The buffer is sized up front from calcTLVSize, so every offset written below must
            // add up to exactly that size.
            short tlvSize = this.calcTLVSize();
            byte[]  buff = new byte[tlvSize];    // Tag, length, value


            //[ DeregisterCmd INCLUDES
            // tag: uint_16
            //      Tag (0x3404) indicating UAFV1TLV_DEREG_CMD.
            // L: uint_16
            //      2+2+Lengths of inner TLV records[] where inner TLV records are Tag_Authenticator_Index,[Tag_AppID], Tag_KeyID, Tag_KH_Access_Token.
            // Authenticator_Index: uint_8,
            // iAppID: Used only when DeregisterAuthenticator strategy is used.
            //      This is the AppID of the RP calling the operation.
            // keyID:
            // KHAccessToken:
            //]

            // Tag
            // Tag,(Tag,L,V) 그룹의 Tag를 계산해 넣음
            short tag = (short) 0x3404; // Tag_UAFV1_Deregister_Cmd
            TLVHelper.setTag(tag, buff, indexEndPointer);
            
            // L
            // Tag 자신의 길이 데이터는 길이에서 제외 시키기 위해 4 값을 뺌
            short dataLen = (short)(tlvSize - 4);
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            indexEndPointer += 4;

            // Authenticator Index
            tag = (short) 0x280D; // Tag_Authenticator_Index
            TLVHelper.setTag(tag, buff, indexEndPointer);
            dataLen = 1;
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            // Unboxing the Byte is safe here because checkFieldsValid already rejected null.
            // Indices 128 to 255 are stored as negative Java bytes.
            buff[indexEndPointer + 4] = authenticatorIndex; // Authenticator Index
            indexEndPointer += 5;

            // App ID (optional)
            if ( appId != null ) {
            	tag = (short) 0x2804; // Tag_AppID
            	TLVHelper.setTag(tag, buff, indexEndPointer);
            	// Each length is cast to short. A value longer than 32767 bytes wraps, and the
            	// size sum in calcTLVSize wraps too.
            	dataLen = (short)appId.length;
            	TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            	TLVHelper.setValue(appId, buff, indexEndPointer + 4); // App ID
            	indexEndPointer += 4 + appId.length;
            }

        	// Key ID
            tag = (short) 0x2E09; // Tag_KeyId
            TLVHelper.setTag(tag, buff, indexEndPointer);
            dataLen = (short)keyId.length;
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            TLVHelper.setValue(keyId, buff, indexEndPointer + 4); // Key ID
            indexEndPointer += 4 + keyId.length;

        	// KH Access Token
            tag = (short) 0x2805; // Tag_KH_Access_Token
            TLVHelper.setTag(tag, buff, indexEndPointer);
            dataLen = (short)kHAccessToken.length;
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            TLVHelper.setValue(kHAccessToken, buff, indexEndPointer + 4); // KH Access Token
            indexEndPointer += 4 + kHAccessToken.length;

            // 인코딩 된 TLV 확인
            if (indexEndPointer != buff.length) {
                if (FIDODebug.Debug) Logger.e(TAG, "\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException ("\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }
            return buff;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug) Logger.e(TAG, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
            throw new AuthException ("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
        }
    }


    /**
     * DeregisterCmd의 TLV 인코딩 결과 사이즈를 계산한다.
     *
     * @return TLV 인코딩 결과 크기
     * @throws AuthException
     */
    short calcTLVSize () throws AuthException {
        short tagSize       = 4;    // Tag, Length, Default Size
        short authIndexSize = 4+1;  // Tag, Length, Authenticator Index
        short appIdSize		= 4;	// Tag, Length, Default Size, Optional
        short keyIdSize		= 4;    // Tag, Length, Default Size
        short kHATSize		= 4;    // Tag, Length, Default Size
        short ret	= 0;

        // 각 필드 미 입력시 예외 처리. APP ID는 optional이기 때문에 미입력시 예외 처리 하지 않음.
        checkFieldsValid();

        // Tag Size 계산
        ret += tagSize;
        ret	+= authIndexSize;

        if (appId != null) {
        	appIdSize += appId.length;
        	ret	+= appIdSize;
        }
        
        keyIdSize += keyId.length;
        ret	+= keyIdSize;
        
        kHATSize += kHAccessToken.length;
        ret	+= kHATSize;

        return ret;
    }

    /**
     * 각 필드의 유효성을 체크한다. (null 인 필드가 있는지) APP ID는 optional이기 때문에 null 체크 하지 않음.
     *
     * @return 모든 필드가 유효할 시 true
     * @throws AuthException 하나라도 null인 필드가 있을 때 발생
     */
    boolean checkFieldsValid () throws AuthException {
        if (authenticatorIndex == null) {
            if (FIDODebug.Debug) Logger.e(TAG, "authenticatorInfo\uac00 null\uc784");
            throw new AuthException ("authenticatorInfo\uac00 null\uc784");
        }

        if (keyId == null) {
            if (FIDODebug.Debug) Logger.e(TAG, "keyId\uac00 null\uc784");
            throw new AuthException ("keyId\uac00 null\uc784");
        }

        if (kHAccessToken == null) {
            if (FIDODebug.Debug) Logger.e(TAG, "kHAccessToken\uc774 null\uc784");
            throw new AuthException ("kHAccessToken\uc774 null\uc784");
        }

        return true;
    }

    public byte[] getAppId() {
        return appId;
    }

    public Byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }
    
    public byte[] getKeyId() {
        return keyId;
    }

    public byte[] getKHAccessToken() {
        return kHAccessToken;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }
    
    public void setAuthenticatorIndex(Byte authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }
    
    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setKHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

	@Override
	public String toString() {
		return "DeregisterCmd ["
				+ "authenticatorIndex=" + authenticatorIndex
				+ ", appId=" + Arrays.toString(appId)
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", kHAccessToken=" + Arrays.toString(kHAccessToken) + "]";
	}
    
    /**
     * TLV 포맷의 바이트 배열로 인코딩된 DeregisterCmd를 디코딩하여 변수에 저장한다.
     *
     * @param buff 디코딩 할 DeregisterCmd(TLV 포맷 바이트 배열)
     * @throws AuthException
     *      TLV가 null이거나 형식이 잘못되었을 때, 또는 디코딩 시 버퍼 끝 이후의 영역을 참조할때 발생
     */
    public static DeregisterCmd decode (byte[] buff) throws AuthException {
        try {
        	DeregisterCmd deregisterCmd           = new DeregisterCmd();
            int indexTLVPointer = 0;

            // TLV 가 없는 경우 예외 처리
            if (buff == null) {
                if (FIDODebug.Debug) Logger.e(TAG, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
                throw new AuthException ();
            }

            //region []
            // Tag 영역에 tag 가 있는지 확인
            // 현재 사용될 수 있는 tag 인지 체크
            //endregion

            short tag = TLVHelper.getTag(buff, indexTLVPointer);
            // UAFV1TLV_DEREG_CMD								= 0x3404;
            // Tag_UAFV1_Deregister_Cmd						= UAFV1TLV_DEREG_CMD;
            if (tag != 0x3404) {
                if (FIDODebug.Debug) Logger.e(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd\uac00 \uc544\ub2d8");
                throw new AuthException ("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd\uac00 \uc544\ub2d8");
            }

            //region []
            // L 값 <= 받아온 데이터의 길이를 넘어서는지 확인
            //endregion
            // L 값에 대해 확인
            short length = TLVHelper.getLength(buff, indexTLVPointer + 2);
            // L 값 + 우리가 사용한 값<= 받아온 데이터의 길이를 넘어서는지 확인
            if ((length + 4) != buff.length) {
                if (FIDODebug.Debug) Logger.e(TAG, "TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
                throw new AuthException ("TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
            }

            // 현재 정의된 tag인지 확인
            indexTLVPointer += 4;

            //Authenticator Index
            //         *******
            // AppID
            // KeyID
            tag = TLVHelper.getTag(buff, indexTLVPointer);
            if (tag != 0x280D) { // Tag_Authenticator_Index
                if (FIDODebug.Debug) Logger.e(TAG, "\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
                throw new AuthException ("\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
            }
            // The inner length is read with getTag, not getLength. Both read a 2-byte field at
            // this offset, so the value matches only while the two helpers decode bytes the same
            // way.
            length = TLVHelper.getTag(buff, indexTLVPointer + 2);
            if (length != 1) {
                if (FIDODebug.Debug) Logger.e(TAG, "Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
                throw new AuthException ("Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
            }
            deregisterCmd.setAuthenticatorIndex(buff[indexTLVPointer + 4]); // Tag, Length 4 byte 다음의 값

            // 4 byte만큼 넘어간다.
            indexTLVPointer += 4;
            // 현재 TLV 주소에서 우리가 사용한 값만큼을 넘긴다.
            indexTLVPointer += length;

            // AppID
            tag = TLVHelper.getTag(buff, indexTLVPointer);
            // AppID가 있을 경우 체크
            if ( tag == 0x2804 ) { // Tag_AppID
                // The AppID length is taken as is and never checked against the outer length, so a
                // large value surfaces as an IndexOutOfBoundsException in getValue.
                length = TLVHelper.getTag(buff, indexTLVPointer + 2);
                deregisterCmd.setAppId(TLVHelper.getValue(buff, indexTLVPointer + 4, length));  //  len 이후 값 읽어오기
                
                // 우리가 사용한 값만큼을 넘긴다.		
                indexTLVPointer += 4;
                indexTLVPointer += length;
                // Reads the tag after AppID, so the KeyID check below applies whether or not AppID
                // was present.
                tag = TLVHelper.getTag(buff, indexTLVPointer);
            }

            // KeyID Tag 체크
            if (tag != 0x2E09) { // Tag_KeyId
                if (FIDODebug.Debug) Logger.e(TAG, "\ud0dc\uadf8\uac00 Tag_KeyId\uac00 \uc544\ub2d8");
                throw new AuthException ("\ud0dc\uadf8\uac00 Tag_KeyId\uac00 \uc544\ub2d8");
            }
            length = TLVHelper.getTag(buff, indexTLVPointer + 2);
            deregisterCmd.setKeyId(TLVHelper.getValue(buff, indexTLVPointer + 4, length));  //  len 이후 값 읽어오기

            // 4 byte만큼 넘어간다.
            indexTLVPointer += 4;
            // 현재 TLV 주소에서 우리가 사용한 값만큼을 넘긴다.
            indexTLVPointer += length;
            tag = TLVHelper.getTag(buff, indexTLVPointer);

            // KHAccessToken Tag 체크
            if (tag != 0x2805) { // Tag_KH_Access_Token
                // Unlike the other tag checks, this one throws without logging and without a
                // message.
                throw new AuthException ();
            }
            length = TLVHelper.getTag(buff, indexTLVPointer + 2);
            deregisterCmd.setKHAccessToken(TLVHelper.getValue(buff, indexTLVPointer + 4, length));

            // 4 byte만큼 넘어간다.
            indexTLVPointer += 4;
            // 현재 TLV 주소에서 우리가 사용한 값만큼을 넘긴다.
            indexTLVPointer += length;

            // TLV 디코딩 확인
            if (indexTLVPointer != buff.length) {
                if (FIDODebug.Debug) Logger.e(TAG, "\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException ("\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }
            return deregisterCmd;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug) Logger.e(TAG, "\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
            throw new AuthException ("\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
        }
    }
    
}
