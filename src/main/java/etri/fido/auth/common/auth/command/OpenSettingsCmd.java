/*
 * Converts an Open Settings command, which carries only an authenticator index, between its object
 * form and a TLV byte array of 2-byte tag, 2-byte length and value. decode checks the outer tag
 * and that the outer length covers exactly the rest of the buffer, then reads one 1-byte
 * Tag_Authenticator_Index element and rejects any leftover bytes. encode validates through
 * calcTLVSize, allocates the fixed 9-byte buffer and writes the same two elements in the same
 * order. Index-out-of-range failures in either direction surface as AuthException.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class OpenSettingsCmd {

    private static final String TAG = OpenSettingsCmd.class.getSimpleName();

    /**
     * Boxed so that an unset index stays null and is rejected by checkFieldsValid; any byte value
     * is accepted otherwise.
     */
    private Byte authenticatorIndex;

    /**
     * Tag_UAFV1_Open_Settings_Cmd 팩토리 메소드. TLV 인코딩 배열을 가진 객체를 만들어 준다.
     *
     * @param tlv TLV
     * @return OpenSettingsCmd 객체
     * @throws AuthException
     */
    public static OpenSettingsCmd decode(byte[] tlv) throws AuthException {

        // Bounds errors from reading a truncated buffer are caught at the end and rethrown as
        // AuthException.
        try {
            OpenSettingsCmd openSettingsCmdObj = new OpenSettingsCmd();

            int offset = 0;
            short tag = 0;
            short len = 0;

            // 디코딩 버퍼에 아무 것도 없으면 오류
            if (tlv == null) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
                throw new AuthException();
            }

            // 첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd(0x3406)가 아니면 오류
            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 13318) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Open_Settings_Cmd\uac00 \uc544\ub2d8");
                throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 Tag_UAFV1_Open_Settings_Cmd\uac00 \uc544\ub2d8");
            }

            // The outer length must equal tlv.length - 4; a well-formed command is 9 bytes with 5
            // here.
            len = TLVHelper.getLength(tlv, offset + 2);
            if (len + 4 != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
                throw new AuthException("TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
            }

            // Move past the outer header to the single child element.
            offset += 4;

            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 10253) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
                throw new AuthException("\ud0dc\uadf8\uac00 Tag_Authenticator_Index\uac00 \uc544\ub2d8");
            }
            len = TLVHelper.getTag(tlv, offset + 2);
            if (len != 1) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
                throw new AuthException("Authenticator Index \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
            }
            // The index is the one byte after the child's 4-byte header; it is autoboxed into the
            // Byte field.
            openSettingsCmdObj.setAuthenticatorIndex(tlv[offset + 4]);
            offset += (4 + len);

            // Rejects bytes after the index element, i.e. an outer length that covered more than
            // the one child.
            if (offset != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException("\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }

            return openSettingsCmdObj;
        }
        catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
            throw new AuthException("\ub514\ucf54\ub529 TLV \uc601\uc5ed \ubc16\uc758 \ub370\uc774\ud0c0\uc5d0 \uc811\uadfc\ud568");
        }
    }

    /**
     *
     * TLV 인코딩 크기를 계산하여 반환함.
     *
     * @return TLV 인코딩 크기
     * @throws AuthException
     */
    short calcTLVSize() throws AuthException {

        // The size never varies: 4 bytes of outer header plus 5 for the index element (4-byte
        // header, 1-byte value), so 9 in total.
        short tlvSize = 0;

        // 각각의 필드 데이타가 올바른지 검사
        checkFieldsValid();

        // Tag_UAFV1_Open_Settings_Cmd를 위한 크기 추가
        tlvSize += 4;

        // AuthenticatorIndex 크기 추가
        tlvSize += 5;

        return tlvSize;
    }

    /**
     *
     *	각각의 필드 데이타가 올바른지 검사함.
     *
     * @return 모든 필드가 올바르면 true, 아니면 AuthException을 발생함
     * @throws AuthException
     */
    boolean checkFieldsValid() throws AuthException {
        // The index is the only field, so a null here is the only way validation can fail.
        if (authenticatorIndex == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "authenticatorInfo\uac00 null\uc784");
            throw new AuthException("authenticatorInfo\uac00 null\uc784");
        }

        return true;
    }

    /**
     *
     * 객체를 TLV 인코딩된 byte 배열로 반환함.
     *
     * @return byte[] 인코딩된 배열
     * @throws AuthException
     */
    public byte[] encode() throws AuthException {

        short index = 0;
        short tlvSize = 0;

        // calcTLVSize validates first, so a missing index fails before the buffer is allocated.
        try {
            // 인코딩에 필요한 크기만큼 할당함
            tlvSize = calcTLVSize();
            byte[] buffer = new byte[tlvSize];

            // Tag_UAFV1_Open_Settings_Cmd, 길이 필드를 인코딩함
            TLVHelper.setTag((short) 13318, buffer, index);
            // The outer length excludes its own header, which always yields 9 - 4 = 5.
            TLVHelper.setLength((short) (tlvSize - 4), buffer, (index + 2));
            index += 4;

            // Authenticator 인덱스 인코딩
            // Authenticator 인덱스가 가변길이 필드가 아니므로 고정 길이로 추가
            TLVHelper.setTag((short) 10253, buffer, index);
            TLVHelper.setLength((short) 1, buffer, (index + 2));
            // Unboxes the Byte field; it is non-null here because calcTLVSize already validated
            // it.
            buffer[index + 4] = authenticatorIndex;
            index += 5;

            // 버퍼가 정확히 채워졌는지 검사
            if (index != buffer.length) {
                // With the fixed layout the index always ends at 9, so this guard only triggers if
                // the writes above and calcTLVSize drift apart.
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException("\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }

            return buffer;
        }
        catch (IndexOutOfBoundsException e) {
            // Any write beyond the 9-byte buffer lands here and is reported as AuthException.
            if (FIDODebug.Debug)
                Logger.e(TAG, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
            throw new AuthException("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
        }
    }

    public Byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public void setAuthenticatorIndex(Byte authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    @Override
    public String toString() {
        return "OpenSettingsCmd [authenticatorIndex=" + authenticatorIndex + "]";
    }

}
