package com.sydanor.pdf.handwriting;

import android.graphics.RectF;

/**
 * A page's handwriting written to an image file, with the rectangle it covers in page pixels at
 * zoom 1.
 */
public class SPHandwritingImageInfo {
	private final String imagePath;
	private final RectF imageRect;
	private String imageName;

	public SPHandwritingImageInfo(String imagePath, RectF imageRect) {
		this.imagePath = imagePath;
		this.imageRect = imageRect;
	}

	public String getImagePath() {
		return imagePath;
	}

	public RectF getImageRect() {
		return imageRect;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
