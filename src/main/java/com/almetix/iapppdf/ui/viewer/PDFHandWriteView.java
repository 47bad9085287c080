package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.handwriting.SPTimedPoint;

import java.util.ArrayList;

/**
 * Finger handwriting pad laid over the document. Its coordinates are those of the page view below
 * it, so the stroke rectangle can be converted with the page view's own coordinate methods.
 */
public class PDFHandWriteView extends View {

    private static class Stroke {
        final Path path = new Path();
        final ArrayList<PointF> points = new ArrayList<PointF>();
        final int color;
        // in dp
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }

        void add(float x, float y) {
            if (points.isEmpty()) {
                path.moveTo(x, y);
            }
            path.lineTo(x, y);
            points.add(new PointF(x, y));
        }
    }

    private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    private final ArrayList<Stroke> undone = new ArrayList<Stroke>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke current;
    private float penWidth = 4f;
    private int penColor = Color.BLACK;
    private int penType = 0;
    private boolean eraser = false;
    private boolean penOnly = false;

    public PDFHandWriteView(Context context) {
        this(context, null);
    }

    public PDFHandWriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** The pad makes no use of the licence values. */
    public void setCopyRight(String key, String copyRight) {
    }

    public void setPenInfo(float size, int color, int type) {
        setPenSize(size);
        setPenColor(color);
        setPenType(type);
    }

    public void setPenSize(float size) {
        penWidth = size;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenType(int type) {
        penType = type;
    }

    /** 0 is the plain pen, whose strokes may be kept as vectors. */
    public int getPenType() {
        return penType;
    }

    /** On the e-ink tablet only the stylus writes. */
    public void setSupportEbenT7Mode(boolean support) {
        penOnly = support;
    }

    /** While erasing, the pad draws nothing; the touches serve the page's eraser. */
    public void doEraseHandwriteInfo() {
        eraser = true;
    }

    public void cancelEraseHandwriteInfo() {
        eraser = false;
    }

    public boolean getEraseState() {
        return eraser;
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public boolean canSave() {
        return !strokes.isEmpty();
    }

    public void doUndoHandwriteInfo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void doRedoHandwriteInfo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    public void doClearHandwriteInfo() {
        strokes.clear();
        undone.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (eraser) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (penOnly && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                    return false;
                }
                current = new Stroke(penColor, penWidth);
                current.add(x, y);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (current == null) {
                    return true;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    current.add(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                current.add(x, y);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    current = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        for (Stroke s : strokes) {
            paint.setColor(s.color);
            paint.setStrokeWidth(s.width * density);
            canvas.drawPath(s.path, paint);
        }
    }

    /**
     * The rectangle holding every stroke with its pen width, kept inside the pad, in the pad's
     * pixels times scale. Empty when nothing is drawn.
     */
    public RectF getAdjustiveCoordinatesRect(float scale) {
        RectF r = new RectF();
        float density = getResources().getDisplayMetrics().density;
        boolean first = true;
        for (Stroke s : strokes) {
            float half = s.width * density / 2 + 1;
            for (PointF p : s.points) {
                RectF pr = new RectF(p.x - half, p.y - half, p.x + half, p.y + half);
                if (first) {
                    r.set(pr);
                    first = false;
                } else {
                    r.union(pr);
                }
            }
        }
        if (first) {
            return r;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            r.intersect(0, 0, getWidth(), getHeight());
        }
        r.set(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale);
        return r;
    }

    /** The strokes inside area on a transparent ground, one bitmap pixel per pad pixel. */
    public Bitmap exportToBitmapArea(RectF area) {
        int w = Math.max(1, Math.round(area.width()));
        int h = Math.max(1, Math.round(area.height()));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.translate(-area.left, -area.top);
        drawStrokes(canvas);
        return bmp;
    }

    /**
     * The strokes as PDF path content for an annotation whose box has its lower-left corner at
     * (0, 0). A pad pixel is pageWidth / (viewWidth * zoom) page units, divided by scale; left and
     * bottom are the pad point that becomes the box's lower-left corner on an upright page, and
     * rotation (0, 90, 180, 270) is the page's turn on screen. The size of the box is taken from
     * the strokes themselves.
     */
    public String getVectorInfo(int viewWidth, float density, float zoom, float pageWidth,
                                float left, float bottom, float right, float top,
                                float scale, int rotation) {
        float k = pageWidth / (viewWidth * zoom) / (scale == 0 ? 1 : scale);
        RectF box = getAdjustiveCoordinatesRect(1f);
        float bw = box.width();
        float bh = box.height();
        float boxTop = bottom - bh;
        StringBuilder sb = new StringBuilder("q\n1 J\n1 j\n");
        for (Stroke s : strokes) {
            sb.append(num(Color.red(s.color) / 255f)).append(' ')
                    .append(num(Color.green(s.color) / 255f)).append(' ')
                    .append(num(Color.blue(s.color) / 255f)).append(" RG\n");
            sb.append(num(s.width * density * k)).append(" w\n");
            for (int i = 0; i < s.points.size(); i++) {
                PointF p = s.points.get(i);
                float dx = p.x - left;
                float dy = p.y - boxTop;
                float u;
                float v;
                switch (rotation) {
                    case 90:
                        u = dy;
                        v = dx;
                        break;
                    case 180:
                        u = bw - dx;
                        v = dy;
                        break;
                    case 270:
                        u = bh - dy;
                        v = bw - dx;
                        break;
                    default:
                        u = dx;
                        v = bh - dy;
                        break;
                }
                String xy = num(u * k) + " " + num(v * k);
                sb.append(xy).append(i == 0 ? " m\n" : " l\n");
                // a single touch still leaves a dot
                if (s.points.size() == 1) {
                    sb.append(xy).append(" l\n");
                }
            }
            sb.append("S\n");
        }
        sb.append("Q\n");
        return sb.toString();
    }

    private static String num(float v) {
        return SPTimedPoint.fastFormat(v, 2);
    }
}
