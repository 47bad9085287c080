/*
 * Checks SignatureUtil in two ways: PKCS#7 signing with the asset key store in SOF mode, where
 * verification must hold over zero-padded signature bytes and fail on changed data, and the
 * document hash used for seals, which leaves seal-tagged annotations out but counts other
 * annotations, while the seal's own hash depends on its rectangle.
 */
package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SignatureUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pfxModeP7VerifiesOnlyOverTheSignedBytes() throws Exception {
        SignatureUtil util = SignatureUtil.getInstance();
        // The singleton keeps this mode for the calls below.
        util.setMode(SignatureUtil.SignMode.SOF);
        assertEquals(0, util.setPFXInfo(PFXUtilTest.PFX, PFXUtilTest.PWD));
        byte[] data = "%PDF-1.4 bytes of the signed range".getBytes("US-ASCII");

        byte[] p7 = util.signP7Old(data);
        // getLength reports the size of the signature just made, and sizes the padded buffer.
        assertEquals(p7.length, util.getLength());
        byte[] padded = new byte[util.getLength() + 64]; // a PDF's /Contents is padded with zeros
        System.arraycopy(p7, 0, padded, 0, p7.length);
        // Verification returns 0 even with 64 trailing zeros after the signature.
        assertEquals(0, util.verifyP7SignData(padded, data));
        // Element 3 of the certificate info is expected to contain the test certificate's CN.
        assertTrue(util.getSignatureCertificateInfo(p7)[3].contains("CN=PDF Sign Test"));
        data[0] ^= 1;
        // One flipped bit in the data makes verification return -1.
        assertEquals(-1, util.verifyP7SignData(p7, data));
    }

    @Test
    public void sealHashIgnoresSealsButNotOtherAnnotations() throws Exception {
        File pdf = folder.newFile("a.pdf");
        PDDocument pd = new PDDocument();
        pd.addPage(new PDPage());
        pd.save(pdf);
        pd.close();
        SPDocument doc = new SPDocument();
        assertEquals(0, doc.open(pdf.getPath()));
        SignatureUtil util = SignatureUtil.getInstance();
        // The hash of the document before any annotation is added.
        String hash = util.getKGHash(doc);

        SPPage page = doc.getPages().getPage(0);
        SPAnnotation seal = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
        seal.setRect(new float[]{100, 100, 200, 200});
        // Tagged as a seal, the annotation is left out of getKGHash, so the hash stays equal.
        seal.setKGSealTag();
        assertEquals(hash, util.getKGHash(doc));
        String sealHash = util.getKGNewHash(hash, doc, seal, "base".getBytes());
        seal.setRect(new float[]{110, 100, 210, 200});
        // getKGNewHash takes the base hash, the seal and its data; moving the seal 10 units right
        // changes the result.
        assertNotEquals(sealHash, util.getKGNewHash(hash, doc, seal, "base".getBytes()));

        page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT).setRect(new float[]{10, 10, 30, 30});
        // An untagged text annotation is counted, so the document hash changes.
        assertNotEquals(hash, util.getKGHash(doc));
    }
}
