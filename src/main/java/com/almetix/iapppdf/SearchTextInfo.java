package com.almetix.iapppdf;

/**
 * One text-search hit: the 0-based page, the hit's rectangle {llx, lly, urx, ury} and its centre
 * {x, y}, both in user space.
 */
public class SearchTextInfo {

	private final int pageIndex;
	private final float[] rect;
	private final float[] location;

	public SearchTextInfo(int pageIndex, float[] rect, float[] location) {
		this.pageIndex = pageIndex;
		this.rect = rect;
		this.location = location;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public float[] getRect() {
		return rect;
	}

	public float[] getLocation() {
		return location;
	}
}
