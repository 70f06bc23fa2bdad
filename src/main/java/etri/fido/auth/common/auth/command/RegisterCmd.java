/*
 * Holds the fields of an authenticator registration command and converts them to and from one flat
 * tag-length-value byte array. decode walks the buffer in a fixed order (index, optional appId,
 * final challenge, user name, attestation type, key handle access token, optional user verify
 * token) and fills a new instance through the setters. encode reads the same fields back in the
 * same order. It first calls calcTLVSize, which itself calls checkFieldsValid, so a command
 * missing a required field fails before any buffer is allocated. Every element uses a four-byte
 * header (two bytes tag, two bytes length) followed by its value.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

/**
 * Register_Cmd 구조체.
 * 인증기 등록 명령의 필드들을 보관하고 TLV로 인코딩/디코딩한다.
 * userVerifyToken과 appId는 선택 필드이다.
 */
public class RegisterCmd {
    /**
     * Used only as the log tag for the debug-guarded Logger.e calls.
     */
    private final static String TAG = RegisterCmd.class.getSimpleName();
    /**
     * Boxed types are used so that null means "not set"; checkFieldsValid rejects a null index or
     * attestation type before encoding.
     */
    private Byte authenticatorIndex;
    private byte[] finalChallenge;
    private byte[] kHAccessToken;
    private byte[] userName;
    /**
     * userVerifyToken and appId may stay null; encode then omits their elements entirely and
     * calcTLVSize does not count them.
     */
    private byte[] userVerifyToken;
    private byte[] appId;
    private Short attestationType;

    /**
     * Parses the buffer strictly in order and throws AuthException on the first unexpected tag.
     * The total length must also match exactly, so extra or missing bytes are rejected rather than
     * ignored.
     */
    public static RegisterCmd decode(final byte[] tlv) throws AuthException {
        try {
            RegisterCmd cmd = new RegisterCmd();
            int pos = 0;
            // A null buffer is rejected up front; otherwise getTag would fail with a
            // NullPointerException, which the catch below does not handle.
            if (tlv == null) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "디코딩할 TLV가 null임");
                throw new AuthException();
            }
            short tag = TLVHelper.getTag(tlv, pos);
            if (tag != 13314) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "첫번째 태그가 Register_Cmd가 아님");
                throw new AuthException("첫번째 태그가 Register_Cmd가 아님");
            }
            short length;
            length = TLVHelper.getLength(tlv, pos + 2);

            // The outer length excludes its own four-byte header, so a 96-byte buffer must declare
            // 92 here; any other value means a truncated or padded command.
            if (length + 4 != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }
            pos += 4;
            tag = TLVHelper.getTag(tlv, pos);
            if (tag != 10253) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_Authenticator_Index가 아님");
                throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
            }
            // The index element is fixed at one value byte, so its declared length must be exactly
            // 1 and pos then advances by 5.
            length = TLVHelper.getTag(tlv, pos + 2);
            if (length != 1) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Authenticator Index 길이가 1이 아님");
                throw new AuthException("Authenticator Index 길이가 1이 아님");
            }
            cmd.setAuthenticatorIndex(tlv[pos + 4]);
            pos += (4 + length);

            // appId는 선택 필드
            tag = TLVHelper.getTag(tlv, pos);
            // When appId is absent, the tag already read is reused for the final challenge check
            // below instead of being read again.
            if (tag == 10244) {
                length = TLVHelper.getTag(tlv, pos + 2);

                cmd.setAppId(TLVHelper.getValue(tlv, pos + 4,
                        length));

                pos += (4 + length);
                // After consuming appId, the next tag is read so the final challenge check sees
                // the following element.
                tag = TLVHelper.getTag(tlv, pos);
            }

            if (tag != 11786) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_Final_Challenge가 아님");
                throw new AuthException("태그가 Tag_Final_Challenge가 아님");
            }
            length = TLVHelper.getTag(tlv, pos + 2);
            cmd.setFinalChallenge(TLVHelper.getValue(tlv, pos + 4,
                    length));
            // Each variable-length field advances pos by its four-byte header plus the declared
            // length, so a wrong length shifts every later tag read.
            pos += (4 + length);
            tag = TLVHelper.getTag(tlv, pos);
            if (tag != 10246) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_UserName이 아님");
                throw new AuthException("태그가 Tag_UserName이 아님");
            }
            length = TLVHelper.getTag(tlv, pos + 2);
            cmd.setUserName(TLVHelper.getValue(tlv, pos + 4,
                    length));
            pos += (4 + length);

            tag = TLVHelper.getTag(tlv, pos);
            if (tag != 10247) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_Attestation_Type이 아님");
                throw new AuthException("태그가 Tag_Attestation_Type이 아님");
            }
            length = TLVHelper.getTag(tlv, pos + 2);
            // The value is read as a two-byte short at pos + 4, but pos advances by the declared
            // length. The attestation value is stored as read; checkFieldsValid is not called
            // here.
            cmd.setAttestationType(TLVHelper.getShortValue(tlv, pos + 4));
            pos += (4 + length);


            tag = TLVHelper.getTag(tlv, pos);
            if (tag != 10245) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_KeyHandle_Access_Token이 아님");
                throw new AuthException("태그가 Tag_KeyHandle_Access_Token이 아님");
            }
            length = TLVHelper.getTag(tlv, pos + 2);
            cmd.setKHAccessToken(TLVHelper.getValue(tlv, pos + 4, length));
            pos += (4 + length);

            // Ending exactly after the access token is the valid form without a user verify token;
            // the field is set to null explicitly.
            if (pos == tlv.length) {
                cmd.setUserVerifyToken(null);
                return cmd;
            }
            tag = TLVHelper.getTag(tlv, pos);
            if (tag != 10243) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "태그가 Tag_UserVerify_Token이 아님");
                throw new AuthException("태그가 Tag_UserVerify_Token이 아님");
            }
            length = TLVHelper.getTag(tlv, pos + 2);
            cmd.setUserVerifyToken(TLVHelper.getValue(tlv, pos + 4,
                    length));
            pos += (4 + length);
            // After the optional last element nothing may remain; any trailing bytes fail here.
            if (pos != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }
            return cmd;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Register_Cmd 구조체를 encode하기 위한 전체크기 계산
     *
     * @return TLV 버퍼 크기
     */
    short calcTLVSize() throws AuthException {
        checkFieldsValid();// NPE 발생가능성 제거

        // Example: a 32-byte challenge, a 5-byte user name, a 32-byte access token, no appId and
        // no verify token give 4 + 5 + 36 + 9 + 6 + 36 = 96 bytes.
        short len = 0;
        len += 4;  // 구조체 TLV 태그 + 렝스
        // 1. 필드 authenticatorIndex Tag + L + V
        len += 5;
        // Optional elements add their four-byte header only when present, which mirrors the
        // conditional writes in encode.
        if (this.appId != null) {
            len += 4 + this.appId.length;
        }
        // 2. 필드 finalChallenge Tag + L + V
        len += 4 + this.finalChallenge.length;
        // 3. 필드 userName Tag + L + V
        len += 4 + this.userName.length;
        // 3-1 User Attesatation Type
        len += 6;
        // 4. 필드 kHAccessToken Tag + L + V
        len += 4 + this.kHAccessToken.length;
        // 5. 필드 userVerifyToken값이 있다면
        if (this.userVerifyToken != null) {
            len += 4 + this.userVerifyToken.length;
        }
        return len;
    }

    /**
     * Register_Cmd 구조체를 구성하고 값이 있는 필드들을 모두 encode하기
     * 위한 필수 필드를 제대로 갖고 있는지 확인하기
     *
     * @throws AuthException
     */
    boolean checkFieldsValid() throws AuthException {
        // Checks run in a fixed order and the first failure throws, so the method returns true or
        // throws and never returns false. The optional appId and userVerifyToken are not checked.
        if (this.authenticatorIndex == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "authenticatorInfo가 null임");
            throw new AuthException("authenticatorInfo가 null임");
        }
        if (this.finalChallenge == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "finalChallenge가 null임");
            throw new AuthException("finalChallenge가 null임");
        }
        if (this.userName == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "userName이 null임");
            throw new AuthException("userName이 null임");
        }

        if (this.attestationType == null) {

            if (FIDODebug.Debug)
                Logger.e(TAG, "attestationType이 null임");
            throw new AuthException("attestationType이 null임");
        }

        // Only the two attestation type values 15879 and 15880 pass; any other value is rejected
        // before encoding.
        if (this.attestationType.shortValue() != 15879 && this.attestationType.shortValue() != 15880) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "attestationType이 잘 못됨");
            throw new AuthException("attestationType이 잘 못됨");
        }

        if (this.kHAccessToken == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "kHAccessToken이 null임");
            throw new AuthException("kHAccessToken이 null임");
        }
        return true;
    }

    /**
     * Register_Cmd 구조체를 멤버변수를 참조하여 TLV로 encode
     *
     * @return 인코딩된 TLV 바이트 배열
     * @throws AuthException
     */
    public byte[] encode() throws AuthException {
        // Writes the elements in exactly the order decode expects, so the output of encode can be
        // fed back to decode.
        try {
            short tlvSize = this.calcTLVSize();
            // The buffer is sized once from calcTLVSize; every write below must land inside it.
            byte[] tlvBuffer = new byte[tlvSize];
            int pos = 0;

            TLVHelper.setTag((short) 13314, tlvBuffer, pos);
            // The outer length is the total size minus the four-byte outer header, matching the
            // length + 4 check in decode.
            TLVHelper.setLength((short) (tlvSize - 4), tlvBuffer,
                    pos + 2);
            pos += 4;

            TLVHelper.setTag((short) 10253, tlvBuffer, pos);
            TLVHelper.setLength((short) 1, tlvBuffer, pos + 2);
            // The index is written as a raw byte with length 1, so pos moves by 5.
            tlvBuffer[pos + 4] = this.authenticatorIndex;
            pos += 5;
            if (this.appId != null) {
                TLVHelper.setTag((short) 10244, tlvBuffer, pos);
                TLVHelper.setLength((short) this.appId.length, tlvBuffer, pos + 2);
                TLVHelper.setValue(this.appId, tlvBuffer, pos + 4);
                pos += 4 + this.appId.length;
            }
            TLVHelper.setTag((short) 11786, tlvBuffer, pos);
            TLVHelper.setLength((short) this.finalChallenge.length, tlvBuffer, pos + 2);
            TLVHelper.setValue(this.finalChallenge, tlvBuffer, pos + 4);
            pos += 4 + this.finalChallenge.length;

            TLVHelper.setTag((short) 10246, tlvBuffer, pos);
            TLVHelper.setLength((short) this.userName.length, tlvBuffer, pos + 2);
            TLVHelper.setValue(this.userName, tlvBuffer, pos + 4);
            pos += 4 + this.userName.length;

            TLVHelper.setTag((short) 10247, tlvBuffer, pos);
            TLVHelper.setLength((short) 2, tlvBuffer, pos + 2);
            // The attestation type always occupies two value bytes, which is the fixed 6 counted
            // in calcTLVSize.
            TLVHelper.setShortValue(this.attestationType, tlvBuffer, pos + 4);
            pos += 6;

            TLVHelper.setTag((short) 10245, tlvBuffer, pos);
            TLVHelper.setLength((short) this.kHAccessToken.length, tlvBuffer, pos + 2);
            TLVHelper.setValue(this.kHAccessToken, tlvBuffer, pos + 4);
            pos += 4 + this.kHAccessToken.length;

            if (this.userVerifyToken != null) {
                TLVHelper.setTag((short) 10243, tlvBuffer, pos);
                TLVHelper.setLength((short) this.userVerifyToken.length, tlvBuffer, pos + 2);
                TLVHelper.setValue(this.userVerifyToken, tlvBuffer,
                        pos + 4);
                pos += 4 + this.userVerifyToken.length;
            }

            // Confirms that calcTLVSize and the write steps above agree; if one changes without
            // the other, encoding fails here.
            if (pos != tlvBuffer.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }
            return tlvBuffer;
        } catch (IndexOutOfBoundsException e) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    /**
     * Getters and setters hand out and store the array references themselves, so the caller and
     * this object share the same arrays.
     */
    public byte[] getAppId() {
        return appId;
    }

    public Short getAttestationType() {
        return attestationType;
    }

    public Byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public byte[] getFinalChallenge() {
        return finalChallenge;
    }

    public byte[] getKHAccessToken() {
        return kHAccessToken;
    }

    /**
     * Sums header plus value size for each non-null byte-array field only. It leaves out the
     * authenticator index, the attestation type and the outer header, so it is not the same value
     * as calcTLVSize. Example: a 32-byte challenge and a 32-byte token alone give 72.
     */
    public short getTagValue_Length() {

        int len = 0;
        if (this.finalChallenge != null) {
            len += 4 + this.finalChallenge.length;
        }
        if (this.kHAccessToken != null) {
            len += 4 + this.kHAccessToken.length;
        }
        if (this.userName != null) {
            len += 4 + this.userName.length;
        }
        if (this.userVerifyToken != null) {
            len += 4 + this.userVerifyToken.length;
        }
        if (this.appId != null) {
            len += 4 + this.appId.length;
        }
        // The int sum is narrowed to short on return.
        return (short) len;
    }

    public byte[] getUserName() {
        return userName;
    }

    public byte[] getUserVerifyToken() {
        return userVerifyToken;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }

    public void setAttestationType(Short attestationType) {
        this.attestationType = attestationType;
    }

    public void setAuthenticatorIndex(Byte authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setKHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

    public void setUserName(byte[] userName) {
        this.userName = userName;
    }

    public void setUserVerifyToken(byte[] userVerifyToken) {
        this.userVerifyToken = userVerifyToken;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents, and prints "null" for unset fields.
        return "RegisterCmd [authenticatorIndex=" + authenticatorIndex + ", finalChallenge="
                + Arrays.toString(finalChallenge) + ", kHAccessToken=" + Arrays.toString(kHAccessToken) + ", userName="
                + Arrays.toString(userName) + ", userVerifyToken=" + Arrays.toString(userVerifyToken) + ", appId="
                + Arrays.toString(appId) + ", attestationType=" + attestationType + "]";
    }


}
