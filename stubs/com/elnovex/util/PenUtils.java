/*
 * STAND-IN: the e-ink pen SDK of a device that can't be had. With no device there is no pen panel:
 * each package's current pen is the one last given to setDefault, or pen 0, black, width 4.
 */
package com.elnovex.util;

import android.content.Context;
import android.graphics.Color;

import com.elnovex.penpanel.PenPanel;

import java.util.HashMap;

public class PenUtils {
	private static final HashMap<String, Integer> penIndex = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> penColor = new HashMap<String, Integer>();
	private static final HashMap<String, Float> penWidth = new HashMap<String, Float>();

	/** Asks the device for its pen: there is none, so nothing changes. */
	public static void requestPen(Context context, String packageName, boolean request) {
	}

	public static synchronized void setDefault(String packageName, int index, PenPanel.Pen pen) {
		penIndex.put(packageName, index);
		penColor.put(packageName, pen.getPenColor());
		penWidth.put(packageName, pen.getPenWidth());
	}

	public static synchronized int getCurrentPenIndex(String packageName) {
		Integer value = penIndex.get(packageName);
		return value == null ? 0 : value;
	}

	public static synchronized int getCurrentPenColor(String packageName) {
		Integer value = penColor.get(packageName);
		return value == null ? Color.BLACK : value;
	}

	public static synchronized float getCurrentPenWidth(String packageName) {
		Float value = penWidth.get(packageName);
		return value == null ? 4.0f : value;
	}
}
