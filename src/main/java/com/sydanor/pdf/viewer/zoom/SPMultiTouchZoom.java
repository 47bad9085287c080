package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * Pinch zoom for a view. SPView loads the implementation by name.
 */
public interface SPMultiTouchZoom {
	/**
	 * @return true while the event belongs to a pinch
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * True after a pinch has ended, so the view takes the remaining finger as a new start point.
	 */
	boolean isResetLastPointAfterZoom();

	void setResetLastPointAfterZoom(boolean reset);

	void setMaxZoom(float maxZoom);

	void setSingleViewSaveListener(OnSingleViewSaveListener listener);
}
