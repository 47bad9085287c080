package com.sydanor.pdf.handwriting;

/**
 * A stroke with the page it belongs to, kept for undo and redo.
 */
public class SPStrokeInfo {
	private final int pageIndex;
	private final SPStrokeTimedPoint stroke;

	public SPStrokeInfo(int pageIndex, SPStrokeTimedPoint stroke) {
		this.pageIndex = pageIndex;
		this.stroke = stroke;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public SPStrokeTimedPoint getStroke() {
		return stroke;
	}
}
