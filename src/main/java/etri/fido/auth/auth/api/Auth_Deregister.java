/*
 * Handles an authenticator deregister command. It decodes the request bytes, finds the
 * authenticator by index and loads the stored key record for that authenticator's AAID and key ID.
 * It then checks the access token, deletes the record and returns an encoded response. Each failed
 * step returns early with a status-only response: 1 for most failures and 2 for a token mismatch.
 * Status 0 is sent only after the deletion succeeds. The database helper is fetched on each call
 * from the shared instance for the given context.
 */
package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.command.DeregisterCmd;
import etri.fido.auth.common.auth.command.DeregisterCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.db.Authenticator;
import etri.fido.auth.common.auth.db.KeyInfo;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

public class Auth_Deregister {

    private final static String TAG = Auth_Deregister.class.getSimpleName();

    /**
     * Builds a DeregisterCmdResp carrying only the given status code. If encoding throws, null is
     * returned, so any early error return in process may yield null.
     */
    private static byte[] getErrorTLV(short errorCode) {
        DeregisterCmdResp deregisterResp = new DeregisterCmdResp();
        deregisterResp.setStatusCode(errorCode);

        try {
            return deregisterResp.encode();
        } catch (AuthException ae) {
            // maybe encoding error... ignore
            return null;
        }
    }

    /**
     * Takes raw request bytes and returns encoded response bytes. An AuthException from decoding
     * or encoding becomes a status response instead of propagating to the caller.
     */
    public byte[] process(Context context, byte[] reqTLV) {
        if (FIDODebug.Debug)
            Logger.d(TAG, "Auth_Deregister 요청 메시지: " + ByteHelper.byteArrayToHexString(reqTLV));

        DeregisterCmd deregisterCmd = null;

        try {
            deregisterCmd = DeregisterCmd.decode(reqTLV);

        } catch (AuthException ae) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(명령어 디코딩이 실패하였음): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        byte[] respTLV = null;

        AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

        // The index from the request selects the authenticator, and its AAID then scopes the key
        // lookup. A key ID is therefore only found under the authenticator named in the same
        // request.
        Authenticator authenticator = dbHelper.getAuthenticator(deregisterCmd.getAuthenticatorIndex());

        if (authenticator == null) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(" + deregisterCmd.getAuthenticatorIndex() + "인증장치가 존재하지 않음): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        KeyInfo keyInfo = dbHelper.getKeyInfo(authenticator.getAAID(), deregisterCmd.getKeyId());

        if (keyInfo == null) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(KeyInfo가 null임): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        // Arrays.equals compares contents, so the request must carry a byte-for-byte identical
        // token, and two null tokens count as equal. This check runs before deletion, so a
        // mismatched token leaves the key record in place.
        if (!Arrays.equals(deregisterCmd.getKHAccessToken(), keyInfo.getkHAccessToken())) {
            byte[] errorRespTLV = getErrorTLV((short) 2);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(명령어의 KHAccessToken이 KeyInfo의 KHAccessToken과 동일하지 않음): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        // deleteKeyInfo signals failure by returning false, which is answered with status 1.
        if (!dbHelper.deleteKeyInfo(authenticator.getAAID(), deregisterCmd.getKeyId())) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(KeyInfo 삭제에 실패함): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        DeregisterCmdResp deregisterCmdResp = new DeregisterCmdResp();
        deregisterCmdResp.setStatusCode((short) 0);

        try {
            respTLV = deregisterCmdResp.encode();

            if (FIDODebug.Debug)
                Logger.d(TAG, "Auth_Deregister 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(respTLV));

        } catch (AuthException ae) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_Deregister 응답 메시지(응답 메시지 생성에 실패함): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        return respTLV;
    }

}
