/*
 * Converts a GetInfo command response between its object form and a TLV byte array, where each
 * element is a 2-byte tag, a 2-byte length and then the value. decode walks the buffer with one
 * running offset: the outer header, then the status code, then the API version and zero or more
 * nested AuthenticatorInfo elements only when the status is 0. Each nested element is handed whole
 * to AuthenticatorInfo.decode. encode goes the other way: calcTLVSize runs checkFieldsValid and
 * sums the element sizes, a buffer of exactly that size is allocated, and the same fields are
 * written in the same order.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the three decoded fields; statusCode decides whether the other two take part in encoding,
 * decoding and validation at all.
 */
public class GetInfoCmdResp {

    private static final String TAG = GetInfoCmdResp.class.getSimpleName();

    /**
     * Boxed so that an unset status stays null, which checkFieldsValid rejects; 0 is the only
     * value for which the version and authenticator list are encoded or decoded.
     */
    private Short statusCode;

    /**
     * Only read or written when the status is 0, and validation then requires it to be 1.
     */
    private Byte aPIVersion;

    /**
     * May be null; when present, each element is encoded as its own nested TLV after the API
     * version.
     */
    private AuthenticatorInfo[] authenticatorInfo;

    /**
     * Tag_GetInfo_Cmd_Response 팩토리 메소드. TLV 인코딩 배열을 가진 객체를 만들어 준다.
     *
     * @param tlv TLV
     * @return GetInfoCmdResp 객체
     * @throws AuthException
     */
    public static GetInfoCmdResp decode(byte[] tlv) throws AuthException {

        // The whole decode sits in one try so that any read past the end of tlv, whether through
        // TLVHelper or direct indexing, becomes an AuthException instead of escaping as an
        // IndexOutOfBoundsException.
        try {
            GetInfoCmdResp getInfoCmdRespObj = new GetInfoCmdResp();

            int offset = 0;
            short tag = 0;
            short len = 0;

            // 디코딩 버퍼에 아무 것도 없으면 오류
            if (tlv == null) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\ub514\ucf54\ub529\ud560 TLV\uac00 null\uc784");
                throw new AuthException();
            }

            // 첫번째 태그가 Tag_UAFV1_GetInfo_Cmd_Response(0x3601)가 아니면 오류
            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 13825) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd_Response\uac00 \uc544\ub2d8");
                throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd_Response\uac00 \uc544\ub2d8");
            }

            // The outer length counts everything after the 4-byte header, so it must equal
            // tlv.length - 4; a 15-byte buffer, for example, must carry 11 here.
            len = TLVHelper.getLength(tlv, offset + 2);
            if (len + 4 != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
                throw new AuthException("TLV\uc758 \uae38\uc774 \ud544\ub4dc \uac12\uc774 \uc798 \ubabb\ub428");
            }
            // Skip the outer tag and length to reach the first child element.
            offset += 4;

            // Tag_Status_Code
            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 10248) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
                throw new AuthException("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc\uac00 \uc5c6\uc74c");
            }
            len = TLVHelper.getLength(tlv, offset + 2);
            // The status value is a 2-byte short, so its element is always 6 bytes long.
            if (len != 2) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
                throw new AuthException("TLV\uc5d0 \uc0c1\ud0dc\ucf54\ub4dc \uae38\uc774\uac00 2\uac00 \uc544\ub2d8");
            }

            short statusCodeVal = TLVHelper.getShortValue(tlv, offset + 4);
            getInfoCmdRespObj.setStatusCode(statusCodeVal);

            // 상태 코드가 STATUS_OK(0)가 아니면 나머지 필드를 디코딩하지 않음
            if (statusCodeVal != 0) {
                // Returning here leaves aPIVersion and authenticatorInfo null; a non-OK response
                // is just the 4-byte header plus the 6-byte status element.
                return getInfoCmdRespObj;
            }
            // Advance past the 4-byte child header and its 2-byte value.
            offset += (4 + len);


            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 10254) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Tag_API_Version \ud0dc\uadf8\uac00 \uc544\ub2d8");
                throw new AuthException("Tag_API_Version \ud0dc\uadf8\uac00 \uc544\ub2d8");
            }
            len = TLVHelper.getTag(tlv, offset + 2);
            if (len != 1) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Tag_API_Version \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
                throw new AuthException("Tag_API_Version \uae38\uc774\uac00 1\uc774 \uc544\ub2d8");
            }
            // A single value byte at offset + 4; its value is not range-checked during decode,
            // only by checkFieldsValid when encoding.
            byte aPIVersionVal = tlv[offset + 4];
            getInfoCmdRespObj.setAPIVersion(aPIVersionVal);
            offset += (4 + len);

            // 선택 필드 (Authenticator 정보를 한 개도 가지고 있지 않은 경우)
            if (offset == tlv.length)
                return getInfoCmdRespObj;

            // Reaching this point means bytes remain after the API version, so the next element
            // must be an authenticator info entry.
            tag = TLVHelper.getTag(tlv, offset);
            if (tag != 14353) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Tag_Authenticator_Info \ud0dc\uadf8\uac00 \uc544\ub2d8");
                throw new AuthException("Tag_Authenticator_Info \ud0dc\uadf8\uac00 \uc544\ub2d8");
            }

            ArrayList<AuthenticatorInfo> authInfoList = new ArrayList<AuthenticatorInfo>();
            // Each pass copies one whole element, header included (4 + len bytes), and lets
            // AuthenticatorInfo.decode check its inner structure; the loop stops at the end of the
            // buffer or at the first tag that is not another authenticator info.
            do {
                len = TLVHelper.getTag(tlv, offset + 2);
                byte[] authInfoTlv = ByteHelper.copyByteArray(tlv, offset, 4 + len);
                AuthenticatorInfo authInfo = AuthenticatorInfo.decode(authInfoTlv);
                authInfoList.add(authInfo);
                offset += (4 + len);

                // Stopping here avoids reading a tag past the end of the buffer after the last
                // element.
                if (offset == tlv.length)
                    break;

                tag = TLVHelper.getTag(tlv, offset);
            }
            while (tag == 14353);

            // toArray with an empty array yields a correctly typed AuthenticatorInfo[] sized to
            // the list.
            getInfoCmdRespObj.setAuthenticatorInfo(authInfoList.toArray(new AuthenticatorInfo[0]));

            // True when the loop ended on a foreign tag, so unknown trailing elements are rejected
            // rather than ignored.
            if (offset != tlv.length) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException("\ub514\ucf54\ub529 \ubc84\ud37c\uc758 \ud06c\uae30\uc640 \ub514\ucf54\ub529\ub41c \uc694\uc18c\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }

            return getInfoCmdRespObj;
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
    private short calcTLVSize() throws AuthException {

        // Sizes follow the same branching as encode: 4-byte header, 6-byte status, and for status
        // 0 a 5-byte version plus each authenticator's own TLV size; status 0 with no
        // authenticators gives 4 + 6 + 5 = 15.
        short tlvSize = 0;

        // 각각의 필드 데이타가 올바른지 검사
        checkFieldsValid();

        // Tag_GetInfo_Cmd_Response를 위한 크기 추가
        tlvSize += 4;

        // StatusCode 크기 추가
        tlvSize += 6;

        // 상태코드가 STATUS_OK가 아니면 나머지 필드는 인코딩하지 않는다.
        if (statusCode.shortValue() != 0) {
            // A non-OK response is always 10 bytes.
            return tlvSize;
        }

        // API Version 크기 추가
        tlvSize += 5;

        // A null list adds nothing, which matches encode's early return when the buffer is already
        // full after the version.
        if (authenticatorInfo == null) {
            return tlvSize;
        }

        // 각각의 AuthenticatorInfo 크기 추가
        for (int i = 0; i < authenticatorInfo.length; i++) {
            tlvSize += authenticatorInfo[i].calcTLVSize();
        }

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

        // statusCode is checked first because every later branch depends on its value.
        if (statusCode == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "statusCode\uac00 null\uc784");
            throw new AuthException("statusCode\uac00 null\uc784");
        }

        // 상태코드가 STATUS_OK가 아니면 나머지 필드는 검사하지 않음
        if (statusCode.shortValue() != 0) {
            // Non-OK responses skip the version and list checks, since those fields are never
            // encoded for them.
            return true;
        }

        // APIVersion 검사
        if (aPIVersion.byteValue() != 1) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "API Version\uc774 0x01\uc774 \uc544\ub2d8");
            throw new AuthException("API Version\uc774 0x01\uc774 \uc544\ub2d8");
        }

        // A missing list is valid; only null entries inside a present list are rejected.
        if (authenticatorInfo == null)
            return true;

        // 각각의 AuthenticatorInfo 검사
        for (int i = 0; i < authenticatorInfo.length; i++) {
            if (authenticatorInfo[i] == null) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, i + "\ubc88\uc9f8 authenticatorInfo\uac00 null\uc784");
                throw new AuthException(i + "\ubc88\uc9f8 authenticatorInfo\uac00 null\uc784");
            }
            // Failures inside an entry are rethrown with that entry's position prefixed to the
            // inner message.
            try {
                authenticatorInfo[i].checkFieldsValid();
            }
            catch (AuthException e) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, i + "\ubc88\uc9f8 authenticatorInfo \ud544\ub4dc\uac00 \uc798\ubabb\ub428");
                throw new AuthException(i + "\ubc88\uc9f8 authenticatorInfo : " + e.getMessage());
            }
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

        // calcTLVSize also validates the fields, so an invalid object fails before any buffer is
        // allocated.
        try {
            // 인코딩에 필요한 크기만큼 할당함
            tlvSize = calcTLVSize();
            byte[] buffer = new byte[tlvSize];

            // Tag_GetInfo_Cmd_Response와 길이 필드를 인코딩함
            TLVHelper.setTag((short) 13825, buffer, index);
            // The outer length excludes its own 4-byte header; for a non-OK status this writes 10
            // - 4 = 6.
            TLVHelper.setLength((short) (tlvSize - 4), buffer, (index + 2));
            index += 4;

            // StatusCode 추가
            // 결과 코드가 가변길이 필드가 아니므로 고정 길이로 추가
            TLVHelper.setTag((short) 10248, buffer, index);
            TLVHelper.setLength((short)2, buffer, (index + 2));
            TLVHelper.setShortValue(statusCode, buffer, index + 4);
            index += 6;

            // Must agree with calcTLVSize, which sized the buffer at 10 bytes for a non-OK status.
            if (statusCode.shortValue() != 0) {
                return buffer;
            }

            // API Version 인코딩
            // 버전 코드가 가변길이 필드가 아니므로 고정 길이로 추가
            TLVHelper.setTag((short) 10254, buffer, index);
            TLVHelper.setLength((short) 1, buffer, (index + 2));
            buffer[index + 4] = aPIVersion;
            index += 5;

            // 선택 필드 (Authenticator 정보를 한 개도 가지고 있지 않은 경우)
            if (index == tlvSize)
                return buffer;

            // Each nested encode returns a complete TLV element that is copied in at the current
            // index; calcTLVSize already added up these sizes, so the loop fills the rest of the
            // buffer.
            for (int i = 0; i < authenticatorInfo.length; i++) {
                byte[] temp = authenticatorInfo[i].encode();
                TLVHelper.setValue(temp, buffer, index);
                index += temp.length;
            }

            // 버퍼가 정확히 채워졌는지 검사
            if (index != buffer.length) {
                // Only reached when the bytes actually written differ from the precomputed size,
                // e.g. when an AuthenticatorInfo encodes to a different length than its
                // calcTLVSize reported.
                if (FIDODebug.Debug)
                    Logger.e(TAG, "\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
                throw new AuthException("\uc778\ucf54\ub529\ub41c TLV \ud06c\uae30\uc640 \uc778\ucf54\ub529\ub41c \uc694\uc18c\ub4e4\uc758 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ud2c0\ub9bc");
            }
            return buffer;
        }
        catch (IndexOutOfBoundsException e) {
            // Writes beyond the allocated buffer end up here and are reported as AuthException.
            if (FIDODebug.Debug)
                Logger.e(TAG, "\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
            throw new AuthException("\uc778\ucf54\ub529 \ubc84\ud37c \ubc16\uc758 \uc601\uc5ed\uc5d0 \uac12\uc744 \uc124\uc815\ud558\ub824\ud568");
        }
    }

    public Byte getAPIVersion() {
        return aPIVersion;
    }

    /**
     * Returns the stored array itself, so the caller and this object share it.
     */
    public AuthenticatorInfo[] getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public Short getStatusCode() {
        return statusCode;
    }

    public void setAPIVersion(Byte aPIVersion) {
        this.aPIVersion = aPIVersion;
    }

    public void setAuthenticatorInfo(AuthenticatorInfo[] authenticatorInfo) {
        this.authenticatorInfo = authenticatorInfo;
    }

    public void setStatusCode(Short statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "GetInfoCmdResp [statusCode=" + statusCode + ", aPIVersion=" + aPIVersion + ", authenticatorInfo=" + Arrays.toString(authenticatorInfo) + "]";
    }




}
