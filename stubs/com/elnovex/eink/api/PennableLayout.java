/*
 * STAND-IN: the e-ink pen SDK of a device that can't be had. A transparent layer that records what
 * a stylus draws on it as strokes (points, pressures, the stroke colour and width set when the
 * stroke began). Points are kept in the layer's own space: the touch point mapped back through
 * the view transform. select, exportData and export map them through the export transform.
 * Stylus and eraser touches are taken (the eraser draws nothing); other touches go on to the
 * views below.
 */
package com.elnovex.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elnovex.epen.Strokes;
import com.elnovex.widget.ExportData;

import java.util.ArrayList;

public class PennableLayout extends FrameLayout {
	public enum SelectMode {
		INTERSECT
	}

	/** The layer's transforms: the view transform places the strokes on screen. */
	public class Transform {
		private final Matrix view = new Matrix();
		private final Matrix export = new Matrix();

		/** Shifts the strokes on screen after the present transform. */
		public void move(float dx, float dy) {
			view.postTranslate(dx, dy);
			invalidate();
		}

		/** Scales the strokes before the present transform. */
		public void scale(float sx, float sy) {
			view.preScale(sx, sy);
			invalidate();
		}

		public void getViewTransform(Matrix out) {
			out.set(view);
		}

		public void setExportTransform(Matrix matrix) {
			export.set(matrix);
		}
	}

	private static class Stroke {
		final int color;
		final float width;
		final ArrayList<float[]> points = new ArrayList<float[]>();

		Stroke(int color, float width) {
			this.color = color;
			this.width = width;
		}
	}

	private final Transform transform = new Transform();
	private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	private Stroke current;
	private int strokeColor = Color.BLACK;
	private float strokeWidth = 1.0f;
	private boolean dataModified;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PennableLayout(Context context) {
		super(context);
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public Transform getTransform() {
		return transform;
	}

	public void setTransform(Matrix matrix) {
		transform.view.set(matrix);
		invalidate();
	}

	public boolean isDataModified() {
		return dataModified;
	}

	public void clear() {
		strokes.clear();
		current = null;
		dataModified = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int tool = event.getToolType(0);
		if (tool == MotionEvent.TOOL_TYPE_ERASER)
			return true;
		if (tool != MotionEvent.TOOL_TYPE_STYLUS)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			current = new Stroke(strokeColor, strokeWidth);
			strokes.add(current);
			dataModified = true;
			addPoint(event.getX(), event.getY(), event.getPressure());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (current == null)
				break;
			for (int i = 0; i < event.getHistorySize(); i++) {
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
			}
			addPoint(event.getX(), event.getY(), event.getPressure());
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				current = null;
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private void addPoint(float x, float y, float pressure) {
		Matrix inverse = new Matrix();
		transform.view.invert(inverse);
		float[] xy = { x, y };
		inverse.mapPoints(xy);
		current.points.add(new float[] { xy[0], xy[1], pressure });
	}

	/** The strokes with a point inside rect, rect being in export space. */
	public Object[] select(RectF rect, SelectMode mode) {
		ArrayList<Stroke> selected = new ArrayList<Stroke>();
		for (Stroke stroke : strokes) {
			float[] xy = exportPoints(stroke);
			for (int i = 0; i < xy.length; i += 2) {
				if (rect.contains(xy[i], xy[i + 1])) {
					selected.add(stroke);
					break;
				}
			}
		}
		return selected.toArray();
	}

	public ExportData[] exportData(RectF rect) {
		Object[] selected = select(rect, SelectMode.INTERSECT);
		ExportData[] data = new ExportData[selected.length];
		for (int i = 0; i < selected.length; i++) {
			data[i] = toExportData((Stroke) selected[i]);
		}
		return data;
	}

	public ExportData[] getData() {
		ExportData[] data = new ExportData[strokes.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = toExportData(strokes.get(i));
		}
		return data;
	}

	/** Draws the strokes inside rect (export space) into a bitmap of width x height. */
	public Bitmap export(Rect rect, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix(transform.export);
		matrix.postTranslate(-rect.left, -rect.top);
		matrix.postScale((float) width / rect.width(), (float) height / rect.height());
		for (Object stroke : select(new RectF(rect), SelectMode.INTERSECT)) {
			drawStroke(new Canvas(bitmap), (Stroke) stroke, matrix);
		}
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Stroke stroke : strokes) {
			drawStroke(canvas, stroke, transform.view);
		}
	}

	private void drawStroke(Canvas canvas, Stroke stroke, Matrix matrix) {
		Path path = new Path();
		for (int i = 0; i < stroke.points.size(); i++) {
			float[] p = stroke.points.get(i);
			if (i == 0)
				path.moveTo(p[0], p[1]);
			else
				path.lineTo(p[0], p[1]);
		}
		path.transform(matrix);
		paint.setColor(stroke.color);
		paint.setStrokeWidth(stroke.width);
		canvas.drawPath(path, paint);
	}

	private float[] exportPoints(Stroke stroke) {
		float[] xy = new float[stroke.points.size() * 2];
		for (int i = 0; i < stroke.points.size(); i++) {
			xy[i * 2] = stroke.points.get(i)[0];
			xy[i * 2 + 1] = stroke.points.get(i)[1];
		}
		transform.export.mapPoints(xy);
		return xy;
	}

	private ExportData toExportData(Stroke stroke) {
		float[] pressures = new float[stroke.points.size()];
		for (int i = 0; i < pressures.length; i++) {
			pressures[i] = stroke.points.get(i)[2];
		}
		return new ExportData(stroke.color, stroke.width, new Strokes(exportPoints(stroke), pressures));
	}
}
