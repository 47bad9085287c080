/*
 * STAND-IN: the e-ink pen SDK of a device that can't be had. One stroke exported from the
 * stand-in PennableLayout: its colour, width and points (a Strokes).
 */
package com.elnovex.widget;

public class ExportData {
	private final int color;
	private final float width;
	private final Object data;

	public ExportData(int color, float width, Object data) {
		this.color = color;
		this.width = width;
		this.data = data;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public Object getData() {
		return data;
	}
}
