/*
 * Checks the OFD core under Robolectric against a small zip package built in a temporary folder.
 * twoPageOfd writes five entries, each with the same tiny body, and open() feeds that file to a
 * new KgOfdDocument with a font folder and requires a zero result. Each test then covers one area:
 * counting and rendering pages, refusing missing or non-zip files, image annotations on the second
 * page, and a seal followed by save and save-as. Rendering depends on the bitmap shadow named in
 * the class's Config.
 */
package com.almetix.ireader.core;

import static com.almetix.iapppdf.LibraryTests.ofdSealOnSignServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The OFD core over the engine library: open, pages, render, annotations, seals, save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArgb4444Bitmap.class)
public class KgOfdDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An OFD package whose document has two pages. */
	private String twoPageOfd() throws IOException {
		// newFile throws if the name already exists, so this can run only once per test; the rule
		// deletes the file after each test.
		File f = tmp.newFile("two.ofd");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// Only the entry paths differ; the test expects the two Page_N folders under Doc_0 to come
		// out as two pages.
		String[] names = {"OFD.xml", "Doc_0/Document.xml", "Doc_0/Pages/Page_0/Content.xml",
				"Doc_0/Pages/Page_1/Content.xml", "Doc_0/Pages/Page_1/Res/image.png"};
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write("<ofd/>".getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return f.getPath();
	}

	private KgOfdDocument open() throws IOException {
		KgOfdDocument doc = new KgOfdDocument();
		// Zero is the success code of open; the failure test expects -1.
		assertEquals(0, doc.open(twoPageOfd(), "/fonts"));
		return doc;
	}

	@Test
	public void opensCountsAndRendersPages() throws IOException {
		KgOfdDocument doc = open();
		assertEquals(2, doc.countPages());
		assertEquals(2, doc.getPages().getCount());
		float[] bounds = doc.getPageBounds(1);
		assertEquals(210f, bounds[2], 0f);
		assertEquals(297f, bounds[3], 0f);

		// The bitmap takes the size of the requested rect, 105 by 148, and the sampled pixel (60,
		// 100) lies inside it.
		Bitmap bitmap = doc.drawPageByRect(1, new Rect(0, 0, 105, 148), 25.4f);
		assertEquals(105, bitmap.getWidth());
		assertEquals(148, bitmap.getHeight());
		assertEquals(Color.WHITE, bitmap.getPixel(60, 100));
		// Once drawPageByRect has returned, no render is reported as still running.
		assertFalse(doc.isRendering());

		assertTrue(doc.closeDocument());
		// A successful close resets the handle to 0, and the second close then returns false
		// instead of failing.
		assertEquals(0, doc.getDocumentHandle());
		assertFalse(doc.closeDocument());
	}

	@Test
	public void missingOrNonZipFileDoesNotOpen() throws IOException {
		KgOfdDocument doc = new KgOfdDocument();
		// This path sits in the temporary root but is never created.
		assertEquals(-1, doc.open(new File(tmp.getRoot(), "none.ofd").getPath(), "/fonts"));
		File text = tmp.newFile("text.ofd");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not a package".getBytes("UTF-8"));
		out.close();
		// The same object that failed once is reused, and a file that is not a zip also gives -1.
		assertEquals(-1, doc.open(text.getPath(), "/fonts"));
		// After failed opens, no file name is kept and no pages are counted.
		assertNull(doc.getFileName());
		assertEquals(0, doc.countPages());
	}

	@Test
	public void imageAnnotationIsFoundByPointListedAndDeleted() throws IOException {
		KgOfdDocument doc = open();
		KgOfdPage page = doc.getPages().getPage(1);
		// The page is loaded first so getPageHandle has a handle to give insertImage.
		assertTrue(page.load());
		// With origin 20, 30 and sizes 50, 40, the rect checked below ends at 20 + 50 = 70 and 30
		// + 40 = 70.
		long handle = doc.insertImage(page.getPageHandle(), new byte[]{1, 2, 3}, 20, 30, 50, 40, "alice");
		assertTrue(doc.isModified());
		// The date is set through a fresh wrapper around the raw handle and read back through a
		// different wrapper, so it is stored against the handle, not in the wrapper object.
		new KgOfdAnnotation(handle, page).setCreationDate("2026-12-01 10:00:00");

		// (40, 50) falls inside 20..70 by 30..70, and (100, 100) falls outside it.
		KgOfdAnnotation found = page.annotationFromPoint(40, 50);
		assertNotNull(found);
		assertEquals("alice", found.getTitle());
		assertEquals("2026-12-01 10:00:00", found.getCreationDate());
		assertEquals(1, found.getPageIndex());
		float[] rect = found.getAnnotRect();
		assertEquals(70f, rect[2], 0f);
		assertEquals(70f, rect[3], 0f);
		assertNull(page.annotationFromPoint(100, 100));
		// Page 0 has no annotations, and the list on page 1 holds exactly one entry.
		assertNull(doc.getPages().getPage(0).loadAnnotation());
		assertNull(page.loadAnnotation().getNext());

		// deleteAnnot returns 0 on success, after which neither the point lookup nor the list
		// finds anything.
		assertEquals(0, found.deleteAnnot());
		assertNull(page.annotationFromPoint(40, 50));
		assertNull(page.loadAnnotation());
		assertTrue(doc.closeDocument());
	}

	@Test
	public void sealIsFoundVerifiedAndSaved() throws IOException {
		KgOfdDocument doc = open();
		assertEquals(0, doc.docSign(ofdSealOnSignServer(), 400, 400, 0));
		assertTrue(doc.isModified());
		// The seal is found at (10, 10) on page 0 and not at the same point on page 1.
		KgOfdSignature seal = doc.signatureFromPoint(0, 10, 10);
		assertNotNull(seal);
		assertEquals(0, seal.sigVerify(doc.getDocumentHandle(), 0));
		assertNull(doc.signatureFromPoint(1, 10, 10));
		// A one-byte seal with these arguments is expected to give a nonzero failure code.
		assertTrue(doc.docSign(new byte[]{5}, 1, 0, 2) != 0);

		// Saving clears the modified flag that docSign set.
		assertEquals(0, doc.saveDocument());
		assertFalse(doc.isModified());
		String copy = new File(tmp.getRoot(), "copy.ofd").getPath();
		assertEquals(0, doc.saveAsDocument(copy));
		// The document is closed before the same object reopens the copy, which must again count
		// two pages.
		doc.closeDocument();
		assertEquals(0, doc.open(copy, "/fonts"));
		assertEquals(2, doc.countPages());
	}
}
