package com.sydanor.pdf.viewer.zoom;

import java.util.ArrayList;

/**
 * The zoom of a view, starting at 1, and the listeners told of its changes.
 */
public class SPZoomModel {
	private float zoom = 1.0f;
	private final ArrayList<SPZoomListener> listeners = new ArrayList<SPZoomListener>();

	public void addEventListener(SPZoomListener listener) {
		listeners.add(listener);
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Listeners hear of the change only when the value differs from the current one.
	 */
	public void setZoom(float zoom) {
		if (zoom == this.zoom)
			return;
		float oldZoom = this.zoom;
		this.zoom = zoom;
		for (SPZoomListener listener : listeners) {
			listener.zoomChanged(zoom, oldZoom);
		}
	}

	/**
	 * Tells the listeners that a zoom gesture has ended.
	 */
	public void commit() {
		for (SPZoomListener listener : listeners) {
			listener.commitZoom();
		}
	}
}
