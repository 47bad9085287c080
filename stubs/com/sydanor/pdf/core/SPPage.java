// STAND-IN: page of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// Annotations are the page's /Annots through pdfbox; search uses pdfbox's PDFTextStripper.
package com.sydanor.pdf.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Coordinates: "dev" is pixels from the top-left of the displayed (rotated) page at a zoom, "page" is
 * points from that corner, "user" is PDF user space (origin at the lower left, y up).
 */
public class SPPage {
	final SPDocument doc;
	final PDPage page;
	private ArrayList<SPAnnotation> annots;
	private ArrayList<SPRect> hits = new ArrayList<SPRect>();
	private int hit;

	SPPage(SPDocument doc, PDPage page) {
		this.doc = doc;
		this.page = page;
	}

	int index() {
		return doc.pages.list.indexOf(this);
	}

	public boolean load() {
		return true;
	}

	public void free() {
	}

	public int getRotation() {
		return page.getRotation();
	}

	public float getWidth() {
		return page.getCropBox().getWidth();
	}

	public SPRect getBounds(SPBoxEnum box) {
		PDRectangle r = box == SPBoxEnum.CROP ? page.getCropBox() : page.getMediaBox();
		return new SPRect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
	}

	/** The page's content (its content streams, decoded), or null when it can't be read. */
	public byte[] getContents() {
		try {
			return IOUtils.toByteArray(page.getContents());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** rotate is the device's rotation; callers pass 0. */
	public void transformDevToPage(float zoom, long rotate, float[] xy) {
		xy[0] /= zoom;
		xy[1] /= zoom;
	}

	public void transformPageToDev(float zoom, long rotate, float[] xy) {
		xy[0] *= zoom;
		xy[1] *= zoom;
	}

	/** The page is shown turned clockwise by /Rotate, over its crop box. */
	public void transformPointPageToUser(float[] xy) {
		PDRectangle c = page.getCropBox();
		float x = xy[0], y = xy[1];
		switch ((page.getRotation() % 360 + 360) % 360) {
		case 90:
			xy[0] = c.getLowerLeftX() + y;
			xy[1] = c.getLowerLeftY() + x;
			break;
		case 180:
			xy[0] = c.getUpperRightX() - x;
			xy[1] = c.getLowerLeftY() + y;
			break;
		case 270:
			xy[0] = c.getUpperRightX() - y;
			xy[1] = c.getUpperRightY() - x;
			break;
		default:
			xy[0] = c.getLowerLeftX() + x;
			xy[1] = c.getUpperRightY() - y;
		}
	}

	public void transformPointUserToPage(float[] xy) {
		PDRectangle c = page.getCropBox();
		float x = xy[0], y = xy[1];
		switch ((page.getRotation() % 360 + 360) % 360) {
		case 90:
			xy[0] = y - c.getLowerLeftY();
			xy[1] = x - c.getLowerLeftX();
			break;
		case 180:
			xy[0] = c.getUpperRightX() - x;
			xy[1] = y - c.getLowerLeftY();
			break;
		case 270:
			xy[0] = c.getUpperRightY() - y;
			xy[1] = c.getUpperRightX() - x;
			break;
		default:
			xy[0] = x - c.getLowerLeftX();
			xy[1] = c.getUpperRightY() - y;
		}
	}

	ArrayList<SPAnnotation> annots() {
		if (annots == null) {
			annots = new ArrayList<SPAnnotation>();
			try {
				for (PDAnnotation a : page.getAnnotations())
					annots.add(new SPAnnotation(this, a.getCOSObject()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return annots;
	}

	COSArray annotsArray() {
		COSBase b = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (b instanceof COSArray)
			return (COSArray) b;
		COSArray a = new COSArray();
		page.getCOSObject().setItem(COSName.ANNOTS, a);
		return a;
	}

	private SPAnnotation attach(COSDictionary dict) {
		dict.setItem(COSName.P, page);
		// the list is read from the page before the new one joins it, else it would hold it twice
		ArrayList<SPAnnotation> list = annots();
		annotsArray().add(dict);
		SPAnnotation a = new SPAnnotation(this, dict);
		list.add(a);
		doc.modified = true;
		return a;
	}

	/** The first annotation of the page; getNext() gives the others. */
	public SPAnnotation loadAnnotation() {
		return annots().isEmpty() ? null : annots().get(0);
	}

	public SPAnnotation addAnnotation(SPAnnotSubtype type) {
		COSDictionary dict = new COSDictionary();
		dict.setName(COSName.TYPE, "Annot");
		dict.setName(COSName.SUBTYPE, type.ordinal() < SPAnnotation.NAMES.size() ? SPAnnotation.NAMES.get(type.ordinal()) : "Unknown");
		dict.setItem(COSName.RECT, new PDRectangle(0, 0).getCOSArray());
		return attach(dict);
	}

	/** Puts the field's widget on this page and returns it as an annotation. */
	public SPAnnotation addField(SPField field) {
		return attach(field.widget);
	}

	/** The topmost visible annotation whose rect holds the user-space point, or null. */
	public SPAnnotation annotationFromPoint(float x, float y) {
		return find(x, y, false);
	}

	public SPAnnotation stampAnnotationFromPoint(float x, float y) {
		return find(x, y, true);
	}

	private SPAnnotation find(float x, float y, boolean stampOnly) {
		for (int i = annots().size() - 1; i >= 0; i--) {
			SPAnnotation a = annots().get(i);
			SPRect r = a.getRect();
			if ((a.flags() & 2) == 0 && (!stampOnly || a.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())
					&& x >= r.llx && x <= r.urx && y >= r.lly && y <= r.ury)
				return a;
		}
		return null;
	}

	/** Finds every hit on the page; searchNext() then steps to the first. True when there is a hit. */
	public boolean searchFirst(String text, boolean matchCase, boolean wholeWord) {
		hits = new ArrayList<SPRect>();
		hit = -1;
		final StringBuilder sb = new StringBuilder();
		final ArrayList<TextPosition> at = new ArrayList<TextPosition>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String s, List<TextPosition> positions) {
					for (TextPosition p : positions)
						for (int k = 0; k < p.getUnicode().length(); k++) {
							sb.append(p.getUnicode().charAt(k));
							at.add(p);
						}
				}

				@Override
				protected void writeWordSeparator() {
					sb.append(' ');
					at.add(null);
				}

				@Override
				protected void writeLineSeparator() {
					sb.append('\n');
					at.add(null);
				}
			};
			stripper.setStartPage(index() + 1);
			stripper.setEndPage(index() + 1);
			stripper.getText(doc.pd);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		String s = sb.toString();
		int n = text.length();
		PDRectangle crop = page.getCropBox();
		for (int i = 0; n > 0 && i + n <= s.length(); i++) {
			if (!s.regionMatches(!matchCase, i, text, 0, n))
				continue;
			if (wholeWord && ((i > 0 && Character.isLetterOrDigit(s.charAt(i - 1)))
					|| (i + n < s.length() && Character.isLetterOrDigit(s.charAt(i + n)))))
				continue;
			SPRect r = null;
			for (int k = i; k < i + n; k++) {
				TextPosition p = at.get(k);
				if (p == null)
					continue;
				// the text matrix counts from the crop box's lower left corner
				float x = p.getTextMatrix().getTranslateX() + crop.getLowerLeftX();
				float y = p.getTextMatrix().getTranslateY() + crop.getLowerLeftY();
				if (r == null)
					r = new SPRect(x, y, x, y);
				r.llx = Math.min(r.llx, x);
				r.lly = Math.min(r.lly, y);
				r.urx = Math.max(r.urx, x + p.getWidthDirAdj());
				r.ury = Math.max(r.ury, y + p.getHeightDir());
			}
			if (r != null)
				hits.add(r);
		}
		return !hits.isEmpty();
	}

	public boolean searchNext() {
		if (hit + 1 >= hits.size())
			return false;
		hit++;
		return true;
	}

	/** The current hit in user space. */
	public SPRect searchResultRect() {
		return hits.get(hit);
	}
}
