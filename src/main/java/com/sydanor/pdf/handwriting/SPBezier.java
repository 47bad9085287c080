package com.sydanor.pdf.handwriting;

/**
 * A cubic Bezier segment between startPoint and endPoint with two control points.
 */
public class SPBezier {
	public SPTimedPoint startPoint;
	public SPTimedPoint control1;
	public SPTimedPoint control2;
	public SPTimedPoint endPoint;

	public SPBezier(SPTimedPoint startPoint, SPTimedPoint control1, SPTimedPoint control2, SPTimedPoint endPoint) {
		update(startPoint, control1, control2, endPoint);
	}

	public SPBezier update(SPTimedPoint startPoint, SPTimedPoint control1, SPTimedPoint control2, SPTimedPoint endPoint) {
		this.startPoint = startPoint;
		this.control1 = control1;
		this.control2 = control2;
		this.endPoint = endPoint;
		return this;
	}

	/**
	 * Arc length approximated by ten chords. A straight segment from (0, 0) to (30, 40) gives 50.
	 */
	public float length() {
		int steps = 10;
		float length = 0;
		double px = startPoint.x;
		double py = startPoint.y;
		for (int i = 1; i <= steps; i++) {
			float t = (float) i / steps;
			double cx = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
			double cy = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
			length += Math.sqrt((cx - px) * (cx - px) + (cy - py) * (cy - py));
			px = cx;
			py = cy;
		}
		return length;
	}

	/**
	 * One coordinate of the curve at t in [0, 1].
	 */
	public double point(float t, float start, float c1, float c2, float end) {
		double u = 1 - t;
		return start * u * u * u + 3 * c1 * u * u * t + 3 * c2 * u * t * t + end * t * t * t;
	}
}
