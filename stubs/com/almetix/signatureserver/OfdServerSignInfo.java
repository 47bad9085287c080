/*
 * STAND-IN: the settings holder of the remote signature server's client library (see SignatureServer): key serial,
 * authorisation code and the certificate and signing addresses.
 */
package com.almetix.signatureserver;

public class OfdServerSignInfo {

    private static OfdServerSignInfo instance;

    private String authcode;
    private String keysn;
    private String cerUrlPath;
    private String signUrlPath;

    public static OfdServerSignInfo getInstance() {
        if (instance == null) {
            instance = new OfdServerSignInfo();
        }
        return instance;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public String getKeysn() {
        return keysn;
    }

    public void setKeysn(String keysn) {
        this.keysn = keysn;
    }

    public String getCerUrlPath() {
        return cerUrlPath;
    }

    public void setCerUrlPath(String cerUrlPath) {
        this.cerUrlPath = cerUrlPath;
    }

    public String getSignUrlPath() {
        return signUrlPath;
    }

    public void setSignUrlPath(String signUrlPath) {
        this.signUrlPath = signUrlPath;
    }
}
