/*
 * Mutable holder that pairs a name with a short authenticator index, filled through the
 * constructor or the setters and printed by toString. Neither value is checked, so a null name or
 * any short index is kept exactly as given.
 */
package com.vp.fido.asm.request;

public class AAIDInfo {

    private String name;
    private short authenticatorIndex;

    public AAIDInfo() {
    }

    public AAIDInfo(String name, short authenticatorIndex) {
        this.name = name;
        this.authenticatorIndex = authenticatorIndex;
    }

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public String getName() {
        return name;
    }

    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "AAIDInfo [name=" + name + ", authenticatorIndex="
                + authenticatorIndex + "]";
    }

}
