package com.almetix.iapppdf.listener;

import android.view.MotionEvent;

import com.almetix.iapppdf.Annotation;

/**
 * Gestures on the document view. onSingleTapUp gets the tapped annotation's type and data, or -1
 * and null; onFling gets 1 for a fling to the left and 2 to the right. Returning true consumes
 * the gesture.
 */
public interface OnViewGestureListener {

	boolean onSingleTapUp(MotionEvent e, int annotType, Annotation annot);

	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int direction);
}
