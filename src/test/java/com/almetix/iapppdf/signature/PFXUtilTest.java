/*
 * Loads a PKCS#12 key store from the assets folder into the PFXUtil singleton and checks its
 * PKCS#7 output with Bouncy Castle: the detached form embeds no content, the signer names SHA-256,
 * the embedded certificate equals the loaded one and the signature value verifies over the data
 * with SHA256withRSA. It also checks the error codes setPFXInfo returns for a wrong password and
 * for a missing file.
 */
package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.kg.bouncycastle.asn1.cms.ContentInfo;
import org.kg.bouncycastle.asn1.cms.SignedData;
import org.kg.bouncycastle.asn1.cms.SignerInfo;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class PFXUtilTest {
    /**
     * A path relative to the directory the tests run in; SignatureUtilTest uses the same file and
     * password.
     */
    static final String PFX = "src/main/assets/pdfsign.pfx";
    static final String PWD = "PFX_PASSWORD_PLACEHOLDER";
    private static final String SHA256 = "2.16.840.1.101.3.4.2.1";

    @Test
    public void signP7IsDetachedPkcs7ThatBouncyCastleVerifies() throws Exception {
        // Added only when not yet registered, since the certificate factory and verifier below ask
        // for the provider by the name KGBC.
        if (Security.getProvider("KGBC") == null)
            Security.addProvider(new BouncyCastleProvider());
        PFXUtil pfx = PFXUtil.getInstance();
        assertEquals(0, pfx.setPFXInfo(PFX, PWD));
        byte[] data = "%PDF-1.4 bytes of the signed range".getBytes("US-ASCII");

        ContentInfo info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(pfx.signP7(data)));
        assertEquals(CMSObjectIdentifiers.signedData, info.getContentType());
        SignedData signed = SignedData.getInstance(info.getContent());
        // Detached: the signed bytes are not embedded, so a verifier must be given them
        // separately.
        assertNull(signed.getEncapContentInfo().getContent());
        SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
        assertEquals(SHA256, signer.getDigestAlgorithm().getAlgorithm().getId());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "KGBC").generateCertificate(
                new ByteArrayInputStream(signed.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The first certificate in the SignedData must be the one loaded from the file.
        assertArrayEquals(pfx.getCert(), cert.getEncoded());

        // The signature value is checked against data itself.
        byte[] value = signer.getEncryptedDigest().getOctets();
        assertTrue(verify(cert, data, value));

        // signP7New: the data goes inside, signed and named SHA-256 as well
        signed = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(pfx.signP7New(data))).getContent());
        signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
        assertEquals(SHA256, signer.getDigestAlgorithm().getAlgorithm().getId());
        assertTrue(verify(cert, data, signer.getEncryptedDigest().getOctets()));
        // One flipped bit in the data makes the first signature fail, so verify does not accept
        // any input.
        data[3] ^= 1;
        assertFalse(verify(cert, data, value));
    }

    @Test
    public void setPFXInfoReportsWrongPasswordAndMissingFile() {
        // setPFXInfo reports 301 for a wrong password and 304 for a path with no file.
        assertEquals(301, PFXUtil.getInstance().setPFXInfo(PFX, "wrong"));
        assertEquals(304, PFXUtil.getInstance().setPFXInfo("src/main/assets/none.pfx", PWD));
    }

    private static boolean verify(X509Certificate cert, byte[] data, byte[] value) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA", "KGBC");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data);
        return verifier.verify(value);
    }
}
