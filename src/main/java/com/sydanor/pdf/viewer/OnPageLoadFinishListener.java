package com.sydanor.pdf.viewer;

public interface OnPageLoadFinishListener {
	/**
	 * Called once the pages of a shown document are laid out.
	 */
	void onPageLoadFinish();
}
