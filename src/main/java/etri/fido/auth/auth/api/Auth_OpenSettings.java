/*
 * Handles an open-settings command. When the request decodes, it always answers with status 6,
 * which the code marks as not supported. Decoding failures and response-encoding failures both
 * return a status-1 response.
 */
package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.command.DeregisterCmdResp;
import etri.fido.auth.common.auth.command.OpenSettingsCmd;
import etri.fido.auth.common.auth.command.OpenSettingsCmdResp;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class Auth_OpenSettings {

    private final static String TAG = Auth_OpenSettings.class.getSimpleName();

    /**
     * Error responses here are encoded as a status-only DeregisterCmdResp. Null is returned if
     * that encoding throws.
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

    public byte[] process(Context context, byte[] reqTLV) {
        if (FIDODebug.Debug)
            Logger.d(TAG, "Auth_OpenSettings 요청 메시지: " + ByteHelper.byteArrayToHexString(reqTLV));

        OpenSettingsCmd openSettingsCmd;

        try {
            // A request that fails to decode gets status 1 instead of status 6. This keeps
            // malformed input distinguishable from a well-formed but unsupported request.
            openSettingsCmd = OpenSettingsCmd.decode(reqTLV);
        } catch (AuthException ae) {
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_OpenSettings 응답 메시지(명령어 디코딩이 실패하였음): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        // opening settings is not supported
        OpenSettingsCmdResp openSettingsResp = new OpenSettingsCmdResp();
        openSettingsResp.setStatusCode((short) 6);

        byte[] respTLV = null;

        try {
            respTLV = openSettingsResp.encode();

            if (FIDODebug.Debug)
                Logger.d(TAG, "Auth_OpenSettings 응답 메시지(지원하지 않음): " + ByteHelper.byteArrayToHexString(respTLV));

        } catch (AuthException ae) {
            // If even the status-6 response cannot be encoded, a status-1 response is returned,
            // which may itself be null.
            byte[] errorRespTLV = getErrorTLV((short) 1);

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_OpenSettings 응답 메시지(응답 메시지 생성에 실패함): " + ByteHelper.byteArrayToHexString(errorRespTLV));

            return errorRespTLV;
        }

        return respTLV;
    }

}
