package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * Told of an annotation the user deleted from the long-press menu, with its data as it was.
 */
public interface OnLongPressDeleteListener {

	void onDelete(Annotation annotation);
}
