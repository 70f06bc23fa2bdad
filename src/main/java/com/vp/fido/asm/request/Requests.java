/*
 * Static factories that build the ASM command requests for one authenticator, chosen by its short
 * index. Each factory sets the index first. Authenticate, deregister and register then attach an
 * input object through setArgs. Authenticate and register read the app ID from
 * VPClient.getPkgName() and send the same fixed final-challenge text. The open-settings and
 * get-registrations requests carry only the index. The methods are package-private, so only code
 * in this package can build these requests.
 */
package com.vp.fido.asm.request;

import com.vp.fido.VPClient;

import etri.fido.auth.common.asm.command.AuthenticateIn;
import etri.fido.auth.common.asm.command.AuthenticateRequest;
import etri.fido.auth.common.asm.command.DeregisterIn;
import etri.fido.auth.common.asm.command.DeregisterRequest;
import etri.fido.auth.common.asm.command.GetRegistrationsRequest;
import etri.fido.auth.common.asm.command.OpenSettingsRequest;
import etri.fido.auth.common.asm.command.RegisterIn;
import etri.fido.auth.common.asm.command.RegisterRequest;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class Requests {

    /**
     * Fixed text sent as the final challenge by both authenticateRequest and registerRequest, so
     * every request of either kind carries the same value.
     */
    private static final String FINAL_CHALLENGE = "final Challenge";

    static AuthenticateRequest authenticateRequest(short authIndex, String appId, String[] hashedKeyIDs) {
        // The app ID comes from the package name that VPClient reports at call time.
        String APP_ID = VPClient.getPkgName();

        AuthenticateRequest request = new AuthenticateRequest();
        request.setAuthenticatorIndex(authIndex);

        AuthenticateIn authenticateIn = new AuthenticateIn();
        authenticateIn.setAppID(APP_ID);
        // The key IDs passed in are expected to be hashed already and are handed on without
        // change.
        authenticateIn.setKeyIDs(hashedKeyIDs);

        authenticateIn.setFinalChallenge(FINAL_CHALLENGE);

        request.setArgs(authenticateIn);

        return request;
    }

    /**
     * Unlike authenticate and register, this takes the app ID from its parameter and names a
     * single hashed key ID to remove.
     */
    static DeregisterRequest deregisterRequest(short authIndex, String appId, String hashedKeyID) {
        DeregisterRequest request = new DeregisterRequest();
        request.setAuthenticatorIndex(authIndex);

        DeregisterIn deregisterIn = new DeregisterIn();
        deregisterIn.setAppID(appId);
        deregisterIn.setKeyID(hashedKeyID);

        request.setArgs(deregisterIn);

        return request;
    }

    static OpenSettingsRequest getOpenSettingsRequest(short authIndex) {
        OpenSettingsRequest request = new OpenSettingsRequest();
        request.setAuthenticatorIndex(authIndex);

        return request;
    }

    /**
     * Needs only the authenticator index, with no args object, to ask for that authenticator's
     * registrations.
     */
    static GetRegistrationsRequest getRegistrationsRequest(short authIndex) {
        GetRegistrationsRequest request = new GetRegistrationsRequest();
        request.setAuthenticatorIndex(authIndex);

        return request;
    }

    static RegisterRequest registerRequest(short authIndex) {
        String APP_ID = VPClient.getPkgName();

        RegisterRequest request = new RegisterRequest();
        request.setAuthenticatorIndex(authIndex);

        RegisterIn registerIn = new RegisterIn();
        registerIn.setAppID(APP_ID);

        // The username is "user" followed by the current date-time string from FIDODebug, so each
        // registration gets a username built from the moment it was made.
        final String dateTime = FIDODebug.getDateTimeString();
        registerIn.setUsername("user" + dateTime);

        registerIn.setFinalChallenge(FINAL_CHALLENGE);
        // The int literal must be narrowed to short because setAttestationType takes a short.
        registerIn.setAttestationType((short) 0x3e07);
        request.setArgs(registerIn);

        return request;
    }
}
