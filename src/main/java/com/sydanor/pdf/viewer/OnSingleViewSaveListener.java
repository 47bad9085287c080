package com.sydanor.pdf.viewer;

/**
 * Asked when a second finger touches the view in single-page mode: if canSave() is true the
 * touch saves instead of zooming.
 */
public interface OnSingleViewSaveListener {
	boolean canSave();

	boolean onSingleViewSave();
}
