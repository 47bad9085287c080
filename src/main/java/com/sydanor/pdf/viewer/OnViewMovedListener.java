package com.sydanor.pdf.viewer;

public interface OnViewMovedListener {
	/**
	 * @param dx horizontal scroll distance, in pixels
	 * @param dy vertical scroll distance, in pixels
	 */
	void onViewMoved(int dx, int dy);

	void onViewZoomChanged(float newZoom, float oldZoom);
}
