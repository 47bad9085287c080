// STAND-IN: destination of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

/** A go-to destination: a page index and a target rect in user space whose missing sides are DEST_USE_DEFAULT. */
public class SPDestination {
	public enum DestinationType {
		GOTO
	}

	public static final float DEST_USE_DEFAULT = -32768f;

	private final int page;
	private final float[] rect;

	SPDestination(int page, float llx, float lly, float urx, float ury) {
		this.page = page;
		this.rect = new float[] { llx, lly, urx, ury };
	}

	public int getType() {
		return DestinationType.GOTO.ordinal();
	}

	public int getGotoPageIndex() {
		return page;
	}

	/** A fresh copy each time: SPView changes the fields of the rect it gets. */
	public SPRect getGotoPageRect() {
		return new SPRect(rect[0], rect[1], rect[2], rect[3]);
	}
}
