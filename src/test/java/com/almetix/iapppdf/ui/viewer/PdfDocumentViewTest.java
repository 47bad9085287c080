/*
 * Exercises IAppPDFView on two-page PDFs from makePdf, whose second page holds the word "harbour".
 * The tests cover opening, a saved note that survives a reload, text search, opening with a
 * password, SPReaderViews built around an already open SPDocument, and a signature image placed on
 * a found word. Each test makes its own file and views. settle() is called after calls that change
 * layout or position and before results that depend on them are read.
 */
package com.almetix.iapppdf.ui.viewer;

import static com.almetix.iapppdf.LibraryTests.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;

import com.almetix.iapppdf.SPReaderViews;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A PDF through IAppPDFView on the engine stand-in: open, note saved, search, password. */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pdfOpensKeepsASavedNoteAndFindsAWordOnItsPage() throws Exception {
		File pdf = makePdf(null);
		IAppPDFView view = view();
		assertEquals(0, view.openDocument(pdf.getPath()));
		settle();
		assertEquals(2, view.getPageCount());
		// Adds a note on page index 1 at (100,200) with id "n1"; after the reload, page 0 must
		// stay empty and page 1 must hold the note.
		view.insertTextAnnotation(1, 100, 200, "a note", "tester", "2026-12-17 10:00:00", "n1");
		assertEquals(0, view.saveDocument());

		view = view();
		assertEquals(0, view.openDocument(pdf.getPath()));
		settle();
		assertNull(view.getDocument().getPages().getPage(0).loadAnnotation());
		SPAnnotation note = view.getDocument().getPages().getPage(1).loadAnnotation();
		assertEquals("a note", note.getContents());
		assertEquals("n1", note.getAnnotID());

		// Returns one rectangle per hit, here one; for a word that is absent it returns null
		// rather than an empty list.
		ArrayList<RectF> hits = view.searchText("harbour", 0);
		assertEquals(1, hits.size());
		settle();
		// the view moves to the first hit, which is on the second page
		assertEquals(1, view.getCurrentPageNo());
		assertNull(view.searchText("missing", 0));
	}

	@Test
	public void passwordProtectedPdfOpensOnlyWithItsPassword() throws Exception {
		File pdf = makePdf("secret");
		IAppPDFView view = view();
		// Without a password, openDocument returns 2 for the encrypted file;
		// openAuthenticateDocument gives -1 for a wrong password and 0 for the right one.
		assertEquals(2, view.openDocument(pdf.getPath()));
		assertEquals(-1, view.openAuthenticateDocument(pdf.getPath(), "wrong"));
		assertEquals(0, view.openAuthenticateDocument(pdf.getPath(), "secret"));
		assertEquals(2, view.getPageCount());
	}

	@Test
	public void readerViewsMadeWithAnOpenDocumentShowIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SPDocument doc = new SPDocument();
		assertEquals(0, doc.open(makePdf(null).getPath()));
		// The views are given a document that is already open; showDocument returns the page view,
		// which must lay out page 0.
		SPReaderViews views = new SPReaderViews(activity, doc);
		activity.setContentView(views);
		SPView pages = views.showDocument();
		settle();
		assertEquals(0, pages.pageIndexFromPoint(100, 100));
	}

	@Test
	public void signatureImageGoesOnTheFoundWordAndNowhereForAMissingOne() throws Exception {
		File image = tmp.newFile("sign.jpg");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", image);
		IAppPDFView view = view();
		assertEquals(0, view.openDocument(makePdf(null).getPath()));
		settle();
		// A word that is not in the document places no annotation.
		view.insertSignatureInText(image.getPath(), "missing", 0);
		assertNull(view.getDocument().getPages().getPage(1).loadAnnotation());

		// The view is moved to page 1, where the word lies, before the second insert.
		view.jumpToPage(1);
		settle();
		view.insertSignatureInText(image.getPath(), "harbour", 0);
		SPRect r = view.getDocument().getPages().getPage(1).loadAnnotation().getRect();
		// centred on the word, which starts at (100, 600)
		assertEquals(125, (r.llx + r.urx) / 2, 15);
		assertEquals(605, (r.lly + r.ury) / 2, 10);
		assertNull(view.getDocument().getPages().getPage(0).loadAnnotation());
	}

	/** Two pages, the word "harbour" on the second; encrypted when a password is given. */
	private File makePdf(String password) throws Exception {
		// Page 0 stays blank; page 1 has "harbour" in 14 pt Helvetica starting at (100,600).
		File pdf = tmp.newFile("doc.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		PDPage page = new PDPage(PDRectangle.A4);
		doc.addPage(page);
		PDPageContentStream text = new PDPageContentStream(doc, page);
		text.beginText();
		text.setFont(PDType1Font.HELVETICA, 14);
		text.newLineAtOffset(100, 600);
		text.showText("harbour");
		text.endText();
		text.close();
		if (password != null)
			doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
		doc.save(pdf);
		doc.close();
		return pdf;
	}

	/**
	 * A fresh activity and view each time, with no document open yet.
	 */
	private static IAppPDFView view() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAppPDFView view = new IAppPDFView(activity);
		activity.setContentView(view);
		return view;
	}

}
