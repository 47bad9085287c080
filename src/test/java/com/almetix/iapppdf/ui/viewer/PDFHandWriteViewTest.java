/*
 * Drives PDFHandWriteView directly on a 400x400 pad with a 2-unit black pen, using down and up
 * touch events only. Undo, redo, erase and clear are checked through the stroke bounding box from
 * getAdjustiveCoordinatesRect. The PDF path operators that getVectorInfo emits for given page
 * sizes, rotations and scales are checked as well.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PDFHandWriteViewTest {

    private PDFHandWriteView pad;

    @Before
    public void setUp() {
        pad = new PDFHandWriteView(RuntimeEnvironment.getApplication());
        pad.layout(0, 0, 400, 400);
        pad.setPenInfo(2f, 0xFF000000, 0);
    }

    /**
     * Only a down and an up event, so each stroke is one straight segment from the first point to
     * the second.
     */
    private void stroke(float x1, float y1, float x2, float y2) {
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void undoRedoAndEraserKeepTheStrokes() {
        stroke(10, 10, 20, 20);
        stroke(100, 100, 110, 110);
        pad.doUndoHandwriteInfo();
        // After undo, only the first stroke remains, so the box ends well left of the second
        // stroke.
        assertTrue(pad.getAdjustiveCoordinatesRect(1).right < 50);
        pad.doRedoHandwriteInfo();
        // The box is padded by the pen width of 2: the redone stroke ends at 110, so the box's
        // right edge is 112.
        assertEquals(112, pad.getAdjustiveCoordinatesRect(1).right, 0.01);

        pad.doUndoHandwriteInfo();
        // A new stroke after undo discards the undone one, so the redo below changes nothing; the
        // box spans strokes one and three, 10-2 to 20+2 across and 10-2 to 210+2 down.
        stroke(10, 200, 12, 210);
        pad.doRedoHandwriteInfo();
        RectF r = pad.getAdjustiveCoordinatesRect(1);
        assertEquals(new RectF(8, 8, 22, 212), r);

        pad.doEraseHandwriteInfo();
        // In erase mode, a stroke over an empty area removes nothing and leaves the box unchanged.
        stroke(300, 300, 350, 350);
        assertEquals(r, pad.getAdjustiveCoordinatesRect(1));
        pad.cancelEraseHandwriteInfo();
        pad.doClearHandwriteInfo();
        assertTrue(pad.isEmpty());
    }

    @Test
    public void vectorContentIsInTheBoxInPageUnits() {
        stroke(10, 10, 30, 50);
        RectF box = pad.getAdjustiveCoordinatesRect(1);
        assertEquals(new RectF(8, 8, 32, 52), box);

        // 400 px over a 200 unit wide page: half a unit a pixel, y up from the box's bottom
        String upright = pad.getVectorInfo(400, 1, 1, 200, box.left, box.bottom, 0, 0, 1, 0);
        assertTrue(upright.startsWith("q\n"));
        // The stroke from (10,10) to (30,50) in a box with left 8 and bottom 52 gives ((10-8)*0.5,
        // (52-10)*0.5) = (1,21) and ((30-8)*0.5, (52-50)*0.5) = (11,1), and the 2 px pen becomes
        // 1.00 w.
        assertTrue(upright.contains("1.00 w\n1.00 21.00 m\n11.00 1.00 l\nS\n"));
        // the page turned a quarter on screen: the pad's x runs up the page
        String turned = pad.getVectorInfo(400, 1, 1, 200, box.left, box.bottom, 0, 0, 1, 90);
        assertTrue(turned.contains("1.00 1.00 m\n21.00 11.00 l\n"));
        // scale 2 halves everything
        String halved = pad.getVectorInfo(400, 1, 1, 200, box.left, box.bottom, 0, 0, 2, 0);
        assertTrue(halved.contains("0.50 w\n0.50 10.50 m\n5.50 0.50 l\n"));
    }
}
