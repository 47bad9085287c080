package com.almetix.iapppdf.util.imagecut;

import android.graphics.Bitmap;

/**
 * One piece of a split image: its bitmap and the file it was written to.
 */
public class ImagePiece {

	private final Bitmap bitmap;
	private final String filePath;

	public ImagePiece(Bitmap bitmap, String filePath) {
		this.bitmap = bitmap;
		this.filePath = filePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getFilePath() {
		return filePath;
	}
}
