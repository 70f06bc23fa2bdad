/*
 * Builds FIDO UAF ASM request messages (GetInfo, GetRegistrations, Register, Authenticate,
 * Deregister, OpenSettings) as JSON. Each method puts its message into an intent as the "message"
 * extra, merges that intent into the requesting client's intent, and passes the result to a new
 * ASMProcessor with a request code. The code starts from an operation base in ASMManager and adds
 * a slot or a send counter, so repeated sends get distinct codes. State is shared through
 * ASMManager's counters and ASM list and through UAFProcessor's current request and final
 * challenge. Register and Authenticate need that final challenge to be set before they are called.
 */
package etri.fido.client.asm.process;

import android.content.ComponentName;
import android.content.Intent;

import com.vp.fido.VPCManager;
import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.util.Logger;
import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.auth.asm.api.ASMProcessor;
import etri.fido.client.asm.protocol.ASMRequest;
import etri.fido.client.asm.protocol.AuthenticateIn;
import etri.fido.client.asm.protocol.DeregisterIn;
import etri.fido.client.asm.protocol.RegisterIn;
import etri.fido.client.asm.protocol.Request;
import etri.fido.client.com.FIDOLog;
import etri.fido.client.process.UAFProcessor;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.Transaction;
import etri.fido.uaf.protocol.Version;

import java.util.Vector;

/***************************************************
 * ASM에 요청을 보내는 클래스.
 * reqCode에서 0x08000000는 Discovery를,
 * 0x00008000는 GetRegistrations를,
 * 0x00004000은 Register를,
 * 0x00002000은 Authenticate를,
 * 0x00001000는 Deregister를,
 * 0x00001010은 OpenSettings를 위한 작업을
 * 나타내는 flag
 **************************************************/
public class ASMRequester {

    /**
     * Default attestation type for Register, used when the chosen authenticator does not list
     * exactly one attestation type.
     */
    private static final int TAG_ATTESTATION_BASIC_FULL = 15879;

    /**
     * Per-operation send counters added to each base request code; each send increments its own
     * counter, and only the init methods or clear reset them.
     */
    private static int deRegSendCount = 0;
    private static int authSendCount = 0;
    private static int regSendCount = 0;

    /***************************************
     * ASM에 GetInfo(discovery)를 요청하는 메소드.
     * @param uafClient : UAFClient 또는 ClientInterface의 구현체.
     **************************************/
    public static void sendDiscoveryToASM (IntentInterfaceClass uafClient ) {

        FIDOLog.p( ASMRequester.class, "sendDiscoveryToASM===================================");
        // The intent gets an explicit component below, so it is delivered to ASMProcessor in this
        // app's own package rather than resolved by action and type.
        Intent asmintent = new Intent("org.fidoalliance.intent.FIDO_OPERATION.lifeshop");
        asmintent.addCategory("android.intent.category.DEFAULT");
        asmintent.setType("application/fido.uaf_asm+json");
        // Discovery pins the ASM version to 1.0 explicitly, whereas the other requests pass a
        // freshly constructed Version.
        Version asmver = new Version();
        asmver.setMajor((short) 1);
        asmver.setMinor((short) 0);
        ASMRequest areq = new ASMRequest(null);
        areq.setRequestType(Request.GetInfo);
        areq.setAsmVersion(asmver);

        String asmGetInfo = areq.toJSON();
        FIDOLog.p( ASMRequester.class, "asmGetInfo : "+asmGetInfo);
        // Both discovery counters restart at 0 on every call, so discovery always uses slot 0.
        ASMManager.availableASMCount = 0;
        ASMManager.currentASMCount = 0;
        asmintent.putExtra("message", asmGetInfo);

        ComponentName name = new ComponentName(VPCManager.getActivity().getPackageName(),
                ASMProcessor.class.getName());
        asmintent.setComponent(name);

        FIDOLog.p( ASMRequester.class, "reqCount : "+(ASMManager.ASMGetInfoReqCode+ASMManager.availableASMCount));

        // The client's request intent is the base; the ASM intent's data, including the message
        // extra set above, is merged into it, so putExtra must come first.
        Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, uafClient.getRequestIntent(), asmintent);

        // Discovery request code is the 0x08000000 flag plus the ASM slot; availableASMCount was
        // reset to 0 above, so the first (and here only) discovery gets 0x08000000, and addASM
        // records the intent under that same code before the ASM starts, so its reply finds it.
        ASMManager.addASM(ASMManager.ASMGetInfoReqCode+ASMManager.availableASMCount, asmintent);
        new ASMProcessor(uafClient, ASMManager.ASMGetInfoReqCode+ASMManager.availableASMCount, sumIntent);
        // Incremented only after the code has been used twice (addASM and ASMProcessor), so both
        // see the same slot value; the log below then reports 1.
        ASMManager.availableASMCount++;

        FIDOLog.p( ASMRequester.class, "availableASMCount = "+ASMManager.availableASMCount);
    }

    /**********************************************
     * 각 ASM의 Authenticator별로 등록 정보를 가져오도록 요청하는 메소드.
     * @param reqClass : UAFClient 또는 ClientInterface의 구현체.
     ***********************************************/
    public static void sendGetRegistrationsToASM( IntentInterfaceClass reqClass ) {

        FIDOLog.p( ASMRequester.class, "sendGetRegistrationsToASM===================================");

        // Both counters are reset per run, and availableAppRegisterCount ends as the total number
        // of GetRegistrations requests sent, e.g. ASMs with 2 and 3 authenticators give 5.
        ASMManager.availableAppRegisterCount   = 0;
        ASMManager.currentAppRegisterCount     = 0;
        Vector<AuthenticatorInfo> authinfos      = null;
        int asmcount = 0;
        Version asmver = new Version();
        asmver.setMajor( (short) 1 );
        asmver.setMinor( (short) 0 );

        for( ASM asm : ASMManager.getASMList() ) {

            // Called once per ASM before its authenticators are read and its requests are sent.
            asm.initAppRegistration();
            authinfos = asm.getAuthenticatorInfos();
            FIDOLog.p( ASMRequester.class, "authinfos.length : "+(authinfos == null ? 0 : authinfos.size()));
            // Authenticator slot within the current ASM; it restarts at 0 for each ASM and forms
            // the low part of the request code.
            int getRegistCount = 0;

            if( authinfos != null ) {

                for (AuthenticatorInfo authinfo : authinfos) {

                    Logger.v("etri", "authenticator index info : " + authinfo.getAuthenticatorIndex());

                    ASMRequest areq = new ASMRequest(null);
                    areq.setRequestType(Request.GetRegistrations);
                    areq.setAsmVersion(asmver);
                    areq.setAuthenticatorIndex(authinfo.getAuthenticatorIndex());

                    // The same ASM intent is reused for every authenticator, so the message extra
                    // is overwritten each iteration and must be set right before the merge below,
                    // or a request would carry the previous authenticator's message.
                    asm.getAsmIntent().putExtra("message", areq.toJSON());

                    // 상위 16비트는 ASM 순번, 하위는 GetRegistrations flag와 Authenticator 순번
                    int reqcode = (asmcount << 16) + ASMManager.ASMGetRegistrationReqCode + getRegistCount;

                    // If the GetRegistrations flag is 0x8000, as the class comment says, then the
                    // second ASM (asmcount 1) and its third authenticator (getRegistCount 2) give
                    // (1<<16)+0x8000+2 = 0x18002.
                    Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, reqClass.getRequestIntent(), asm.getAsmIntent() );

                    new ASMProcessor(reqClass, reqcode, sumIntent);

                    getRegistCount++;
                }

                // An ASM with a null authenticator list adds nothing here.
                ASMManager.availableAppRegisterCount = ASMManager.availableAppRegisterCount + getRegistCount;
            }

            // asmcount still advances for ASMs without authenticators, so the upper bits always
            // match the ASM's position in the list.
            asmcount++;
        }

        FIDOLog.p( ASMRequester.class, "***ASMManager.availableAppRegisterCount = "+ASMManager.availableAppRegisterCount);
    }

    /*******************************************
     * 등록하도록 요청하는 메소드.
     * @param reqClass : UAFClient 또는 ClientInterface 구현 객체.
     * @param appID : 신규 등록하려는 Application ID.
     * @param selectedAuth : 사용자가 선택한 등록할 위치의 Authenticator 정보.
     *******************************************/
    public static void sendRegisterInToASM( IntentInterfaceClass reqClass, String appID, AuthenticatorInfo selectedAuth ) throws UAFException {

        FIDOLog.p( ASMRequester.class, "sendRegisterInToASM===================================");
        // Username comes from the pending registration request and the final challenge from
        // UAFProcessor; both must be set before this call.
        String userName = UAFProcessor.getRegReq().getUsername();
        String fcstr = UAFProcessor.getFinalChallenge();

        if( userName == null || fcstr == null ) {

            // Thrown before the ASM or authenticator state is touched, so a missing username or
            // challenge leaves the selection unchanged.
            throw new UAFException( 255 );
        }
        ASM selected = ASMManager.selectASMByAuthenticatorInfo( selectedAuth );
        selected.addSelectedAuthenticator(selectedAuth);

        Short attype = (short)TAG_ATTESTATION_BASIC_FULL;
        // With exactly one advertised type, e.g. [X], that type is used; an empty or multi-entry
        // list keeps the default above.
        if( selectedAuth.getAttestationTypes().length == 1 ) {
            attype = selectedAuth.getAttestationTypes()[0];
        }

        RegisterIn regin = new RegisterIn();
        regin.setAppID(appID);
        regin.setUsername(userName);
        regin.setFinalChallenge( fcstr );
        regin.setAttestationType( attype );

        ASMRequest asmreq = new ASMRequest( "RegisterIn" );
        asmreq.setRequestType(Request.Register);
        asmreq.setAsmVersion( new Version() );
        asmreq.setAuthenticatorIndex(selectedAuth.getAuthenticatorIndex());
        asmreq.setArgs(regin);

        String asmreqmsg = asmreq.toJSON();
        selected.getAsmIntent().putExtra("message", asmreqmsg);
        FIDOLog.p( ASMRequester.class, "sendReg : "+ asmreqmsg);
        FIDOLog.p( ASMRequester.class, "selected intent is "+ selected.getAsmIntent());

        /**** UAF Client의 Intent와 ASM Intent의 정보를 통합한 Intent****/
        Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, reqClass.getRequestIntent(), selected.getAsmIntent() );

        // Register codes count upward from the base, e.g. the first send uses base+0 and the next
        // uses base+1, until initRegSendCount or clear resets them.
        new ASMProcessor(reqClass, ASMManager.ASMRegisterReqCode + regSendCount, sumIntent);
        regSendCount++;
        FIDOLog.p( ASMRequester.class, "reqSendCount is "+ regSendCount);

    }

    public static void sendAuthenticatorInToASM( IntentInterfaceClass reqClass, String appID, AuthenticatorInfo selectedAuth ) throws UAFException {

        FIDOLog.p( ASMRequester.class, "sendAuthenticatorInToASM===================================");
        // Authentication needs only the final challenge; no username is checked.
        String fcp = UAFProcessor.getFinalChallenge();

        if( fcp == null ) {

            throw new UAFException( 255 );
        }
        ASM selected = ASMManager.selectASMByAuthenticatorInfo( selectedAuth );
        selected.addSelectedAuthenticator(selectedAuth);

        // Transactions from the pending authentication request are passed through unchanged.
        Transaction[] transact = UAFProcessor.getAuthReq().getTransaction();
        AuthenticateIn ain = new AuthenticateIn();
        ain.setAppID(appID);
        ain.setTransaction(transact);
        ain.setFinalChallenge(fcp);
        // Key IDs come from the selected authenticator's info.
        ain.setKeyIDs(selectedAuth.getKeyID());

        ASMRequest asmreq = new ASMRequest("AuthenticateIn");
        asmreq.setRequestType(Request.Authenticate);
        asmreq.setAsmVersion(new Version());
        asmreq.setAuthenticatorIndex(selectedAuth.getAuthenticatorIndex());
        asmreq.setArgs(ain);

        String asmreqmsg = asmreq.toJSON();
        FIDOLog.p( ASMRequester.class, "sendAuth : "+ asmreqmsg);

        selected.getAsmIntent().putExtra("message", asmreqmsg);


        Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, reqClass.getRequestIntent(), selected.getAsmIntent() );

        // Same counting scheme as Register, using authSendCount and the Authenticate base code.
        new ASMProcessor(reqClass, ASMManager.ASMAuthenticateReqCode + authSendCount, sumIntent);
        authSendCount++;
        FIDOLog.p( ASMRequester.class, "authSendCount is "+ authSendCount);
    }

    public static void sendDeregisterInToASM( IntentInterfaceClass reqClass, String appID, String aaID, String keyID ) throws UAFException {

        FIDOLog.p( ASMRequester.class, "sendDeregisterInToASM===================================");

        // Unlike OpenSettings, an unknown AAID returns silently without throwing and without
        // sending anything.
        ASM dregasm = ASMManager.getASMByAAID(aaID);
        if( dregasm == null ) return;

        // The AAID selects both the ASM and the authenticator index inside it; -1 means no match
        // and also ends the call quietly.
        Short authindex = dregasm.getAuthenticatorIndexByAAID(aaID);
        FIDOLog.p( ASMRequester.class, "dregasm.getAuthenticatorIndexByAAID("+aaID+") = "+authindex);

        if( authindex == -1 ) return;

        DeregisterIn din = new DeregisterIn();
        din.setAppID( appID );
        din.setKeyID( keyID );

        FIDOLog.p( ASMRequester.class, "appID : "+appID+" keyID : "+keyID);

        ASMRequest asmreq = new ASMRequest("DeregisterIn");
        asmreq.setRequestType(Request.Deregister);
        asmreq.setAsmVersion(new Version());
        asmreq.setAuthenticatorIndex(authindex);
        asmreq.setArgs(din);

        String asmreqmsg = asmreq.toJSON();
        FIDOLog.p( ASMRequester.class, "sendDeg : "+ asmreqmsg);

        dregasm.getAsmIntent().putExtra("message", asmreqmsg);
        Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, reqClass.getRequestIntent(), dregasm.getAsmIntent() );
        // Deregistration codes are base plus deRegSendCount, counted like Register and
        // Authenticate.
        new ASMProcessor(reqClass, ASMManager.ASMDeRegisterReqCode+deRegSendCount, sumIntent );
        deRegSendCount++;
        FIDOLog.p( ASMRequester.class, "deRegSendCount is "+ deRegSendCount);
    }

    /**
     * The authenticator index comes from the caller; aaID is used only to find the ASM, and an
     * unknown AAID throws.
     */
    public static void sendOpenSettingsToASM( IntentInterfaceClass reqClass, Short authindex, String aaID ) throws UAFException {

        FIDOLog.p( ASMRequester.class, "sendOpenSettingsToASM===================================");

        ASM settingasm = ASMManager.getASMByAAID(aaID);
        if( settingasm == null ) {

            throw new UAFException( 255 );
        }

        ASMRequest asmreq = new ASMRequest(null);
        asmreq.setRequestType(Request.OpenSettings);
        asmreq.setAsmVersion(new Version());
        asmreq.setAuthenticatorIndex(authindex);

        String asmreqmsg = asmreq.toJSON();

        FIDOLog.p( ASMRequester.class, "sendOpenSettings : "+ asmreqmsg);
        settingasm.getAsmIntent().putExtra("message", asmreqmsg);

        Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent( ASMRequester.class, reqClass.getRequestIntent(), settingasm.getAsmIntent() );
        // No counter is added, so every OpenSettings request uses the same code.
        new ASMProcessor(reqClass, ASMManager.ASMOpenSettingReqCode, sumIntent );
    }

    /**
     * Register send count; it also gives the offset of the next Register request code.
     */
    public static int getRegSendCount() { return regSendCount; }
    public static void initRegSendCount() { regSendCount = 0; }

    /**
     * Authenticate send count, read and reset the same way as the Register counter.
     */
    public static int getAuthSendCount() { return authSendCount; }
    public static void initAuthSendCount() { authSendCount = 0; }

    /**
     * Deregister send count, read and reset the same way as the Register counter.
     */
    public static int getDeRegSendCount() { return deRegSendCount; }
    public static void initDeRegSendCount() { deRegSendCount = 0; }

    /**
     * Resets only the three send counters in this class; the ASMManager discovery and registration
     * counters are left unchanged.
     */
    public static void clear() {

        deRegSendCount = 0;
        authSendCount = 0;
        regSendCount = 0;
    }

}
