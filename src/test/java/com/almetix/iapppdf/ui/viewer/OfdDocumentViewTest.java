/*
 * Opens a two-page OFD in IAppPDFView before every test, then drives it with taps as a user would.
 * The setup installs a click listener that verifies any tapped OFD seal against the open document
 * and appends the result to verified, so seal taps are checked through that list. tap() moves a
 * private clock forward 1000 ms for each event, so every event is later than the last, and settles
 * the looper afterwards. pointOnFirstPage supplies a tap point that lies on page 0.
 */
package com.almetix.iapppdf.ui.viewer;

import static com.almetix.iapppdf.LibraryTests.ofdSealOnSignServer;
import static com.almetix.iapppdf.LibraryTests.settle;
import static com.almetix.iapppdf.LibraryTests.twoPageOfd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.ireader.core.ShadowArgb4444Bitmap;
import com.sydanor.pdf.core.SPAnnotation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * An OFD document in IAppPDFView: a two-page OFD package made here, opened,
 * rendered, annotated and sealed; taps go to the view as a user's would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArgb4444Bitmap.class)
public class OfdDocumentViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IAppPDFView view;
	/**
	 * One entry per tapped seal, holding the value sigVerify returned; 0 is asserted for a valid
	 * seal.
	 */
	private final ArrayList<Long> verified = new ArrayList<Long>();
	/**
	 * Event time base for tap(); each tap takes a later time from here.
	 */
	private long clock = 10000;

	@Before
	public void openDocument() throws Exception {
		File ofd = twoPageOfd(tmp.newFile("two.ofd"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new IAppPDFView(activity);
		view.setUserName("tester");
		// As SPReaderViewActivity does: a tapped OFD seal is verified against the open document
		view.setOnClickSignatureListener(new OnClickSignatureListener() {
			public void onClickSignature(SPAnnotation annotation) {
			}

			public void onClickOFDSignature(KgOfdSignature signature) {
				verified.add(signature.sigVerify(view.getOfdDocument().getDocumentHandle(), 0));
			}
		});
		activity.setContentView(view);
		assertEquals(0, view.openDocument(ofd.getPath()));
		// Up to 100 rounds of settle() plus a 20 ms sleep, about two seconds, until page 0 covers
		// view point (100,100); the assertion after the loop fails the setup otherwise.
		for (int i = 0; i < 100 && view.pageIndexFromPoint(100, 100) != 0; i++) {
			settle();
			Thread.sleep(20);
		}
		assertEquals(0, view.pageIndexFromPoint(100, 100));
	}

	@Test
	public void opensCountsAndRendersThePages() {
		assertEquals(2, view.getPageCount());
		// Page index 1, the second page, must render taller than wide with a white centre.
		Bitmap page = view.pageToBitmap(1);
		assertTrue(page.getWidth() > 0 && page.getHeight() > page.getWidth());
		assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
	}

	@Test
	public void imageAnnotationIsFoundByTapAndDeleted() throws Exception {
		File png = tmp.newFile("sign.png");
		FileOutputStream out = new FileOutputStream(png);
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13});
		out.close();
		// Page 0, from its corner, 150 x 150 page units
		view.insertHandWriteAnnotation(0, 0, 0, 150, 150, png.getPath(), "tester", "2026-12-01 10:00:00", 0, null, null, null);
		// The list for argument 1 gains exactly this one entry.
		assertEquals(1, view.getAnnotationList(1).size());

		float[] p = pointOnFirstPage();
		tap(p[0], p[1]);
		// Tapping the annotation shows a toast that contains its author and its time.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("tester"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2026-12-01 10:00:00"));

		view.deleteAllAnnotations(1);
		assertTrue(view.getAnnotationList(1).isEmpty());
		assertTrue(view.isDocumentModified());
		// Toasts are reset so that a count of 0 proves the tap after deletion shows nothing.
		ShadowToast.reset();
		tap(p[0], p[1]);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void sealIsFoundByTapAndVerified() throws Exception {
		// Placing the seal marks the document as modified; the tap then reaches
		// onClickOFDSignature through the listener installed in the setup.
		view.doSaveOFDSeal(ofdSealOnSignServer(), 400, 400, 0);
		assertTrue(view.isDocumentModified());
		float[] p = pointOnFirstPage();
		tap(p[0], p[1]);
		assertEquals(1, verified.size());
		assertEquals(0L, (long) verified.get(0));
	}

	/** A view point on page 0 near its top-left corner, where the seal and the annotation lie. */
	private float[] pointOnFirstPage() {
		// Walks the diagonal from (5,5) to (39,39) and returns the first point that lies on page
		// 0.
		for (int d = 5; d < 40; d++)
			if (view.pageIndexFromPoint(d, d) == 0)
				return new float[]{d, d};
		throw new AssertionError("page 0 not near the view's corner");
	}

	private void tap(float x, float y) {
		long time = clock += 1000;
		view.onSingleTapConfirmed(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

}
