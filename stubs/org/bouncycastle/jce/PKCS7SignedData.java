/*
 * STAND-IN: Bouncy Castle's old org.bouncycastle.jce.PKCS7SignedData in the form PFXUtil calls (certificate chain and
 * digest name, then getEncoded(signature)) exists in no served release. This small replacement wraps a signature made
 * elsewhere into a detached PKCS#7 SignedData through the project's PKCS7Sign (key algorithm RSA).
 */
package org.bouncycastle.jce;

import com.almetix.iapppdf.signature.PKCS7Sign;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;

public class PKCS7SignedData {

    private final PKCS7Sign pkcs7;

    public PKCS7SignedData(Certificate[] certChain, String digestAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        pkcs7 = new PKCS7Sign(certChain, digestAlgorithm, null);
    }

    public byte[] getEncoded(byte[] signature) throws NoSuchAlgorithmException {
        pkcs7.setExternalDigest(signature, null, "RSA");
        return pkcs7.getEncodedPKCS7();
    }
}
