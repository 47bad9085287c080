// STAND-IN: page box kinds of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

public enum SPBoxEnum {
	MEDIA, CROP
}
