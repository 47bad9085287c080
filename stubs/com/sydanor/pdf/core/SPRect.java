// STAND-IN: rectangle type of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

public class SPRect {
	public float llx, lly, urx, ury;

	public SPRect(float llx, float lly, float urx, float ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public float width() {
		return urx - llx;
	}

	public float height() {
		return ury - lly;
	}
}
