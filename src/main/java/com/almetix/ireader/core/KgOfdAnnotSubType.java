package com.almetix.ireader.core;

/**
 * Annotation types of the OFD engine. The order is the engine's type code: KgOfdPage sends the
 * ordinal, so LINK is 0 and WATERMARK is 4.
 */
public enum KgOfdAnnotSubType {
	LINK,
	PATH,
	HIGHLIGHT,
	STAMP,
	WATERMARK
}
