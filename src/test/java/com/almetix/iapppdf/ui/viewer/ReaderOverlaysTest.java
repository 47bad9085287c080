/*
 * Drives the overlays IAppPDFView puts over its pages: the handwriting pad, area handwriting, the
 * long-press annotation menu, the annotation editor, the text-field editor, the locate-signature
 * frame and the sign-document overlay. Every test works on the one-page PDF from makePdf. open()
 * shows the view at full size as user "tester" and idles the main looper so that the page is laid
 * out. Overlays are found by walking the view tree with find() and button(), page rectangles
 * become screen points through onScreen(), and events are built by event(). Results are read from
 * the view's annotation lists, its field content and the saved file.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPAnnotsAdapter;
import com.almetix.iapppdf.SPSignDocViews;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The pad, the long-press menu and the text-field editor as IAppPDFView shows them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOverlaysTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open() or directly by a test; read by onScreen and longPressNoteAndPick.
     */
    private IAppPDFView view;

    /** One A4 page with a text note by "tester" at (100,600)-(150,650) and a text field "name" at (100,500)-(300,530). */
    private File makePdf() throws Exception {
        File file = tmp.newFile("t.pdf");
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDAnnotationText note = new PDAnnotationText();
        // PDRectangle takes x, y, width and height, so the note covers (100,600)-(150,650).
        note.setRectangle(new PDRectangle(100, 600, 50, 50));
        note.setTitlePopup("tester");
        note.setContents("note");
        page.getAnnotations().add(note);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources res = new PDResources();
        // The Helv font resource and the default appearance string let the field be drawn in 12 pt
        // black Helvetica.
        res.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
        form.setDefaultResources(res);
        form.setDefaultAppearance("/Helv 12 Tf 0 g");
        PDTextField field = new PDTextField(form);
        field.setPartialName("name");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        // 200 by 30 from (100,500) gives the field box (100,500)-(300,530).
        widget.setRectangle(new PDRectangle(100, 500, 200, 30));
        widget.setPage(page);
        page.getAnnotations().add(widget);
        form.getFields().add(field);
        doc.save(file);
        doc.close();
        return file;
    }

    private Activity open() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new IAppPDFView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setUserName("tester");
        assertEquals(0, view.openDocument(makePdf().getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first: a hidden match is skipped, but its children are still searched when it is a
        // ViewGroup.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(View v, String text) {
        // Matches the exact button text, whatever the button's visibility.
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MotionEvent event(int action, float x, float y) {
        // a tap within half a second of the view's start counts as a repeat
        long t = SystemClock.uptimeMillis() + 1000;
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    private RectF onScreen(float llx, float lly, float urx, float ury) {
        // Always converts for page 0.
        return view.getAnnotRectInScreen(new SPRect(llx, lly, urx, ury), 0);
    }

    /** Draws a stroke on the pad over the page, saves it and checks the stamp it leaves. */
    private void drawAndSaveOnPad(boolean vector) throws Exception {
        Activity activity = open();
        view.setVectorSign(vector);
        PDFHandWriteView pad = new PDFHandWriteView(activity);
        FrameLayout panel = new FrameLayout(activity);
        panel.addView(pad);
        view.openHandWriteAnnotation(panel, pad);
        shadowOf(Looper.getMainLooper()).idle();
        // The whole A4 page in screen pixels; the stroke starts 40 px inside it, with the top
        // clamped to 0 when the page starts above the view.
        RectF page = onScreen(0, 0, 595, 842);
        float x = page.left + 40;
        float y = Math.max(page.top, 0) + 40;
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + 30, y + 20));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + 60, y + 10));
        assertTrue(pad.canSave());
        // An array, so that the anonymous listener can set the flag.
        final boolean[] saved = new boolean[1];
        view.setOnHandwritingSavedListener(new OnHandwritingSavedListener() {
            public void onHandwritingSaved(JSONArray objects) {
                saved[0] = true;
            }
        });

        view.doSaveHandwriteInfo(true, true, pad);
        // Up to 1000 rounds of a 10 ms sleep plus a looper idle, until the saved callback has
        // fired.
        for (int i = 0; i < 1000 && !saved[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(saved[0]);
        ArrayList<Annotation> stamps = view.getAnnotationList(1);
        assertEquals(1, stamps.size());
        // The page number is reported as the string "0".
        assertEquals("0", stamps.get(0).getPageNo());
        assertEquals("tester", stamps.get(0).getAuthorName());
        // The expected X scales the screen x by 595 page units over the page's screen width,
        // within 8 units.
        assertEquals(x * 595 / page.width(), Float.parseFloat(stamps.get(0).getX()), 8);
        assertTrue(pad.isEmpty());
        // After saving, the pad is cleared and its panel is taken out of the view tree.
        assertNull(panel.getParent());
    }

    @Test
    public void padHandwritingSavedAsVectorsIsAStampOnThePage() throws Exception {
        // as the reader screen sets it for PDF
        drawAndSaveOnPad(true);
    }

    @Test
    public void padHandwritingSavedAsImageIsAStampOnThePage() throws Exception {
        drawAndSaveOnPad(false);
    }

    @Test
    public void areaHandwritingAsVectorsFillsItsFrame() throws Exception {
        Activity activity = open();
        view.setVectorSign(true);
        view.openAreaHandwrite(activity);
        PDFHandWriteView pad = new PDFHandWriteView(activity);
        // The pad is laid out at 400x400 without being attached, so that its touch events have a
        // size to work in.
        pad.layout(0, 0, 400, 400);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 80, 40));
        view.closeAreaHandwrite(pad, true);
        // closeAreaHandwrite saves asynchronously; the pad becomes empty once the save has been
        // done.
        for (int i = 0; i < 1000 && !pad.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(0, view.saveDocument());
        PDDocument doc = PDDocument.load(new File(tmp.getRoot(), "t.pdf"));
        // Index 2, because the note and the field widget are annotations 0 and 1.
        PDAppearanceStream ap = doc.getPage(0).getAnnotations().get(2).getNormalAppearanceStream();
        PDRectangle box = ap.getBBox();
        float right = 0, top = 0;
        // Scans the appearance stream for "x y m" and "x y l" lines and keeps the largest x and
        // the largest y of the ink.
        for (String line : new String(IOUtils.toByteArray(ap.getContents()), "ISO-8859-1").split("\n")) {
            String[] t = line.split(" ");
            if (t.length == 3 && (t[2].equals("m") || t[2].equals("l"))) {
                right = Math.max(right, Float.parseFloat(t[0]));
                top = Math.max(top, Float.parseFloat(t[1]));
            }
        }
        doc.close();
        // the ink reaches across its frame one way, as its picture would, and stays in it both ways
        assertTrue(Math.max(right / box.getWidth(), top / box.getHeight()) > 0.9f);
        assertTrue(right <= box.getWidth() && top <= box.getHeight());
    }

    /** Long-presses the note and picks the menu entry that is the very constant given. */
    private void longPressNoteAndPick(String entry) {
        RectF r = onScreen(100, 600, 150, 650);
        view.onLongPress(event(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()));
        ListView menu = find(view, ListView.class);
        assertTrue(menu.getAdapter() instanceof SPAnnotsAdapter);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compared by identity, so only the constant itself matches, not an equal string.
            if (menu.getAdapter().getItem(i) == entry) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail(entry + " not in the menu");
    }

    @Test
    public void longPressMenuDeletesTheAnnotation() throws Exception {
        open();
        // The list for argument 2 holds the note only.
        assertEquals(1, view.getAnnotationList(2).size());

        longPressNoteAndPick(SPStringConstant.DELETE);

        assertEquals(0, view.getAnnotationList(2).size());
    }

    @Test
    public void longPressMenuEditWritesTheComment() throws Exception {
        open();
        longPressNoteAndPick(SPStringConstant.EDIT);
        SPAnnotationsView editor = find(view, SPAnnotationsView.class);
        EditText text = find(editor, EditText.class);
        assertEquals("note", text.getText().toString());

        text.setText("changed");
        // OK writes the new text into the note and removes the editor.
        button(editor, SPStringConstant.OKAY).performClick();

        assertEquals("changed", view.getAnnotationList(2).get(0).getAnnoContent());
        assertNull(find(view, SPAnnotationsView.class));
    }

    @Test
    public void longPressMenuSitsByTheNoteOnAPageScrolledSideways() throws Exception {
        open();
        view.setPageZoom(3f);
        SPView pages = find(view, SPView.class);
        RectF r = onScreen(100, 600, 150, 650);
        // the zoomed page scrolled right until the note is 20 px from the view's left edge
        pages.scrollTo(pages.getScrollX() + (int) r.left - 20, pages.getScrollY() + (int) r.top - 100);
        r = onScreen(100, 600, 150, 650);
        view.onLongPress(event(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()));
        ListView menu = find(view, ListView.class);
        // The menu's left margin must sit 20 px left of the note's centre, within 2 px.
        assertEquals(r.centerX() - 20, ((RelativeLayout.LayoutParams) menu.getLayoutParams()).leftMargin, 2);
    }

    @Test
    public void tapOnTextFieldEditsItsValue() throws Exception {
        open();
        // Form filling has to be enabled before a tap on the field opens the editor.
        view.setFormFillEnabled(true);
        RectF r = onScreen(100, 500, 300, 530);

        // onSingleTapConfirmed returns true when it has handled the tap.
        assertTrue(view.onSingleTapConfirmed(event(MotionEvent.ACTION_UP, r.centerX(), r.centerY())));
        SPFieldFromEditView editor = find(view, SPFieldFromEditView.class);
        assertNotNull(editor);
        find(editor, EditText.class).setText("Alice");
        Button ok = button(editor, SPStringConstant.OKAY);
        ok.performClick();

        assertEquals("Alice", view.getFieldContent("name"));
        assertNull(find(view, SPFieldFromEditView.class));
    }

    @Test
    public void tapOnABlankPageAtAnotherPagesFieldOpensNoEditor() throws Exception {
        open();
        view.setFormFillEnabled(true);
        // Page 1 is blank; a tap there at the place of page 0's field must not open that field's
        // editor.
        view.addBlankPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        view.jumpToPage(1);
        RectF r = view.getAnnotRectInScreen(new SPRect(100, 500, 300, 530), 1);
        view.onSingleTapConfirmed(event(MotionEvent.ACTION_UP, r.centerX(), r.centerY()));
        assertNull(find(view, SPFieldFromEditView.class));
    }

    @Test
    public void locateFrameStaysInTheViewAndItsSaveReportsThePlace() throws Exception {
        open();
        // Slot 0 takes the 1-based page and slots 3 and 4 the width and height; slots 1 and 2 stay
        // unused.
        final float[] got = new float[5];
        view.setOnClickLocateViewOkBtnListener(new OnClickLocateViewOkBtnListener() {
            public void clickOkBtn(int page, float x, float y, float w, float h) {
                got[0] = page + 1;
                got[3] = w;
                got[4] = h;
            }

            public void clickCancelBtn(int page, float x, float y, float w, float h) {
            }
        });
        LocateSignatureView locate = view.openLocateSignature(
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 100f, 50f, 0);
        RectF start = locate.getFloatFrame();

        locate.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY()));
        // Dragging 5000 px up and left must stop the frame at the view's edges, at 0, and keep its
        // width.
        locate.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start.centerX() - 5000, start.centerY() - 5000));
        locate.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start.centerX() - 5000, start.centerY() - 5000));
        RectF moved = locate.getFloatFrame();
        assertEquals(start.width(), moved.width(), 0.01);
        assertTrue(moved.left < start.left && moved.left >= 0);
        assertTrue(moved.top < start.top && moved.top >= 0);

        // its own save button sits just under the frame
        locate.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, moved.left + 2, moved.bottom + 14));
        assertEquals(1, got[0], 0);
        // Reported sizes are in page units: 100 px scaled by 595 over the view width, and likewise
        // 50 px for the height.
        assertEquals(100 * 595f / view.getWidth(), got[3], 0.5);
        assertEquals(50 * 595f / view.getWidth(), got[4], 0.5);
        // Saving through the frame's button removes the frame from the view.
        assertNull(locate.getParent());
    }

    @Test
    public void locateFrameOnAPageNarrowerThanTheViewStartsAndMovesOnThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new IAppPDFView(activity);
        activity.setContentView(view);
        // Single read mode with a page 200 units wide leaves the page inset in the view, so
        // page.left is above 0.
        view.setReadMode(com.sydanor.pdf.viewer.SPView.ReadMode.SINGLE.ordinal());
        File file = tmp.newFile("narrow.pdf");
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage(new PDRectangle(200, 842)));
        doc.save(file);
        doc.close();
        assertEquals(0, view.openDocument(file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        RectF page = onScreen(0, 0, 200, 842);
        assertTrue(page.left > 0);

        LocateSignatureView locate = view.openLocateSignature(
                Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888), 60f, 30f, 0);
        RectF start = locate.getFloatFrame();
        assertTrue(start.left >= page.left && start.right <= page.right);
        locate.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY()));
        // Dragging 5000 px right stops the frame at the page's right edge, not at the view's.
        locate.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start.centerX() + 5000, start.centerY()));
        assertEquals(page.right, locate.getFloatFrame().right, 1);
    }

    @Test
    public void signOverlayOkSignsTheDrawnRectangle() throws Exception {
        open();
        RectF r = onScreen(100, 300, 250, 350);

        // The corners are passed bottom-left first, then top-right; true means the overlay was
        // opened.
        assertTrue(view.invokeSignDoc(new PointF(r.left, r.bottom), new PointF(r.right, r.top)));
        SPSignDocViews overlay = find(view, SPSignDocViews.class);
        button(overlay, SPStringConstant.OKAY).performClick();

        // OK on the overlay signs the drawn rectangle, adding one signature, and closes the
        // overlay.
        assertEquals(1, view.getDocument().getFields().getSignatureCount());
        assertNull(find(view, SPSignDocViews.class));
    }
}
