/*
 * Loads a native page handle lazily and caches it. The constructor records only the document
 * handle and page number; load calls native code the first time, and free releases the page and
 * resets it so the next use reloads. Each annotation query loads first, then wraps a non-zero
 * native handle in an annotation bound to this page.
 */
package com.almetix.ireader.core;

public class KgOfdPage {
	private static final String LOG_TAG = "KgOfdPage";
	
	private long mNativePage;
	private long mNativeDoc;
	/**
	 * Passed to loadPage narrowed to int, without any index conversion.
	 */
	private long mPageNumber;
	
	public KgOfdPage(long docHandle, long pageNumber){
		mNativeDoc = docHandle;
		mPageNumber = pageNumber;
		mNativePage = 0;//not loaded yet
	}
	
	public long getPageHandle(){
		load();
		return mNativePage;
	}
	
	public boolean load(){
		// A failed load leaves the handle at 0, so the next call tries again.
		if (mNativePage == 0){
			mNativePage = loadPage(mNativeDoc, (int) mPageNumber);
		}
		return mNativePage != 0;
	}

	
	public boolean free(){
		long ret = -1;
		if (mNativePage != 0){
			ret = releasePage(mNativePage);
			mNativePage = 0;
		}
		// True only when a loaded page was released and native code returned 0.
		return ret == 0;
	}
	
	public KgOfdAnnotation addAnnotation(KgOfdAnnotSubType subType){
		load();
		if (mNativePage != 0){
			// The enum ordinal is the type code, so reordering the enum constants changes what
			// native code receives.
			long annotHandle = createAnnot(mNativePage, subType.ordinal());
			if (annotHandle != 0){
				return new KgOfdAnnotation(annotHandle, this);
			}
		}
		return null;
	}
	
	public KgOfdAnnotation annotationFromPoint(int xPos, int yPos){
		load();
		// Unlike addAnnotation, a failed load is not checked, so 0 is passed as the page handle.
		long annotHandle = queryPageAnnot(mNativePage, xPos, yPos);
		if (annotHandle != 0){
			return new KgOfdAnnotation(annotHandle, this);
		}
		return null;
	}
	
	public KgOfdAnnotation loadAnnotation(){
		load();
		long annotHandle = queryAllAnnotAtPage(mNativePage);
		if (annotHandle != 0){
			return new KgOfdAnnotation(annotHandle, this);
		}
		return null;
	}
	
	public int getAnnotationCount(){
		load();
		// The native long count is narrowed to int.
		return (int) queryAnnotCountAtPage(mNativePage);
	}


	public native long loadPage(long docHandle, int pageIndex);
	public native long releasePage(long pageHandle);
	public native long createAnnot(long pageHandle, int type);
	public native long queryPageAnnot(long pageHandle, int x, int y);
	public native long queryAllAnnotAtPage(long pageHandle);
	public native long queryAnnotCountAtPage(long pageHandle);
}
