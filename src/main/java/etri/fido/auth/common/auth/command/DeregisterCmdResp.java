package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

/**
 * TLV로 변환할수 있는 DeregisterCmdResp를 정의한다.
 */
public class DeregisterCmdResp {
    private static final String TAG = DeregisterCmdResp.class.getSimpleName();
    /**
     * Encodes and decodes the deregister response: a 4-byte outer header plus one status-code
     * record, 10 bytes in all.
     */
    private Short statusCode; // range is 0...65535

    /**
     * DeregisterCmdResp를 TLV 포맷의 바이트 배열로 인코딩한다.
     *
     * @return DeregisterCmdResp[Tag][Length][Data]
     * @throws AuthException
     * 		statusCode가 null이거나 인코딩 시 버퍼 끝 이후의 영역을 참조할때 발생
     */
    public byte[] encode () throws AuthException {
        try {
        	// Null is checked before allocating, because setShortValue needs an unboxed value.
        	if (statusCode == null) {
                if (FIDODebug.Debug) Logger.e(TAG, "statusCode\uac00 null\uc784");
                throw new AuthException ("statusCode\uac00 null\uc784");
            }
            int indexEndPointer = 0;
            // Fixed size: 4 outer bytes, plus 4 bytes of tag and length and a 2-byte status value,
            // so the outer L is always 6.
            short tlvSize = 10; // Tag, Length + Status Code Tag, Length, Value(2)
            byte[]  buff = new byte[tlvSize];    // Tag, length, value


            //[ DeregisterCmdResp INCLUDES
            // tag: uint_16
            //      Tag (0x3604) indicating UAFV1TLV_DEREG_CMD_RESPONSE.
            // L: uint_16
            //      Length of inner TLV record[] with tag_status_code inner TLV record
            // statusCodeLength: uint_16
            //        Used to provide debugging information. Must be set to 2;
            // statusCode: uint_16
            //]

            // Tag
            // Tag,(Tag,L,V) 그룹의 Tag를 계산해 넣음
            short tag = (short) 0x3604; // Tag_UAFV1_Deregister_Cmd_Response
            TLVHelper.setTag(tag, buff, indexEndPointer);
            
            // L
            // Tag 자신의 길이 데이터는 길이에서 제외 시키기 위해 4 값을 뺌
            short dataLen = (short)(tlvSize - 4);
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            indexEndPointer += 4;

            // Status Code
            tag = (short) 0x2808; // Tag_Status_Code
            TLVHelper.setTag(tag, buff, indexEndPointer);
            dataLen = 2;
            TLVHelper.setLength(dataLen, buff, indexEndPointer + 2);
            TLVHelper.setShortValue(statusCode, buff, indexEndPointer + 4); // Status Code

            return buff;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug) Logger.e(TAG, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
            throw new AuthException ("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
        }
    }



    public Short getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(Short statusCode) {
        this.statusCode = statusCode;
    }


	@Override
	public String toString() {
		return "DeregisterCmdResp [statusCode=" + statusCode + "]";
	}
    
    /**
     * TLV 포맷의 바이트 배열로 인코딩된 DeregisterCmdResp를 디코딩하여 변수에 저장한다.
     *
     * @param buff 디코딩 할 DeregisterCmdResp(TLV 포맷 바이트 배열)
     * @throws AuthException
     *      TLV가 null이거나 형식이 잘못되었을 때, 또는 디코딩 시 버퍼 끝 이후의 영역을 참조할때 발생
     */
    public static DeregisterCmdResp decode (byte[] buff) throws AuthException {
        try {
        	DeregisterCmdResp deregisterCmdResp = new DeregisterCmdResp();
            int indexTLVPointer = 0;

            // TLV 가 없는 경우 예외 처리
            if (buff == null) {
                if (FIDODebug.Debug) Logger.e(TAG, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
                // This throws with no message, unlike the other failures in this method.
                throw new AuthException ();
            }

            //region []
            // Tag 영역에 tag 가 있는지 확인
            // 현재 사용될 수 있는 tag 인지 체크
            //endregion

            short tag = TLVHelper.getTag(buff, indexTLVPointer);
            // UAFV1TLV_DEREG_CMD_RESPONSE 					= 0x3604;
            // Tag_UAFV1_Deregister_Cmd_Response			= UAFV1TLV_DEREG_CMD_RESPONSE;
            if (tag != 0x3604) {
                if (FIDODebug.Debug) Logger.e(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd_Response\uac00 \uc544\ub2d8");
                throw new AuthException ("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Deregister_Cmd_Response\uac00 \uc544\ub2d8");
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

            //statusCode
            tag = TLVHelper.getTag(buff, indexTLVPointer);
            if (tag != 0x2808) { // Tag_Status_Code
                if (FIDODebug.Debug) Logger.e(TAG, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
                throw new AuthException ("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
            }
            length = TLVHelper.getLength(buff, indexTLVPointer + 2);
            // The status code must be exactly 2 bytes. Any other length is rejected rather than
            // truncated or padded.
            if (length != 2) {
                if (FIDODebug.Debug) Logger.e(TAG, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
                throw new AuthException ("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
            }
            // No end check follows, because the outer length check plus this fixed 2-byte length
            // already fix the buffer at 10 bytes.
            short shortValue = TLVHelper.getShortValue(buff, indexTLVPointer + 4);
            deregisterCmdResp.setStatusCode(shortValue);

            return deregisterCmdResp;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug) Logger.e(TAG, "\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
            throw new AuthException ("\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
        }
    }
    
}
