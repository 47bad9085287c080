package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.almetix.signatureserver.SignatureServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERSequence;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;

/** The OFD seal signature as IAppPDFView.ofdSignature makes it in sign-server mode. */
@RunWith(RobolectricTestRunner.class)
public class Asn1EncodingFileTest {

    @Test
    public void sealSignatureFileHoldsServerSignatureOverToSignData() throws Exception {
        byte[] seal = new DERSequence(new DERIA5String("seal")).getEncoded();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes("US-ASCII"));
        byte[] cert = Base64.decode(SignatureServer.ofdServerGetCer("", "sn", "code"), Base64.DEFAULT);

        byte[] toSign = new Asn1EncodingFile(new ByteArrayInputStream(seal), hash, cert,
                "/Doc_0/Signs/Sign_0/Signature.xml", "20261217093000Z").getToSignData();
        byte[] signature = Base64.decode(SignatureServer.ofdServerSign("", "sn", "code", toSign), Base64.DEFAULT);
        byte[] dat = new Asn1EncodingFile(toSign, signature).getDatFileData();

        ASN1Sequence signed = ASN1Sequence.getInstance(dat);
        ASN1Sequence tbs = ASN1Sequence.getInstance(signed.getObjectAt(0));
        assertArrayEquals(toSign, tbs.getEncoded());
        assertEquals(1, ASN1Integer.getInstance(tbs.getObjectAt(0)).getValue().intValue());
        assertArrayEquals(seal, tbs.getObjectAt(1).toASN1Primitive().getEncoded());
        assertArrayEquals("20261217093000Z".getBytes(), DERBitString.getInstance(tbs.getObjectAt(2)).getBytes());
        assertArrayEquals(hash, DERBitString.getInstance(tbs.getObjectAt(3)).getBytes());
        assertEquals("/Doc_0/Signs/Sign_0/Signature.xml", DERIA5String.getInstance(tbs.getObjectAt(4)).getString());
        assertArrayEquals(cert, ASN1OctetString.getInstance(tbs.getObjectAt(5)).getOctets());
        assertEquals("1.2.156.10197.1.501", ASN1ObjectIdentifier.getInstance(tbs.getObjectAt(6)).getId());

        Signature verifier = Signature.getInstance("SM3withSM2", "KGBC");
        verifier.initVerify(CertificateFactory.getInstance("X.509", "KGBC")
                .generateCertificate(new ByteArrayInputStream(cert)).getPublicKey());
        verifier.update(toSign);
        assertTrue(verifier.verify(DERBitString.getInstance(signed.getObjectAt(1)).getBytes()));
    }
}
