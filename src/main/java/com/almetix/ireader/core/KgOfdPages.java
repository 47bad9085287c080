package com.almetix.ireader.core;

/**
 * The page list of one document. Each index gets one KgOfdPage, made on first use.
 */
public class KgOfdPages {
	private long mNativeDoc;
	private KgOfdPage[] mPages;
	
	public KgOfdPages(long docHandle, int count){
		mNativeDoc = docHandle;
		mPages = new KgOfdPage[count];
	}
	
	public KgOfdPage getPage(int pageIndex){
		if (mPages[pageIndex] == null){
			// Native page numbers are 1-based, so index 0 is page 1.
			mPages[pageIndex] = new KgOfdPage(mNativeDoc, pageIndex + 1);
		}
		return mPages[pageIndex];
	}
	
	public int getCount(){
		return mPages.length;
	}
	
	/**
	 * Releases every loaded page. The document calls this before it closes its handle.
	 */
	public void destroy(){
		for (KgOfdPage page : mPages){
			if (page != null){
				page.free();
			}
		}
	}
}
