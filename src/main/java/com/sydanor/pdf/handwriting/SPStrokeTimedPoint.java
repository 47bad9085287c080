/*
 * Holds a stroke's points in drawing order with their colour and pen type; getTimedPoints returns
 * the live list, so changes made through it change the stroke.
 */
package com.sydanor.pdf.handwriting;

import java.util.LinkedList;

/**
 * One pen stroke: its points, colour and pen type.
 */
public class SPStrokeTimedPoint {
	private final LinkedList<SPTimedPoint> timedPoints = new LinkedList<SPTimedPoint>();
	private int strokeColor;
	private int penType;

	public LinkedList<SPTimedPoint> getTimedPoints() {
		return timedPoints;
	}

	public void add(SPTimedPoint point) {
		timedPoints.add(point);
	}

	public void clear() {
		timedPoints.clear();
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getPenType() {
		return penType;
	}

	public void setPenType(int penType) {
		this.penType = penType;
	}
}
