/*
 * Exercises the signing paths of IAppPDFView under Robolectric, from placing a signature or seal
 * through saving, reopening and verifying. Before each test, makePdf writes a one-page PDF and a
 * 40x40 JPEG into a temporary folder. Tests load that file with open(), which builds a fresh view
 * and waits for page 0. They find the result with widget() or seal(), which walk page 0's
 * annotations, and check it with verify(), which blocks until the verify listener reports. The
 * fields verified and resultCode are written by listeners and read by assertions, so each is reset
 * before any wait that polls it.
 */
package com.almetix.iapppdf.ui.viewer;

import static com.almetix.iapppdf.LibraryTests.event;
import static com.almetix.iapppdf.LibraryTests.nextDownTime;
import static com.almetix.iapppdf.LibraryTests.ofdSealOnSignServer;
import static com.almetix.iapppdf.LibraryTests.twoPageOfd;
import static com.almetix.iapppdf.LibraryTests.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.almetix.iapppdf.listener.OnDeleteSignatureListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnVerifySignatureCompleteListener;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.ireader.core.ShadowArgb4444Bitmap;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Digital signatures and seals through IAppPDFView as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class IAppPDFViewSignatureTest {
    /**
     * JUnit deletes the temporary folder after each test, so every test starts from a freshly
     * written doc.pdf.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf;
    private File image;
    /**
     * Boxed so that null can mean the listener has not reported yet; every wait polls for a
     * non-null value.
     */
    private Boolean verified;
    /**
     * Integer.MIN_VALUE marks a code that no listener has reported yet, distinct from 0 (success)
     * and any error code.
     */
    private int resultCode = Integer.MIN_VALUE;

    @Before
    public void makePdf() throws Exception {
        // Runs before every test, so every test starts from the same unsigned file, image and
        // signing mode.
        pdf = tmp.newFile("doc.pdf");
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        // The last argument turns compression off, so "A short letter" appears literally in the
        // saved bytes; the seal test later depends on this to change the text in place.
        PDPageContentStream text = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false);
        text.beginText();
        text.setFont(PDType1Font.HELVETICA, 12);
        text.showText("A short letter");
        text.endText();
        text.close();
        doc.save(pdf);
        doc.close();
        image = tmp.newFile("sign.jpg");
        // An all-black 40x40 JPEG is enough as a signature appearance image.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", image);
        // SignatureUtil is reached through getInstance, so its mode is set here before each test
        // rather than relied on from an earlier one.
        SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.SOF);
    }

    @Test
    public void pfxSignatureVerifiesAfterReopenAndFailsOnceTheBytesChange() throws Exception {
        IAppPDFView view = open(pdf);
        SignatureUtil util = SignatureUtil.getInstance();
        util.setSignType(SignatureUtil.SignType.DIGITALLY);
        // setPFXInfo returns 0 once the keystore has been loaded with its password.
        assertEquals(0, util.setPFXInfo("src/main/assets/pdfsign.pfx", "PFX_PASSWORD_PLACEHOLDER"));
        // The arguments 100, 100, 230, 420 become the widget rectangle: 230 + 100 = 330 and 420 +
        // 100 = 520 give the (230,420)-(330,520) asserted below.
        view.doSaveSignature(null, null, null, image.getPath(), 100, 100, 230, 420, 0, null, null);
        SPRect r = widget(view).getRect();
        assertArrayEquals(new float[]{230, 420, 330, 520}, new float[]{r.llx, r.lly, r.urx, r.ury}, 0.01f);
        assertEquals(0, view.saveDocument());

        // Reopening from disk makes the signature be verified against the saved bytes rather than
        // the in-memory document.
        view = open(pdf);
        verify(view, widget(view));
        assertEquals(Boolean.TRUE, verified);
        assertEquals(0, resultCode);

        // Byte 9 starts the line after the PDF header; flipping the low bit of byte 10 changes a
        // byte the signature covers while leaving the file parseable, so verification must now
        // report false.
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertEquals('%', bytes[9]); // the binary comment line under the header, inside the signed range
        bytes[10] ^= 1;
        Files.write(pdf.toPath(), bytes);
        view = open(pdf);
        verify(view, widget(view));
        assertEquals(Boolean.FALSE, verified);
    }

    @Test
    public void signatureIsDeleted() throws Exception {
        IAppPDFView view = open(pdf);
        // Request code 1001 is passed through sign() into onExecuteSignResult.
        sign(view, image, 1001);
        view.setOnDeleteSignatureCompleteListener(new OnDeleteSignatureListener() {
            public void onDeleteSignature(int errorCode) {
                resultCode = errorCode;
            }
        });
        view.doDeleteSignature(widget(view));
        // resultCode is read straight after doDeleteSignature with no wait, so this relies on the
        // delete listener firing before the call returns.
        assertEquals(0, resultCode);
        assertEquals(0, view.saveDocument());
        // The widget must be gone after a save and a reopen, not only from the in-memory page.
        assertNull(widget(open(pdf)));
    }

    @Test
    public void tappedSignatureFieldIsSignedWithItsSigningResult() throws Exception {
        IAppPDFView view = open(pdf);
        // Creates an empty signature field on page 0 covering (100,100)-(300,180), the same
        // rectangle sign() sends as SignRect.
        SPAnnotation field = view.getDocument().getPages().getPage(0)
                .addField(view.getDocument().getFields().createFormField(SPFields.FieldType.SIGNATURE));
        field.setRect(new float[]{100, 100, 300, 180});
        // Converts the field's page rectangle to screen pixels so that the tap lands in the middle
        // of the field.
        RectF r = view.getAnnotRectInScreen(field.getRect(), 0);
        long t = nextDownTime();
        view.onSingleTapConfirmed(event(t, t, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, r.centerX(), r.centerY()));
        sign(view, image, 1002);
        // One signature after the tap and the signing result shows that the result filled a
        // signature field.
        assertEquals(1, view.getDocument().getFields().getSignatureCount());
    }

    @Test
    public void kgSealIsInsertedVerifiedBrokenByAChangeAndDeleted() throws Exception {
        final IAppPDFView view = open(pdf);
        // The document hash is taken before the sign type is switched to KGSEAL and is passed as
        // the third argument of doSaveSignature.
        String hash = SignatureUtil.getInstance().getKGHash(view.getDocument());
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.KGSEAL);
        view.doSaveSignature(null, null, hash, image.getPath(), 100, 100, 230, 420, 0, null,
                new OnInsertKGSealCompleteListener() {
                    public void onResult(boolean success, int code) {
                        verified = success;
                        resultCode = code;
                    }
                });
        // Seal insertion reports through its listener asynchronously, so the test polls until
        // verified is set.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return verified != null;
            }
        });
        assertEquals(0, resultCode);
        assertEquals(0, view.saveDocument());
        // The saved bytes are kept so that a changed copy can be written after the in-memory
        // checks below.
        byte[] saved = Files.readAllBytes(pdf.toPath());

        IAppPDFView reopened = open(pdf);
        SPAnnotation seal = seal(reopened);
        SPRect r = seal.getRect();
        assertArrayEquals(new float[]{230, 420, 330, 520}, new float[]{r.llx, r.lly, r.urx, r.ury}, 0.01f);
        verify(reopened, seal);
        assertEquals(Boolean.TRUE, verified);

        // Adding an unsaved text annotation to the open document is enough to make the seal fail
        // verification, so the check covers the document's current state.
        reopened.getDocument().getPages().getPage(0).addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT)
                .setRect(new float[]{10, 10, 30, 30});
        verify(reopened, seal);
        assertEquals(Boolean.FALSE, verified);

        // The earlier verify left resultCode at 0; without this reset, the wait below would return
        // at once.
        resultCode = Integer.MIN_VALUE;
        reopened.setOnDeleteSignatureCompleteListener(new OnDeleteSignatureListener() {
            public void onDeleteSignature(int errorCode) {
                resultCode = errorCode;
            }
        });
        reopened.doDeleteSignature(seal);
        // Unlike the deletion of the PFX signature, the seal deletion is waited for, because its
        // listener may fire later.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return resultCode != Integer.MIN_VALUE;
            }
        });
        assertEquals(0, resultCode);
        assertNull(seal(reopened));

        // ISO-8859-1 maps each byte to one char and back, and the replacement keeps the length, so
        // every offset in the file stays valid while the sealed text changes.
        Files.write(pdf.toPath(), new String(saved, "ISO-8859-1").replace("A short letter", "A Short letter")
                .getBytes("ISO-8859-1"));
        IAppPDFView changed = open(pdf);
        verify(changed, seal(changed));
        assertEquals(Boolean.FALSE, verified);
    }

    @Test
    public void ofdSealIsSignedBySignServer() throws Exception {
        // Returns the seal data; calling it again after the sign URL has been cleared restores the
        // sign-server settings that ofdSignature needs.
        byte[] sealData = ofdSealOnSignServer();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes("US-ASCII"));
        byte[] property = "/Doc_0/Signs/Sign_0/Signature.xml".getBytes("US-ASCII");
        byte[] time = "20261217093000Z".getBytes("US-ASCII");
        OfdServerSignInfo.getInstance().setSignUrlPath(null);
        // With no sign URL path set, ofdSignature returns null instead of a signature.
        assertNull(IAppPDFView.ofdSignature(sealData, property, hash, new byte[0], time));
        ofdSealOnSignServer();

        byte[] dat = IAppPDFView.ofdSignature(sealData, property, hash, new byte[0], time);

        // The result is an outer sequence of the signed part and the signature bits; items 1 to 5
        // of the signed part hold the seal, time, hash, property name and certificate, in that
        // order.
        ASN1Sequence signed = ASN1Sequence.getInstance(dat);
        ASN1Sequence tbs = ASN1Sequence.getInstance(signed.getObjectAt(0));
        assertArrayEquals(sealData, tbs.getObjectAt(1).toASN1Primitive().getEncoded());
        assertArrayEquals(time, DERBitString.getInstance(tbs.getObjectAt(2)).getBytes());
        assertArrayEquals(hash, DERBitString.getInstance(tbs.getObjectAt(3)).getBytes());
        assertEquals(new String(property, "US-ASCII"), DERIA5String.getInstance(tbs.getObjectAt(4)).getString());
        byte[] cert = ASN1OctetString.getInstance(tbs.getObjectAt(5)).getOctets();
        // The signature is checked with SM3withSM2 over the DER encoding of the signed part, using
        // the public key from the certificate embedded at item 5.
        Signature verifier = Signature.getInstance("SM3withSM2", "KGBC");
        verifier.initVerify(CertificateFactory.getInstance("X.509", "KGBC")
                .generateCertificate(new ByteArrayInputStream(cert)).getPublicKey());
        verifier.update(tbs.getEncoded());
        assertTrue(verifier.verify(DERBitString.getInstance(signed.getObjectAt(1)).getBytes()));
    }

    @Test
    @Config(shadows = ShadowArgb4444Bitmap.class)
    public void ofdSealIsMadeOnlyWithTheSignServerSettings() throws Exception {
        // The ShadowArgb4444Bitmap shadow is configured for this test, which opens and renders an
        // OFD file.
        IAppPDFView view = open(twoPageOfd(tmp.newFile("two.ofd")));
        byte[] sealData = ofdSealOnSignServer();
        OfdServerSignInfo.getInstance().setSignUrlPath(null);
        // Without the sign URL path the seal is not placed, so no signature is found at point
        // (10,10) on page 0.
        view.doSaveOFDSeal(sealData, 400, 400, 0);
        assertNull(view.getOfdDocument().signatureFromPoint(0, 10, 10));

        ofdSealOnSignServer();
        // The same call after the settings are restored leaves a seal at that point.
        view.doSaveOFDSeal(sealData, 400, 400, 0);
        assertNotNull(view.getOfdDocument().signatureFromPoint(0, 10, 10));
    }

    /**
     * A new activity and view each time, so reopening reads the file from disk again; openDocument
     * returns 0 on success.
     */
    private IAppPDFView open(File file) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final IAppPDFView view = new IAppPDFView(activity);
        activity.setContentView(view);
        assertEquals(0, view.openDocument(file.getPath()));
        // Polls until view point (100,100) maps to page 0, meaning the first page has been laid
        // out.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.pageIndexFromPoint(100, 100) == 0;
            }
        });
        return view;
    }

    /** The signing request SPReaderViews gets back from its sign view, with the asset pdfsign.pfx. */
    private static void sign(IAppPDFView view, File image, int request) {
        // FormWidth 200 and FormHeight 80 match the width and height of SignRect (300 - 100, 180 -
        // 100).
        Intent data = new Intent();
        data.putExtra("KeyFile", "pdfsign.pfx");
        data.putExtra("KeyPwd", "PFX_PASSWORD_PLACEHOLDER");
        data.putExtra("SignResult", image.getPath());
        data.putExtra("SignName", "PDF Sign Test");
        data.putExtra("SignPage", 0);
        data.putExtra("SignRect", new float[]{100, 100, 300, 180});
        data.putExtra("FormWidth", 200f);
        data.putExtra("FormHeight", 80f);
        // Result code 0 is passed as the activity result; sign() then requires a widget on page 0.
        view.onExecuteSignResult(request, 0, data);
        assertNotNull(widget(view));
    }

    private void verify(IAppPDFView view, SPAnnotation annot) throws Exception {
        // Cleared first, so that the wait cannot end on a value left over from an earlier verify.
        verified = null;
        view.setOnVerifySignatureCompleteListener(new OnVerifySignatureCompleteListener() {
            public void onVerifySignature(boolean success, String infos, int errorCode) {
                verified = success;
                resultCode = errorCode;
            }
        });
        view.doVerifySignature(annot);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return verified != null;
            }
        });
    }

    /**
     * Returns the first annotation on page 0 whose type equals the WIDGET ordinal, or null when
     * there is none.
     */
    private static SPAnnotation widget(IAppPDFView view) {
        for (SPAnnotation a = view.getDocument().getPages().getPage(0).loadAnnotation(); a != null; a = a.getNext())
            if (a.getType() == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal())
                return a;
        return null;
    }

    /**
     * Finds the seal by its subtype string, not by its type, and returns null once the seal is
     * gone.
     */
    private static SPAnnotation seal(IAppPDFView view) {
        for (SPAnnotation a = view.getDocument().getPages().getPage(0).loadAnnotation(); a != null; a = a.getNext())
            if (a.getSubtype().equals("GoldGrid:AddSeal"))
                return a;
        return null;
    }

}
