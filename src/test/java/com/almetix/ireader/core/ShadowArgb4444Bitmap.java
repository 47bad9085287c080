package com.almetix.ireader.core;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Host part: since Android 4.4 a bitmap asked for as ARGB_4444 is made as ARGB_8888, which
 * Robolectric's legacy bitmaps do not do (they then refuse copyPixelsFromBuffer, as KgOfdDocument
 * calls it). Tests that render OFD pages use this shadow.
 */
@Implements(Bitmap.class)
public class ShadowArgb4444Bitmap extends ShadowLegacyBitmap {
	@Implementation
	protected static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return ShadowLegacyBitmap.createBitmap(width, height,
				config == Bitmap.Config.ARGB_4444 ? Bitmap.Config.ARGB_8888 : config);
	}
}
