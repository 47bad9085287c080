/*
 * Lets the user place a rectangle over the page by touch: a press on the lower-right handle
 * resizes it, a press inside it moves it, and each move step clamps the rectangle against the
 * limit rectangle before redrawing. The frame rectangle is the one shared state: onTouchEvent
 * changes it, onDraw paints it with its handle, and getFloatFrame hands copies of it to the
 * position and button listeners. The button rectangles are recomputed from the frame both when
 * drawing and on each press, so the hit test uses the same layout that onDraw paints for the
 * current frame.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Frame over the document that places a signature image: dragged inside to move it, dragged at
 * its lower-right corner to resize it, always kept inside the limit rectangle. Without the
 * owner's popup it shows its own save and cancel buttons under the frame.
 */
public class LocateSignatureView extends View {

    /** code 2 while the frame is dragged or resized, 1 when the gesture ends. */
    public interface ILocatePosition {
        void setLocatePosition(RectF rect, int code);
    }

    /** btnType 64 cancel, 128 save. */
    public interface ClickViewBtnListener {
        void onClickViewBtn(RectF rect, int btnType);
    }

    static final int BTN_CANCEL = 64;
    static final int BTN_SAVE = 128;

    /**
     * Fixed size chosen by the creator; onMeasure reports it whatever the parent asks, and
     * viewHeight also decides whether the buttons fit below the frame.
     */
    private final int viewWidth;
    private final int viewHeight;
    private final RectF frame;
    private final RectF limit;
    private final boolean ownerButtons;
    /**
     * 24 dp in pixels, e.g. 48 px at density 2; it sizes the corner square, the touch zone around
     * the corner, the button height (1.5 times) and the smallest frame height.
     */
    private final float handle;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Smallest frame width while resizing; starts at handle, while the smallest height stays
     * handle.
     */
    private int minWidth;
    private ILocatePosition locatePosition;
    private ClickViewBtnListener btnListener;
    private final RectF saveBtn = new RectF();
    private final RectF cancelBtn = new RectF();
    // 0 none, 1 move, 2 resize
    private int mode;
    /**
     * Position of the previous event in a running gesture; each move applies only the difference
     * from it.
     */
    private float lastX;
    private float lastY;

    public LocateSignatureView(Context context, View parent, int width, int height, RectF defaultRect,
                               View owner, boolean clickVisible, RectF limitRect) {
        super(context);
        viewWidth = width;
        viewHeight = height;
        // Copied so dragging never changes the caller's rectangle; it is not clamped to limit
        // here.
        frame = new RectF(defaultRect);
        // Without a limit the frame may use the whole view.
        limit = limitRect != null ? new RectF(limitRect) : new RectF(0, 0, width, height);
        // When true the owner shows the buttons, so this view neither draws them nor tests presses
        // against them.
        ownerButtons = clickVisible;
        float density = context.getResources().getDisplayMetrics().density;
        handle = 24 * density;
        minWidth = (int) handle;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.BLUE);
        btnPaint.setColor(Color.parseColor("#A0000000"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMinScaleWidth(int px) {
        minWidth = px;
    }

    public void setLocatePosition(ILocatePosition l) {
        locatePosition = l;
    }

    public void setOnClickViewBtnListener(ClickViewBtnListener l) {
        btnListener = l;
    }

    public RectF getFloatFrame() {
        return new RectF(frame);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(frame, framePaint);
        // A square of side handle centred on the lower-right corner marks the resize handle.
        canvas.drawRect(frame.right - handle / 2, frame.bottom - handle / 2,
                frame.right + handle / 2, frame.bottom + handle / 2, framePaint);
        if (!ownerButtons) {
            placeButtons();
            drawButton(canvas, saveBtn, "保存");
            drawButton(canvas, cancelBtn, "取消");
        }
    }

    private void placeButtons() {
        // Both buttons take the width of the save label plus handle, so they are equal in width.
        float w = textPaint.measureText("保存") + handle;
        float h = handle * 1.5f;
        float top = frame.bottom + handle / 2;
        // no room under the frame: above it
        if (top + h > viewHeight) {
            top = frame.top - handle / 2 - h;
        }
        saveBtn.set(frame.left, top, frame.left + w, top + h);
        // Cancel sits right of save with a gap of handle / 4: with handle 48 and w 80, save spans
        // left..left+80 and cancel left+92..left+172.
        cancelBtn.set(saveBtn.right + handle / 4, top, saveBtn.right + handle / 4 + w, top + h);
    }

    private void drawButton(Canvas canvas, RectF r, String text) {
        canvas.drawRect(r, btnPaint);
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down
        // until the text is centred vertically.
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset first, so a press on neither the handle nor the frame starts no gesture
                // and its moves are ignored.
                mode = 0;
                if (!ownerButtons) {
                    placeButtons();
                    // A button press consumes the down event and leaves mode at 0, so the moves
                    // that follow change nothing; the listener gets a copy of the frame.
                    if (saveBtn.contains(x, y) || cancelBtn.contains(x, y)) {
                        if (btnListener != null) {
                            btnListener.onClickViewBtn(getFloatFrame(),
                                    saveBtn.contains(x, y) ? BTN_SAVE : BTN_CANCEL);
                        }
                        return true;
                    }
                }
                // Tested before the inside test, so a press near the corner resizes even inside
                // the frame; the zone reaches handle beyond the corner on every side, e.g. corner
                // (300, 200), handle 48, press (340, 230) resizes.
                if (Math.abs(x - frame.right) <= handle && Math.abs(y - frame.bottom) <= handle) {
                    mode = 2;
                } else if (frame.contains(x, y)) {
                    mode = 1;
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // The step is clamped so no edge crosses the limit and the size stays the
                    // same: right at 290, limit right 300 and a drag of 25 give dx = 10.
                    float dx = Math.max(limit.left - frame.left, Math.min(limit.right - frame.right, x - lastX));
                    float dy = Math.max(limit.top - frame.top, Math.min(limit.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (mode == 2) {
                    // Only right and bottom move; if the limit leaves less than minWidth, the
                    // outer max wins and the width stays minWidth.
                    frame.right = Math.max(frame.left + minWidth, Math.min(limit.right, frame.right + x - lastX));
                    frame.bottom = Math.max(frame.top + handle, Math.min(limit.bottom, frame.bottom + y - lastY));
                }
                // lastX and lastY advance only during a gesture, and the position listener hears
                // code 2 on every step.
                if (mode != 0) {
                    lastX = x;
                    lastY = y;
                    invalidate();
                    if (locatePosition != null) {
                        locatePosition.setLocatePosition(getFloatFrame(), 2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Code 1 is sent only when a move or resize ran, not after a button press or an
                // empty press.
                if (mode != 0 && locatePosition != null) {
                    locatePosition.setLocatePosition(getFloatFrame(), 1);
                }
                mode = 0;
                invalidate();
                break;
        }
        // Every event is consumed, presses outside the frame too, so the whole gesture stays with
        // this view.
        return true;
    }
}
