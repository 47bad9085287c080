/*
 * Drives the reader activity end to end under Robolectric: it opens a two-page PDF or OFD through
 * an ACTION_VIEW intent, finds views by walking the window, clicks the screen's buttons, draws on
 * the handwriting pad with touch events and checks the annotations, the save prompt on back and
 * the password dialogs of a locked PDF. The activity and the document view are kept in fields:
 * open or startLocked sets activity, and shown then picks view, so both must run before handwrite
 * or any check on view. Waits go through settle and waitUntil, which run the main looper while
 * rendering and saving finish.
 */
package com.almetix.iapppdf;

import static com.almetix.iapppdf.LibraryTests.settle;
import static com.almetix.iapppdf.LibraryTests.twoPageOfd;
import static com.almetix.iapppdf.LibraryTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.almetix.ireader.core.ShadowArgb4444Bitmap;
import com.sydanor.pdf.core.SPDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The library's reader screen (J9) started on a file:// Uri as Android would, its buttons clicked as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArgb4444Bitmap.class)
public class SPReaderViewActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The activity under test, replaced by each open or startLocked.
	 */
	private SPReaderViewActivity activity;
	/**
	 * The document view picked by shown(); null until it runs.
	 */
	private IAppPDFView view;

	@Test
	public void pdfShowsItsPagesAndHandwritingIsSavedAsAnnotation() throws Exception {
		open(pdf());
		// The document type is 0 for a PDF and 1 for an OFD, as the two tests expect.
		assertEquals(0, view.getDocType());
		assertEquals(2, view.getPageCount());
		handwrite();
		// One stroke gives one annotation; the PDF test names its page in an int array, the OFD
		// test as a single int.
		assertEquals(1, view.getAnnotationList(new int[]{1}).size());
	}

	@Test
	public void ofdShowsItsPagesAndHandwritingIsSavedAsAnnotation() throws Exception {
		open(ofd());
		assertEquals(1, view.getDocType());
		assertEquals(2, view.getPageCount());
		handwrite();
		assertEquals(1, view.getAnnotationList(1).size());
	}

	@Test
	public void backAfterAChangeAsksToSaveAndOkSaves() throws Exception {
		File file = pdf();
		open(file);
		handwrite();
		assertTrue(view.isDocumentModified());
		// Back with unsaved changes shows a dialog asking to save instead of leaving at once.
		activity.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(activity.getString(SPResource.getIdByName(activity, "string", "save_file")), shadowOf(ask).getMessage().toString());
		// The positive button saves and then finishes the activity.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
		// Reloading with PDFBox checks that the annotation reached the file on disk, on its first
		// page.
		PDDocument saved = PDDocument.load(file);
		assertEquals(1, saved.getPage(0).getAnnotations().size());
		saved.close();
	}

	@Test
	public void lockedPdfShowsInItsOneViewOnceItsPasswordIsGivenAgain() throws Exception {
		startLocked();
		// After the wrong password, the positive answer on the next dialog brings the prompt back
		// for the right one.
		password("wrong");
		answer(DialogInterface.BUTTON_POSITIVE);
		password("secret");
		shown();
		// Exactly one document view after unlocking, so the document is shown in the same view,
		// not in a second one.
		assertEquals(1, find(IAppPDFView.class, null).size());
		assertEquals(2, view.getPageCount());
	}

	@Test
	public void cancelAfterAWrongPasswordLeavesTheScreen() throws Exception {
		startLocked();
		password("wrong");
		// The negative answer on the dialog after a wrong password finishes the activity.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	/** The screen on a PDF locked with "secret", its password asked for the document as a caller opened it. */
	private void startLocked() throws Exception {
		File file = pdf();
		PDDocument doc = PDDocument.load(file);
		// The same password is user and owner password, so opening the file needs it.
		doc.protect(new StandardProtectionPolicy("secret", "secret", new AccessPermission()));
		doc.save(file);
		doc.close();
		activity = Robolectric.buildActivity(SPReaderViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		SPDocument locked = new SPDocument();
		// The test expects open to return 2 for this password-protected file.
		assertEquals(2, locked.open(file.getPath()));
		// Shows the password prompt; the tests answer it through the latest dialog.
		activity.handlePassword(locked);
	}

	private void password(String text) {
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(text);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	private void open(File file) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		ActivityController<SPReaderViewActivity> controller = Robolectric.buildActivity(SPReaderViewActivity.class, intent);
		// setup runs the activity through create, start and resume, so it opens the intent's file.
		activity = controller.setup().get();
		shown();
	}

	/** The document's view, its first page shown, and the four buttons once each. */
	private void shown() throws Exception {
		// The wait ends once the first page lies under view point (100, 300), where handwrite
		// draws.
		view = find(IAppPDFView.class, null).get(0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.pageIndexFromPoint(100, 300) == 0;
			}
		});
		// The label is the failure message, naming a button that is missing or shown twice.
		for (String label : new String[]{"手写", "保存", "清空", "test4"})
			assertEquals(label, 1, find(Button.class, label).size());
	}

	/** 手写, a stroke on the pad, its Save: the drawing becomes an annotation on the page. */
	private void handwrite() throws Exception {
		find(Button.class, "手写").get(0).performClick();
		settle();
		// find only returns shown views, so a pad hidden after the click fails here.
		final PDFHandWriteView pad = find(PDFHandWriteView.class, null).get(0);
		assertTrue(pad.isShown());
		// A finger stroke from (100, 300) in ten steps of (8, 5) to (180, 350), lifted at (188,
		// 355), all events sharing down time t.
		long t = 1000;
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 10; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 8, 300 + i * 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 188, 355, 0));
		settle();
		// The pad's save control, found by this resource id.
		activity.findViewById(com.asean.wanban.oa.project.R.id.clip_horizontal).performClick();
		// Saving has finished once the pad is hidden again.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !pad.isShown();
			}
		});
	}

	private File pdf() throws Exception {
		File pdf = tmp.newFile("two.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 2; i++)
			doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();
		return pdf;
	}

	private File ofd() throws Exception {
		return twoPageOfd(tmp.newFile("two.ofd"));
	}

	/** The shown views of a type in the window, with the given text when one is given. */
	@SuppressWarnings("unchecked")
	private <T extends View> ArrayList<T> find(Class<T> type, String text) {
		ArrayList<T> found = new ArrayList<T>();
		ArrayList<View> todo = new ArrayList<View>();
		todo.add(activity.getWindow().getDecorView());
		// Breadth-first: views are taken from the front and their children added at the back.
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			// A text may only be given with a Button type, since a matched view is cast to Button
			// to read its text.
			if (type.isInstance(v) && v.isShown() && (text == null || text.equals(((Button) v).getText().toString())))
				found.add((T) v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					todo.add(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}


}
