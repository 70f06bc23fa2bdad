/*
 * Builds and checks the fixed four-byte TLV for the get-info command. encode writes tag 0x3401
 * followed by a zero length. isGetInfoCmdTLV accepts a buffer only if it is exactly four bytes
 * with that tag and a zero length, and otherwise throws AuthException. The two methods share no
 * state and can be called in any order.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class GetInfoCmd {
    private static final String TAG = GetInfoCmd.class.getSimpleName();

    public static byte[] encode () throws AuthException {
        int indexEndPointer;
        // The buffer holds only the two-byte tag and the two-byte length, because the command
        // carries no value.
        short tlvSize = 4;
        byte[]  buff = new byte[tlvSize];

        // Get Info Cmd는 4 byte로 고정 크기이므로 하드 코딩으로 처리
        indexEndPointer = 0;
        // Tag
        TLVHelper.setTag((short) 0x3401, buff, indexEndPointer); // Tag_UAFV1_Get_Info_Cmd

        // L
        // 값이 없으므로 길이는 0
        TLVHelper.setLength((short) 0, buff, indexEndPointer + 2);

        return buff;
    }

    public static boolean isGetInfoCmdTLV (byte[] buff) throws AuthException {
        short dataLen;
        short indexEndPointer = 0;
        // 길이가 4 byte가 아니면 예외 처리
        if (buff.length != 4) {
            if (FIDODebug.Debug) Logger.e(TAG, "TLV \uae38\uc774\uac00 4\uac00 \uc544\ub2d8");
            throw new AuthException("TLV \uae38\uc774\uac00 4\uac00 \uc544\ub2d8");
        }
        try {
            // 첫번째 Tag가 GetInfo Cmd인지 확인
            short tag = TLVHelper.getTag(buff, indexEndPointer);
            if (tag != 0x3401) { // Tag_UAFV1_Get_Info_Cmd
                if (FIDODebug.Debug) Logger.e(TAG, "\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd\uac00 \uc544\ub2d8");
                throw new AuthException("\uccab\ubc88\uc9f8 \ud0dc\uadf8\uac00 GetInfo_Cmd\uac00 \uc544\ub2d8");
            }
            // Steps past the two-byte tag so the length is read from offset 2.
            indexEndPointer += 2;

            dataLen = TLVHelper.getLength(buff, indexEndPointer);
            // Length 필드의 값이 0이 아니라면 예외 처리
            if (dataLen != 0) {
                if (FIDODebug.Debug) Logger.e(TAG, "TLV \uae38\uc774 \ud544\ub4dc \uac12\uc774 0\uc774 \uc544\ub2d8");
                throw new AuthException("TLV \uae38\uc774 \ud544\ub4dc \uac12\uc774 0\uc774 \uc544\ub2d8");
            }
            // Only true is ever returned; every failure throws instead.
            return true;
        } catch (AuthException e) {
            if (FIDODebug.Debug) Logger.e(TAG, "GetInfo_Cmd TLV \uac80\uc99d \uc2dc \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud568");
            throw e;
        }
    }
}
