/*
 * Answers an authenticator information query. After checking that the request bytes form a valid
 * get-info command, it builds one AuthenticatorInfo for each authenticator stored in the database.
 * Each one gets its PNG descriptions and their palette entries, and the result is encoded with API
 * version 1 and status 0. Data moves from database rows (Authenticator, PNG, Pallette) into their
 * command counterparts (AuthenticatorInfo, PNGInfo, PalletteInfo) by copying field by field.
 * Invalid requests and encoding failures return a status-1 response instead.
 */
package etri.fido.auth.auth.api;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.command.AuthenticatorInfo;
import etri.fido.auth.common.auth.command.GetInfoCmd;
import etri.fido.auth.common.auth.command.GetInfoCmdResp;
import etri.fido.auth.common.auth.command.PNGInfo;
import etri.fido.auth.common.auth.command.PalletteInfo;
import etri.fido.auth.common.auth.constant.AuthConst;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.db.Authenticator;
import etri.fido.auth.common.auth.db.PNG;
import etri.fido.auth.common.auth.db.Pallette;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class Auth_GetInfo {

    private final static String TAG = Auth_GetInfo.class.getSimpleName();

    public Auth_GetInfo() {
    }

    /**
     * Returns null, not an empty array, when getAllAuthenticators returns null, and process passes
     * that null straight into the response. Otherwise the output array has the same length and
     * order as the database result, with slot i filled from source i.
     */
    private static AuthenticatorInfo[] getAuthInfofromDB(Context context) {
        AuthenticatorInfo[] targetArr;

        AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

        Authenticator[] sourceArr = dbHelper.getAllAuthenticators();

        if (sourceArr == null) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "인증장치가 하나도 설치되어 있지 않음");

            return null;
        }

        // 6. Get AuthenticatorInfo(s)_
        targetArr = new AuthenticatorInfo[sourceArr.length];

        for (int i = 0; i < sourceArr.length; i++) {
            targetArr[i] = new AuthenticatorInfo();

            setAuthenticatorInfo(sourceArr[i], targetArr[i]);

            // Must run after setAuthenticatorInfo, because setPNGnPallette reads the AAID that the
            // earlier call copied into the target.
            setPNGnPallette(dbHelper, targetArr[i]);
        }

        return targetArr;
    }

    /**
     * An encoding failure is logged and yields null, which process returns as is.
     */
    private static byte[] getUnknownErrorTLV() {
        GetInfoCmdResp getInfoCmdResp = new GetInfoCmdResp();
        // 1. Get StatusCode(short)_ unknown error
        getInfoCmdResp.setStatusCode((short) 1);

        byte[] tlv = null;

        try {
            tlv = getInfoCmdResp.encode();
        } catch (AuthException ae) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "정보조회 에러 응답 객체 인코딩에 실패함");
        }

        return tlv;
    }

    /**
     * Copies fields one to one, except the assertion scheme, which comes from the AuthConst
     * constant instead of the stored record.
     */
    private static void setAuthenticatorInfo(Authenticator sourceInfo, AuthenticatorInfo targetInfo) {
        targetInfo.setAuthenticatorIndex(sourceInfo.getAuthenticatorIndex());
        targetInfo.setAAID(sourceInfo.getAAID());
        targetInfo.setAuthenticatorType(sourceInfo.getAuthenticatorType());
        targetInfo.setMaxKeyHandles(sourceInfo.getMaxKeyHandles());
        targetInfo.setUserVerification(sourceInfo.getUserVerification());
        targetInfo.setKeyProtection(sourceInfo.getKeyProtection());
        targetInfo.setMatcherProtection(sourceInfo.getMatcherProtection());
        targetInfo.setTCDisplay(sourceInfo.getTCDisplay());
        targetInfo.setAuthenticationAlg(sourceInfo.getAuthenticationAlg());
        targetInfo.setDisplayContentType(sourceInfo.getContentType());
        targetInfo.setAssertionScheme(AuthConst.Assertion_Scheme);

        boolean full = sourceInfo.isAttestationFull();

        boolean surrogate = sourceInfo.isAttestationSurrogate();

        // The two flags map to arrays of one or two elements. Both true gives {15879, 15880}, full
        // alone gives {15879} and surrogate alone gives {15880}. When neither flag is set,
        // setAttestationType is not called and the target keeps its default.
        if (full && surrogate) {
            Short[] attestType = new Short[2];
            attestType[0] = (short) 15879;
            attestType[1] = (short) 15880;

            targetInfo.setAttestationType(attestType);
        } else if (full) {
            Short[] attestType = new Short[1];
            attestType[0] = (short) 15879;

            targetInfo.setAttestationType(attestType);
        } else if (surrogate) {
            Short[] attestType = new Short[1];
            attestType[0] = (short) 15880;

            targetInfo.setAttestationType(attestType);
        }
    }

    /**
     * A lookup error on the PNG list is logged and treated like having no PNGs. The method then
     * returns before setPNGs, so the target's PNG field stays unset.
     */
    private static void setPNGnPallette(AuthDBHelper dbHelper, AuthenticatorInfo targetInfo) {
        PNG[] sourceArrPNG = null;

        byte[] aaid = targetInfo.getAAID();

        try {
            sourceArrPNG = dbHelper.getPNGs(aaid);
        } catch (AuthException ae) {
            if (FIDODebug.Debug)
                Logger.e(TAG, "PNG 조회 명령 실행 중 에러가 발생함");
        }

        if (sourceArrPNG == null)
            return;

        PNGInfo[] targetArrPNG = new PNGInfo[sourceArrPNG.length];

        for (int j = 0; j < sourceArrPNG.length; j++) {
            targetArrPNG[j] = new PNGInfo();
            targetArrPNG[j].setWidth(sourceArrPNG[j].getWidth());
            targetArrPNG[j].setHeight(sourceArrPNG[j].getHeight());
            targetArrPNG[j].setBitDepth(sourceArrPNG[j].getBitDepth());
            targetArrPNG[j].setColorType(sourceArrPNG[j].getColorType());
            targetArrPNG[j].setCompression(sourceArrPNG[j].getCompression());
            targetArrPNG[j].setFilter(sourceArrPNG[j].getFilter());
            targetArrPNG[j].setInterlace(sourceArrPNG[j].getInterlace());

            Pallette[] sourceArrPallette = null;

            try {
                // Palettes are looked up by the PNG row's own AAID and sequence number. If that
                // lookup throws or returns null, the PNGInfo is still kept, just without palettes.
                sourceArrPallette = dbHelper.getPallettes(sourceArrPNG[j].getAAID(),
                        sourceArrPNG[j].getSeq());
            } catch (AuthException ae) {
                if (FIDODebug.Debug)
                    Logger.e(TAG, "Pallette 조회 명령 실행 중 에러가 발생함");
            }

            if (sourceArrPallette != null) {
                PalletteInfo[] targetArrPallette = new PalletteInfo[sourceArrPallette.length];

                for (int k = 0; k < sourceArrPallette.length; k++) {
                    targetArrPallette[k] = new PalletteInfo();
                    targetArrPallette[k].setR(sourceArrPallette[k].getR());
                    targetArrPallette[k].setG(sourceArrPallette[k].getG());
                    targetArrPallette[k].setB(sourceArrPallette[k].getB());
                }

                targetArrPNG[j].setPallettes(targetArrPallette);
            }
        }

        // Every PNG read for this AAID is attached, each carrying its palette list when one was
        // found.
        targetInfo.setPNGs(targetArrPNG);
    }

    public byte[] process(Context context, byte[] reqTLV) {
        if (FIDODebug.Debug)
            Logger.d(TAG, "Auth_GetInfo 요청 메시지: " + ByteHelper.byteArrayToHexString(reqTLV));

        byte[] respTLV = null;
        GetInfoCmdResp getInfoCmdResp = new GetInfoCmdResp();

        // 00. 명령어 유효성 체크
        try {
            // Only validity is checked here and the return value is not used. Any AuthException
            // marks the request as invalid.
            GetInfoCmd.isGetInfoCmdTLV(reqTLV);

        } catch (AuthException ae) {
            respTLV = getUnknownErrorTLV();

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_GetInfo 요청 메시지(유효한 명령어가 아닙니다): " + ByteHelper.byteArrayToHexString(respTLV));

            return respTLV;
        }

        // 1. Get APIVersion(byte)
        getInfoCmdResp.setAPIVersion((byte) 1);

        // May be null when no authenticators are installed. Status 0 is still set afterwards in
        // that case.
        AuthenticatorInfo[] authInfoArr = getAuthInfofromDB(context);

        getInfoCmdResp.setAuthenticatorInfo(authInfoArr);

        // 9. Set StatusCode(short)_ SUCCESS
        getInfoCmdResp.setStatusCode((short) 0);

        // 10. Encode GetInfoCmdResp
        try {
            respTLV = getInfoCmdResp.encode();
        } catch (AuthException ae) {
            // The partly filled response is discarded and a fresh status-1 response is encoded
            // instead.
            respTLV = getUnknownErrorTLV();

            if (FIDODebug.Debug)
                Logger.e(TAG, "Auth_GetInfo 요청 메시지(정보조회 응답 객체 인코딩에 실패함): " + ByteHelper.byteArrayToHexString(respTLV));

            return respTLV;
        }

        if (FIDODebug.Debug)
            Logger.d(TAG, "Auth_GetInfo 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(respTLV));

        return respTLV;
    }

}
