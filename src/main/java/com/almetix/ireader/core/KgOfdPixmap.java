package com.almetix.ireader.core;

import java.nio.ByteBuffer;

/**
 * A rendered area held by the native engine: its size and pixel bytes, until it is freed.
 */
public class KgOfdPixmap {
	private long mNativePixmap;
	
	public KgOfdPixmap(long pixmapHandle){
		mNativePixmap = pixmapHandle;
	}
	
	public long getPixWidth(){
		return getWidth(mNativePixmap);
	}
	
	public long getPixHeight(){
		return getHeight(mNativePixmap);
	}
	
	/**
	 * The buffer reads the native pixels in place, so it is only valid until freePixmap.
	 */
	public ByteBuffer getPixByteData(){
		return getSamples(mNativePixmap);
	}
	
	public void freePixmap(long docHandle){
		if (mNativePixmap != 0){
			releasePixmap(docHandle, mNativePixmap);
			mNativePixmap = 0;
		}
	}
	
	public native long getWidth(long pixmapHandle);
	public native long getHeight(long pixmapHandle);
	public native ByteBuffer getSamples(long pixmapHandle);
	public native long releasePixmap(long docHandle, long pixmapHandle);
}
