package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Chooser of the area that handwriting is put into: a drag draws the frame from the touch-down
 * point to the finger. It starts with a frame in the middle of the view.
 */
public class AreaView extends View {

    private final int viewWidth;
    private final int viewHeight;
    private final RectF frame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startX;
    private float startY;

    public AreaView(Context context, View owner, int width, int height) {
        super(context);
        viewWidth = width;
        viewHeight = height;
        frame = new RectF(width / 4f, height / 4f, width * 3 / 4f, height / 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.RED);
        paint.setPathEffect(new DashPathEffect(new float[]{12, 6}, 0));
    }

    /** The frame in view pixels, rounded out. */
    public Rect getAreaFrameRect() {
        Rect r = new Rect();
        frame.roundOut(r);
        return r;
    }

    /** The frame in view pixels. */
    public RectF getFloatFrameRect() {
        return new RectF(frame);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(viewWidth, event.getX()));
        float y = Math.max(0, Math.min(viewHeight, event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // a tap leaves the frame as it is
                if (x != startX && y != startY) {
                    frame.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                    invalidate();
                }
                break;
        }
        return true;
    }
}
