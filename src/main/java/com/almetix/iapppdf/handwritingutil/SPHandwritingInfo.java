package com.almetix.iapppdf.handwritingutil;

import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.LinkedList;

/**
 * One page's pen ink, waiting to be written by SPHandwritingUtils: strokes of points in pixels
 * relative to the page's top-left corner at zoom 1, each stroke with the pen width (pixels) and
 * colour current when it began, and the data the stamp annotation gets (author, unique name,
 * info JSON).
 */
public class SPHandwritingInfo {

	final int pageIndex;
	/** Pixels per page unit at zoom 1, the scale the points are in. */
	final float pageScale;
	final boolean readOnly;
	final String userName;
	final String uniqueName;
	final String annotInfo;
	/** Store the ink relative to its rectangle (setVertorData), not in page coordinates. */
	final boolean isExport;
	final LinkedList<Stroke> strokes = new LinkedList<Stroke>();

	private float penWidth;
	private int penColor;
	private boolean strokeEnded = true;

	static class Stroke {
		final float width;
		final int color;
		final LinkedList<SPTimedPoint> points = new LinkedList<SPTimedPoint>();

		Stroke(float width, int color) {
			this.width = width;
			this.color = color;
		}
	}

	public SPHandwritingInfo(SPView view, int pageIndex, boolean readOnly, String userName, String uniqueName,
			String annotInfo, boolean isExport) {
		this.pageIndex = pageIndex;
		this.pageScale = view.getPageScale(pageIndex);
		this.readOnly = readOnly;
		this.userName = userName;
		this.uniqueName = uniqueName;
		this.annotInfo = annotInfo;
		this.isExport = isExport;
	}

	public void setPenWidth(float penWidth) {
		this.penWidth = penWidth;
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
	}

	/**
	 * Adds a point; flag 0 begins a stroke, 2 continues it and 1 ends it. A point after an ended
	 * stroke begins a new one, so a one-point stroke (flag 1 only) is a stroke of its own.
	 */
	public void addPoint(SPTimedPoint point, int flag) {
		if (flag == 0 || strokeEnded) {
			strokes.add(new Stroke(penWidth, penColor));
		}
		strokes.getLast().points.add(point);
		strokeEnded = flag == 1;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
