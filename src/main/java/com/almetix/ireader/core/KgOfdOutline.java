package com.almetix.ireader.core;

/**
 * One outline entry over a native handle. A child or next handle of 0 ends the walk.
 */
public class KgOfdOutline {
	private long mNativeOutline;
	private long mNativeDoc;
	
	public KgOfdOutline(long outlineHandle, long docHandle){
		mNativeOutline = outlineHandle;
		mNativeDoc = docHandle;
	}
	
	public String getOutlineTitle(){
		return getTitle(mNativeOutline);
	}
	
	public KgOfdOutline getChild(){
		long child = getChild(mNativeOutline);
		if (child != 0){
			return new KgOfdOutline(child, mNativeDoc);
		}
		return null;
	}
	
	public KgOfdOutline getNext(){
		long next = getNext(mNativeOutline);
		if (next != 0){
			return new KgOfdOutline(next, mNativeDoc);
		}
		return null;
	}
	
	public int getPageIndex(){
		// Native page numbers are 1-based, the index is 0-based.
		return (int) (getPageNumber(mNativeDoc, mNativeOutline) - 1);
	}
	
	public native String getTitle(long outlineHandle);
	public native long getChild(long outlineHandle);
	public native long getNext(long outlineHandle);
	public native long getPageNumber(long docHandle, long outlineHandle);
}
