/*
 * STAND-IN: a seal record of the remote signature server (see SignatureServer), as its client library hands it over.
 */
package com.almetix.signatureserver;

public class SignatureInfo {

    private int width;
    private int height;
    private String compName;
    private String keySN;
    private String signSN;
    private String fileName;
    private byte[] ofdSealData;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCompName() {
        return compName;
    }

    public String getKeySN() {
        return keySN;
    }

    public String getSignSN() {
        return signSN;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getOFDSealData() {
        return ofdSealData;
    }
}
