package com.almetix.iapppdf.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of the reader.
 */
public class ToastUtils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A short toast placed by gravity (Gravity flags) and offsets in pixels.
	 */
	public static void showToastByGravity(Context context, String text, int gravity, int xOffset, int yOffset) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
	}
}
