package com.almetix.iapppdf;

import com.almetix.ireader.core.KgOfdOutline;
import com.sydanor.pdf.core.SPBookmark;

/**
 * One entry of a document's outline: its title, its depth (0 for the top level) and the PDF
 * bookmark or OFD outline item it leads to.
 */
public class OutlineLink {

	private final String title;
	private final int level;
	private SPBookmark bookmark;
	private KgOfdOutline outline;

	public OutlineLink(String title, SPBookmark bookmark, int level) {
		this.title = title;
		this.bookmark = bookmark;
		this.level = level;
	}

	public OutlineLink(String title, KgOfdOutline outline, int level) {
		this.title = title;
		this.outline = outline;
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}

	public SPBookmark getBookmark() {
		return bookmark;
	}

	public KgOfdOutline getOutline() {
		return outline;
	}
}
