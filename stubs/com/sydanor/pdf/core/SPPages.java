// STAND-IN: page collection of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDPage;

/** One SPPage per page, kept for the document's life: callers keep search state on them between calls. */
public class SPPages {
	final ArrayList<SPPage> list = new ArrayList<SPPage>();

	SPPages(SPDocument doc) {
		for (PDPage page : doc.pd.getPages())
			list.add(new SPPage(doc, page));
	}

	public long getCount() {
		return list.size();
	}

	public SPPage getPage(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}
}
