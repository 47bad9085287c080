// STAND-IN: outline item of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// It reads the document outline through pdfbox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Outline items are walked as a tree through getChild and getNext, which give null past the last
 * item; getDest turns a direct, GoTo or named destination into a page index and a rect whose unset
 * sides are DEST_USE_DEFAULT, and gives null for any other destination or any failure.
 */
public class SPBookmark {
	private final PDDocument doc;
	private final PDOutlineItem item;

	SPBookmark(PDDocument doc, PDOutlineItem item) {
		this.doc = doc;
		this.item = item;
	}

	static SPBookmark of(PDDocument doc, PDOutlineItem item) {
		return item == null ? null : new SPBookmark(doc, item);
	}

	public String getTitle() {
		return item.getTitle() == null ? "" : item.getTitle();
	}

	public SPBookmark getChild() {
		return of(doc, item.getFirstChild());
	}

	public SPBookmark getNext() {
		return of(doc, item.getNextSibling());
	}

	/** The page destination of the item (directly or through a GoTo action), or null. */
	public SPDestination getDest() {
		try {
			PDDestination d = item.getDestination();
			PDAction action = item.getAction();
			if (d == null && action instanceof PDActionGoTo)
				d = ((PDActionGoTo) action).getDestination();
			if (d instanceof PDNamedDestination)
				d = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) d);
			if (!(d instanceof PDPageDestination))
				return null;
			PDPageDestination pd = (PDPageDestination) d;
			float def = SPDestination.DEST_USE_DEFAULT;
			float llx = def, lly = def, urx = def, ury = def;
			if (pd instanceof PDPageXYZDestination) {
				llx = side(((PDPageXYZDestination) pd).getLeft());
				ury = side(((PDPageXYZDestination) pd).getTop());
			} else if (pd instanceof PDPageFitWidthDestination) {
				ury = side(((PDPageFitWidthDestination) pd).getTop());
			} else if (pd instanceof PDPageFitHeightDestination) {
				llx = side(((PDPageFitHeightDestination) pd).getLeft());
			} else if (pd instanceof PDPageFitRectangleDestination) {
				PDPageFitRectangleDestination r = (PDPageFitRectangleDestination) pd;
				llx = r.getLeft();
				lly = r.getBottom();
				urx = r.getRight();
				ury = r.getTop();
			}
			return new SPDestination(pd.retrievePageNumber(), llx, lly, urx, ury);
		} catch (Exception e) {
			return null;
		}
	}

	// pdfbox gives -1 for a side that is null in the file
	private static float side(int v) {
		return v == -1 ? SPDestination.DEST_USE_DEFAULT : v;
	}
}
