/*
 * Builds small PDFs with PDFBox in a temporary folder, opens them through IAppPDFView or the
 * reader activity under Robolectric, and checks what comes back out: the JSON annotation export,
 * the outline entries and where they lead, and where pen ink lands as a stamp. Each test writes
 * its file, then opens it through the library, so the library reads what PDFBox saved to disk.
 * Background work is driven by settle(), which advances the main looper, often in a loop with
 * short sleeps until a file, a laid-out page or a listener call shows the work is done.
 */
package com.almetix.iapppdf;

import static com.almetix.iapppdf.LibraryTests.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The annotation export of the reader screen (J13: the Annotation beans the list fills, as JSON)
 * the outline of a document (J10: OutlineLink entries from the PDF's bookmarks) and the e-ink
 * pen's ink written as vector stamps (J12: SPHandwritingInfo / SPHandwritingUtils).
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationExportOutlineTest {
	/**
	 * A fresh folder for each test; files made with newFile are removed after it, so reused names
	 * such as notes.pdf never clash.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedAnnotationListIsJsonOfTheDocumentsAnnotations() throws Exception {
		File pdf = tmp.newFile("notes.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();
		// The bare activity only supplies a Context here; the view is never set as its content,
		// and annotations are inserted and saved through the view's API alone.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAppPDFView view = new IAppPDFView(activity);
		// openDocument returns 0 on success, as every test here expects.
		assertEquals(0, view.openDocument(pdf.getPath()));
		// Page indexes passed to the insert calls are zero-based: this note goes on the first
		// page.
		view.insertTextAnnotation(0, 100, 200, "first note", "alice", "2024-01-02 03:04:05", "t-1");
		// A vector stamp on the second page, 80 by 40 at (50, 60), drawn from a content-stream
		// snippet that strokes one line across its box; its unique name is checked in the export.
		view.insertVectorAnnotation(1, 50, 60, 80, 40, "q 0 0 1 RG 2 w 0 0 m 80 40 l S Q", "bob",
				"2024-03-04 05:06:07", 1, "s-1", "stamp-1", null);
		File red = tmp.newFile("red.png");
		// A one-pixel red PNG for the image stamp; TYPE_INT_RGB has no alpha, so reading it back
		// gives the opaque 0xFFFF0000 asserted at the end.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		ImageIO.write(image, "png", red);
		view.insertHandWriteAnnotation(1, 200, 300, 40, 20, red.getPath(), "carol", null, 0, null, null, null);
		// Saved and closed before the reader starts, so the activity loads the annotations from
		// the file.
		view.saveDocument();
		view.closeDocument();

		// The reader screen on that file: its "清空" button exports the stamp and text
		// annotations as JSON to test_annots.txt in the external storage folder
		File out = new File(Environment.getExternalStorageDirectory(), "test_annots.txt");
		// Removed first so a file left by an earlier run cannot end the wait below before the new
		// export is written.
		out.delete();
		Activity reader = Robolectric.buildActivity(SPReaderViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setup().get();
		// Lets the activity open and lay out its screen before its buttons are searched.
		settle();
		// findButton returns null when no button has that label, so a missing button fails here
		// with a NullPointerException.
		findButton(reader.getWindow().getDecorView(), "清空").performClick();
		// The export is written in the background; polling stops once the file has content, after
		// at most 100 rounds of a 100 ms looper advance plus a 20 ms sleep.
		for (int i = 0; i < 100 && out.length() == 0; i++) {
			settle();
			Thread.sleep(20);
		}
		String json = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);

		// Three entries in insertion order: the text note, the vector stamp, then the image stamp.
		JSONArray ja = new JSONArray(json);
		assertEquals(3, ja.length());
		JSONObject text = ja.getJSONObject(0);
		assertEquals("Text", text.getString("styleName"));
		assertEquals("0", text.getString("styleId"));
		// pageNo is one-based: the note inserted at index 0 is reported as page 1, the stamp at
		// index 1 as page 2.
		assertEquals(1, text.getInt("pageNo"));
		// Coordinates come back as strings, so they are parsed and compared within 0.01.
		assertEquals(100f, Float.parseFloat(text.getString("X")), 0.01f);
		assertEquals(200f, Float.parseFloat(text.getString("Y")), 0.01f);
		assertEquals(20f, Float.parseFloat(text.getString("width")), 0.01f);
		assertEquals("first note", text.getString("annotContent"));
		assertEquals("alice", text.getString("authorName"));
		assertEquals("2024-01-02 03:04:05", text.getString("createTime"));
		JSONObject st = ja.getJSONObject(1);
		assertEquals("Stamp", st.getString("styleName"));
		assertEquals("12", st.getString("styleId"));
		assertEquals(2, st.getInt("pageNo"));
		assertEquals(50f, Float.parseFloat(st.getString("X")), 0.01f);
		// The height is the 40 given to insertVectorAnnotation.
		assertEquals(40f, Float.parseFloat(st.getString("height")), 0.01f);
		assertEquals("bob", st.getString("authorName"));
		assertEquals("2024-03-04 05:06:07", st.getString("createTime"));
		assertEquals("stamp-1", st.getString("uniqueName"));
		// The stamp's picture travels along as the hex of a PNG file
		assertTrue(st.getString("annotSignature").startsWith("89504e47"));
		// an image stamp's picture is its image
		assertEquals(0xFFFF0000, ImageIO.read(new File(ja.getJSONObject(2).getString("annotContent"))).getRGB(0, 0));
	}

	@Test
	public void outlineListsTheBookmarksDepthFirstWithLevels() throws Exception {
		// Three pages so the outline can point at each one.
		File pdf = tmp.newFile("book.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++)
			doc.addPage(new PDPage(PDRectangle.A4));
		PDDocumentOutline outline = new PDDocumentOutline();
		doc.getDocumentCatalog().setDocumentOutline(outline);
		// Chapter 1 points at the first page and holds Section 1.1 as its child; Chapter 2, on the
		// third page, is its sibling at the top level.
		PDOutlineItem chapter1 = item("Chapter 1", doc.getPage(0));
		outline.addLast(chapter1);
		chapter1.addLast(item("Section 1.1", doc.getPage(1)));
		outline.addLast(item("Chapter 2", doc.getPage(2)));
		doc.save(pdf);
		doc.close();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAppPDFView view = new IAppPDFView(activity);
		// Attached to the activity's window so the view is measured and laid out before
		// navigation.
		activity.setContentView(view);
		assertEquals(0, view.openDocument(pdf.getPath()));
		settle();

		// Entries come flat in depth-first order, each child right after its parent, with getLevel
		// giving the depth from 0.
		ArrayList<OutlineLink> links = view.getOutlineList();
		assertNotNull(links);
		assertEquals(3, links.size());
		assertEquals("Chapter 1", links.get(0).getTitle());
		assertEquals(0, links.get(0).getLevel());
		assertEquals("Section 1.1", links.get(1).getTitle());
		assertEquals(1, links.get(1).getLevel());
		assertEquals("Chapter 2", links.get(2).getTitle());
		assertEquals(0, links.get(2).getLevel());
		// Chapter 2 has no children, and its getOutline() is expected to be null.
		assertNull(links.get(2).getOutline());

		// An entry leads to its page
		view.gotoOutlineItem(links.get(2));
		settle();
		// The page number is zero-based: 2 is the third page, where Chapter 2 points.
		assertEquals(2, view.getCurrentPageNo());
	}

	@Test
	public void outlineEntryWithAPointMakesItsPageCurrentInSinglePageMode() throws Exception {
		File pdf = tmp.newFile("point.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++)
			doc.addPage(new PDPage(PDRectangle.A4));
		// An XYZ destination names a point on the page (left 0, top 700 in user space) instead of
		// fitting the whole page.
		PDPageXYZDestination dest = new PDPageXYZDestination();
		dest.setPage(doc.getPage(2));
		dest.setLeft(0);
		dest.setTop(700);
		PDOutlineItem entry = item("Page 3, near its top", doc.getPage(2));
		// Replaces the fit destination set by item(), so the entry carries only the point.
		entry.setDestination(dest);
		PDDocumentOutline outline = new PDDocumentOutline();
		outline.addLast(entry);
		doc.getDocumentCatalog().setDocumentOutline(outline);
		doc.save(pdf);
		doc.close();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAppPDFView view = new IAppPDFView(activity);
		// Single-page mode is chosen before the document opens; jumping to a point must still
		// change the current page in this mode.
		view.setReadMode(SPView.ReadMode.SINGLE.ordinal());
		activity.setContentView(view);
		assertEquals(0, view.openDocument(pdf.getPath()));
		settle();
		view.gotoOutlineItem(view.getOutlineList().get(0));
		settle();
		assertEquals(2, view.getCurrentPageNo());
	}

	@Test
	public void outlineOfADocumentWithoutBookmarksIsNull() throws Exception {
		File pdf = tmp.newFile("plain.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();

		IAppPDFView view = new IAppPDFView(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(0, view.openDocument(pdf.getPath()));
		// A document without an outline gives null, not an empty list.
		assertNull(view.getOutlineList());
	}

	@Test
	public void einkInkInVectorModeIsStampedWhereItWasDrawn() throws Exception {
		File pdf = tmp.newFile("ink.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final IAppPDFView view = new IAppPDFView(activity);
		// The stamp's title is checked against this user name below.
		view.setUserName("tester");
		// As the reader screen sets it for PDFs: pen ink is saved as vector paths
		view.setVectorSign(true);
		// A one-element array lets the anonymous listener count saves, since a local it captures
		// must be effectively final.
		final int[] saved = { 0 };
		view.setOnHandwritingSavedListener(new OnHandwritingSavedListener() {
			public void onHandwritingSaved(JSONArray data) {
				saved[0]++;
			}
		});
		activity.setContentView(view);
		assertEquals(0, view.openDocument(pdf.getPath()));
		// Waits, for up to 100 looper advances, until the first page lies under view point (100,
		// 100), where the stroke starts.
		for (int i = 0; i < 100 && view.pageIndexFromPoint(100, 100) != 0; i++)
			settle();

		view.openEBHandwriteView();
		settle();
		// All events of the stroke share this down time, and event times rise by 10 ms per move.
		long t = 10000;
		// The stroke starts at (100, 100), moves ten times by (8, 5) to (180, 150), and lifts at
		// (188, 155).
		view.dispatchTouchEvent(stylus(t, t, MotionEvent.ACTION_DOWN, 100, 100));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(stylus(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 8, 100 + i * 5));
		view.dispatchTouchEvent(stylus(t, t + 120, MotionEvent.ACTION_UP, 188, 155));
		settle();
		// Saving is expected to return 1; the listener is called later, so the loop below waits
		// for it.
		assertEquals(1, view.doSaveEBHandwriteInfo(true));
		for (int i = 0; i < 100 && saved[0] == 0; i++) {
			settle();
			Thread.sleep(20);
		}

		// loadAnnotation gives the page's first annotation and getNext() the one after, so a null
		// next means exactly one.
		SPAnnotation stamp = view.getDocument().getPages().getPage(0).loadAnnotation();
		assertEquals(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal(), stamp.getType());
		assertEquals("tester", stamp.getTitle());
		assertNull(stamp.getNext());
		// The second page has no annotation, so the ink went only to the page it was drawn on.
		assertNull(view.getDocument().getPages().getPage(1).loadAnnotation());
		// The stamp covers the stroke's ends, as the view maps them to the page, and little more
		PointF start = new PointF(100, 100);
		PointF end = new PointF(188, 155);
		// Each point is rewritten in place into page user space, where y grows upward, so the
		// stroke's start gets the larger y.
		view.coordinateViewToUser(0, start);
		view.coordinateViewToUser(0, end);
		SPRect r = stamp.getRect();
		// Hence the rectangle's bottom is compared with the end's y and its top with the start's
		// y.
		assertTrue(r.llx <= start.x && r.urx >= end.x && r.lly <= end.y && r.ury >= start.y);
		// Each side may exceed the stroke's extent by less than 20 units.
		assertTrue(r.width() < end.x - start.x + 20 && r.height() < start.y - end.y + 20);
	}

	/**
	 * A single-pointer stylus event from a stylus source with pressure 0.5 and size 1; down is the
	 * gesture's start time and time this event's own.
	 */
	private static MotionEvent stylus(long down, long time, int action, float x, float y) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = x;
		coords[0].y = y;
		coords[0].pressure = 0.5f;
		coords[0].size = 1f;
		return MotionEvent.obtain(down, time, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0);
	}

	/**
	 * An outline entry titled title whose destination fits the whole of page.
	 */
	private static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		PDPageFitDestination dest = new PDPageFitDestination();
		dest.setPage(page);
		item.setDestination(dest);
		return item;
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals text, null when
	 * none does; contentEquals compares the CharSequence from getText without converting it.
	 */
	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Button b = findButton(g.getChildAt(i), text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

}
