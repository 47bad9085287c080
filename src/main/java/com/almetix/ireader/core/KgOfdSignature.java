package com.almetix.ireader.core;

/**
 * A seal or signature found on a page, over a native handle.
 */
public class KgOfdSignature {
	private long mNativeSig;
	
	public KgOfdSignature(long sigHandle){
		mNativeSig = sigHandle;
	}
	
	/**
	 * Returns 0 when the signature verifies.
	 */
	public long sigVerify(long docHandle, int flags){
		return verify(docHandle, mNativeSig, flags);
	}
	
	public native long verify(long docHandle, long sigHandle, int flags);
}
