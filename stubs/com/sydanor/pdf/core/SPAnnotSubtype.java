// STAND-IN: annotation subtypes of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

/**
 * In the order of the PDF annotation types (PDF 1.7, table 169), so that the ordinals are the numbers
 * SPReaderViewActivity writes as "styleId" (Text 0, FreeText 2, Stamp 12, Sound 17) and IAppPDFView
 * writes as SP_ANNOT_STAMP.ordinal(). Any other /Subtype is SP_ANNOT_UNKNOWN.
 */
public enum SPAnnotSubtype {
	SP_ANNOT_TEXT, SP_ANNOT_LINK, SP_ANNOT_FREE_TEXT, SP_ANNOT_LINE, SP_ANNOT_SQUARE, SP_ANNOT_CIRCLE,
	SP_ANNOT_POLYGON, SP_ANNOT_POLYLINE, SP_ANNOT_HIGHLIGHT, SP_ANNOT_UNDERLINE, SP_ANNOT_SQUIGGLY,
	SP_ANNOT_STRIKEOUT, SP_ANNOT_STAMP, SP_ANNOT_CARET, SP_ANNOT_INK, SP_ANNOT_POPUP, SP_ANNOT_FILEATTACHMENT,
	SP_ANNOT_SOUND, SP_ANNOT_MOVIE, SP_ANNOT_WIDGET, SP_ANNOT_UNKNOWN
}
