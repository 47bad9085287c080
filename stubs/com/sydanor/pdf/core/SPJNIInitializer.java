// STAND-IN: library loader of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
package com.sydanor.pdf.core;

public class SPJNIInitializer {
	/** Loads the OFD engine stand-in's library (libkgofd); a missing library is left to the native calls. */
	public static void loadOFDSo() {
		try {
			System.loadLibrary("kgofd");
		} catch (Throwable t) {
			System.out.println("====kgofd not loaded: " + t);
		}
	}
}
