/*
 * STAND-IN: the e-ink pen SDK of a device that can't be had. The points of one stroke drawn on the
 * stand-in PennableLayout.
 */
package com.elnovex.epen;

public class Strokes {
	private final float[] points;
	private final float[] pressures;

	public Strokes(float[] points, float[] pressures) {
		this.points = points;
		this.pressures = pressures;
	}

	/** x, y pairs one after the other */
	public float[] getPoints() {
		return points;
	}

	/** one pressure per x, y pair */
	public float[] getPressures() {
		return pressures;
	}
}
