package com.sydanor.pdf.handwriting;

/**
 * One sample of a pen stroke. x and y are page-relative pixels at zoom 1, p is the pressure
 * while drawing and the line width in page units once stored in a stroke. a marks the place of
 * the point in its path: 0 starts a new subpath, 2 is a middle point and 1 the last one. sp and
 * scoor are the width and the user-space "x y" text written into a PDF content stream.
 */
public class SPTimedPoint {
	public float x;
	public float y;
	public float p;
	public long timestamp;
	public int a;
	public int tool;
	public String sp = "";
	public String scoor = "";

	public SPTimedPoint(float x, float y, float p, int a, int tool) {
		update(x, y, p, System.currentTimeMillis(), a, tool);
	}

	public SPTimedPoint update(float x, float y, float p, long timestamp, int a, int tool) {
		this.x = x;
		this.y = y;
		this.p = p;
		this.timestamp = timestamp;
		this.a = a;
		this.tool = tool;
		return this;
	}

	/**
	 * Also keeps the user-space position (ux, uy) and the width p as content-stream text.
	 */
	public SPTimedPoint update(float x, float y, float p, float ux, float uy, int a, int tool) {
		this.x = x;
		this.y = y;
		this.p = p;
		this.a = a;
		this.tool = tool;
		scoor = fastFormat(ux, 2) + " " + fastFormat(uy, 2);
		sp = fastFormat(p, 2);
		return this;
	}

	/**
	 * Fixed-point text with exactly the given number of decimals and '.' as separator whatever
	 * the locale, as PDF content needs. Examples with 2 decimals: 3 gives "3.00", -0.5 gives
	 * "-0.50" and -0.001 gives "0.00".
	 */
	public static String fastFormat(double value, int decimals) {
		long factor = 1;
		for (int i = 0; i < decimals; i++) {
			factor *= 10;
		}
		long scaled = Math.round(Math.abs(value) * factor);
		StringBuilder sb = new StringBuilder();
		if (value < 0 && scaled != 0) {
			sb.append('-');
		}
		sb.append(scaled / factor);
		if (decimals > 0) {
			String fraction = Long.toString(scaled % factor);
			sb.append('.');
			for (int i = fraction.length(); i < decimals; i++) {
				sb.append('0');
			}
			sb.append(fraction);
		}
		return sb.toString();
	}
}
