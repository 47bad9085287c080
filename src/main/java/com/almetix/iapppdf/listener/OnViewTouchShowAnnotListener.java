package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * Told of a tap on a free-text, text or sound annotation, with its data.
 */
public interface OnViewTouchShowAnnotListener {

	void onTouchFreeTextAnnot(Annotation annot);

	void onTouchTextAnnot(Annotation annot);

	void onTouchSoundAnnot(Annotation annot);
}
