package com.almetix.iapppdf.listener;

import android.graphics.PointF;

import com.almetix.iapppdf.Field;

/**
 * Told of a tap on a form field, with the tap point in view coordinates.
 */
public interface OnFieldTouchListener {

	void onFieldTouch(Field field, PointF tapPointInScreen);
}
