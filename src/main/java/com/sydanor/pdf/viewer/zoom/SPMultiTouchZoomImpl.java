package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * Two fingers set the zoom in proportion to the change of their distance, within 1 and the max
 * zoom. Example: at zoom 1.5, fingers moving from 200 px to 300 px apart give 2.25. When a finger
 * is lifted the gesture ends and the zoom is committed.
 */
public class SPMultiTouchZoomImpl implements SPMultiTouchZoom {
	private final SPZoomModel zoomModel;
	private float maxZoom = 3.0f;
	private boolean zooming;
	private boolean resetLastPoint;
	private float startDistance;
	private float startZoom;
	private OnSingleViewSaveListener saveListener;

	public SPMultiTouchZoomImpl(SPZoomModel zoomModel) {
		this.zoomModel = zoomModel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// While the save listener can save, a second finger saves rather than zooms.
			if (event.getPointerCount() == 2 && (saveListener == null || !saveListener.canSave())) {
				startDistance = distance(event);
				startZoom = zoomModel.getZoom();
				zooming = startDistance > 0;
			}
			return zooming;
		case MotionEvent.ACTION_MOVE:
			if (zooming && event.getPointerCount() >= 2) {
				float zoom = startZoom * distance(event) / startDistance;
				zoomModel.setZoom(Math.min(Math.max(zoom, 1.0f), maxZoom));
			}
			return zooming;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!zooming)
				return false;
			zooming = false;
			resetLastPoint = true;
			zoomModel.commit();
			return true;
		default:
			return zooming;
		}
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean isResetLastPointAfterZoom() {
		return resetLastPoint;
	}

	@Override
	public void setResetLastPointAfterZoom(boolean reset) {
		resetLastPoint = reset;
	}

	@Override
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setSingleViewSaveListener(OnSingleViewSaveListener listener) {
		saveListener = listener;
	}
}
