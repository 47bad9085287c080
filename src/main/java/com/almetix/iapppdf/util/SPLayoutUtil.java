package com.almetix.iapppdf.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

	/**
	 * Makes overlay a dimmed full-screen layer that keeps touches from the document below it, and
	 * gives the white panel that the overlay's content goes on (not yet added to it).
	 */
	public static LinearLayout overlayPanel(LinearLayout overlay) {
		overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.setGravity(Gravity.CENTER);
		overlay.setBackgroundColor(Color.parseColor("#80000000"));
		overlay.setClickable(true);
		int pad = dip2px(overlay.getContext(), 12);
		LinearLayout panel = new LinearLayout(overlay.getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		panel.setPadding(pad, pad, pad, pad);
		return panel;
	}
}
