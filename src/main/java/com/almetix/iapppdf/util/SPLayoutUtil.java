package com.almetix.iapppdf.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Sizes and backgrounds of the reader's overlays.
 */
public class SPLayoutUtil {

	/**
	 * Density-independent pixels to pixels, rounded: 8 dp is 12 px at density 1.5.
	 */
	public static int dip2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * density + 0.5f);
	}

	/**
	 * Background of a text-annotation layer: a see-through pale yellow with a thin orange edge,
	 * so the page stays readable under it.
	 */
	public static Drawable getTextAnnotBG(Context context) {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0x33FFEB3B);
		bg.setStroke(dip2px(context, 1), 0xFFFF9800);
		return bg;
	}
}
