package com.sydanor.pdf.viewer.zoom;

public interface SPZoomListener {
	void zoomChanged(float newZoom, float oldZoom);

	/**
	 * Called when a zoom gesture ends, so that rendering at the new zoom can start.
	 */
	void commitZoom();
}
