package com.almetix.iapppdf.listener;

/**
 * Told of a tap while the view waits for the place of a new annotation, in view coordinates.
 */
public interface OnViewTouchAddAnnotListener {

	void onTouch(float x, float y);
}
