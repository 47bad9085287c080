/*
 * STAND-IN: the e-ink pen SDK of a device that can't be had. Only the pen description that apps
 * hand to PenUtils.setDefault.
 */
package com.elnovex.penpanel;

public class PenPanel {
	public interface Pen {
		int getPenColor();

		String getPenName();

		float getPenWidth();
	}
}
