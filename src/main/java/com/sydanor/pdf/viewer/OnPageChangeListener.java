package com.sydanor.pdf.viewer;

public interface OnPageChangeListener {
	/**
	 * @param page the 0-based index of the new current page, as text
	 */
	void onPageChange(String page);
}
