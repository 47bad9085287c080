package com.sydanor.pdf.viewer;

import com.sydanor.pdf.core.SPAnnotation;

/**
 * An annotation kept by a page view.
 */
public class AnnotationHolder {
	private final SPAnnotation annotation;

	public AnnotationHolder(SPAnnotation annotation) {
		this.annotation = annotation;
	}

	public SPAnnotation getAnnotation() {
		return annotation;
	}
}
