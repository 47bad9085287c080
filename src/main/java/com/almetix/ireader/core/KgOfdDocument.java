/*
 * Owns one native document handle through its whole life. open obtains the handle. closeDocument
 * destroys the cached page collection and then releases the handle, and finalize calls it as a
 * last resort. Page indexes given by callers start at 0 and are turned into 1-based numbers for
 * the native calls that take page numbers. Rendering asks native code for a pixmap, copies its
 * bytes into an ARGB_4444 Bitmap and frees the pixmap. isModified tracks unsaved edits:
 * insertImage and docSign set it, and a successful saveDocument clears it.
 */
package com.almetix.ireader.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.nio.ByteBuffer;

public class KgOfdDocument {
	private static final String TAG = "KgOfdDocument";
	private long documentHandle;
	/**
	 * Set by insertImage on a non-zero result and by docSign on a zero result; only saveDocument
	 * returning 0 clears it.
	 */
	private boolean isModified = false;
	/**
	 * Raised only around drawPageByRect; drawPage does not touch it.
	 */
	private boolean mIsRendering = false;
	private String mFileName;
	private float pageWidth;
	private float pageHeight;
	
	/**
	 * Built lazily by getPages; closeDocument destroys it and sets it to null, so the next
	 * document gets a fresh collection.
	 */
	private KgOfdPages mPages = null;

	static {
		// Runs once when the class loads, before any native method here can be called.
		SPJNIInitializer.loadOFDSo();
	}
	protected void finalize() throws Throwable {
		// Safe to run after an explicit close, because closeDocument does nothing when the handle
		// is already 0.
		closeDocument();
		super.finalize();
	}

	/**
	 * Returns 0 on success and -1 on failure. The file name is recorded only when a handle was
	 * obtained. A document still open is closed first.
	 */
	public long open(String fileName, String pwd) {
		// Closing first releases the previous handle and its pages; if openFile then fails, no
		// document stays open.
		closeDocument();
		documentHandle = openFile(fileName, pwd);
		System.out.println("====ofd open documentHandle:" + documentHandle);
		if (documentHandle != 0){
			mFileName = fileName;
			return 0;
		}
		return -1;
	}

	public synchronized boolean closeDocument() {
		Log.d(TAG, "closeDocument(): called.");
		// Stays -1 when nothing is open, so closing an already closed document returns false.
		long ret = -1;
		if (documentHandle != 0) {
			
			if (mPages != null){
				// Pages are destroyed before the document is closed, since their handles come from
				// it.
				mPages.destroy();
				mPages = null;				
			}
			ret = close(documentHandle);
			System.out.println("====ofd close result: " + ret);
			documentHandle = 0;
			mFileName = null;
		}
		return ret == 0;
	}
	
	public boolean isRendering(){
		return mIsRendering;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public float[] getPageBounds(int pageNum){
		// Converts the 0-based index to the 1-based number that native code expects, so index 0
		// asks for page 1.
		return getPageRect(documentHandle, pageNum + 1);
	}
	
	public synchronized Bitmap drawPageByRect(int pageNum, Rect rect, float dpi){
		Log.d(TAG, "====ofd drawPageByRect(): called dpi=" + dpi);
		Log.i(TAG, "====drawPageByRect() rect:" + rect);
		 
		// The native side receives the rectangle as four ints in left, top, right, bottom order.
		int rect1[] = {rect.left, rect.top, rect.right, rect.bottom};
		long pixmapHandle;
		Bitmap bitmap = null;

		mIsRendering = true;
		// Uses the page-handle overload, so the page is loaded on demand through the cached page
		// collection.
		pixmapHandle = showPageByRect(getPages().getPage(pageNum).getPageHandle(), rect1,dpi);
		System.out.println("====ofd pixmap handle: " + pixmapHandle);
		KgOfdPixmap kPixmap = new KgOfdPixmap(pixmapHandle);
		int mPixmapWidth = (int) kPixmap.getPixWidth();
		int mPixmapHeight = (int) kPixmap.getPixHeight();
		System.out.println("====ofd kPixmap.getWidth = " + mPixmapWidth
				+ " , kPixmap.getHeight = " + mPixmapHeight);
		ByteBuffer result = kPixmap.getPixByteData();
		// An empty buffer leaves bitmap null, and null is returned; the pixmap is still freed
		// below.
		if (result.capacity() != 0) {
			// ARGB_4444 uses 2 bytes per pixel, so copyPixelsFromBuffer needs at least width ×
			// height × 2 bytes or it throws.
			bitmap = Bitmap.createBitmap(mPixmapWidth, mPixmapHeight,
					Bitmap.Config.ARGB_4444);
			bitmap.copyPixelsFromBuffer(result);
		}
		kPixmap.freePixmap(documentHandle);
		mIsRendering = false;
		return bitmap;
	}

	public int saveDocument() {
		Log.d(TAG, "saveDocument(): called.");
		if (documentHandle != 0){
			// The native long result is narrowed to int; 0 means success.
			int ret = (int) saveFile(documentHandle);
			if (ret == 0){
				isModified = false;
			}
			return ret;
		}
		return -1;
	}

	public int saveAsDocument(String fileName) {
		Log.d(TAG, "saveAsDocument(): called.");
		if (documentHandle != 0){
			// Unlike saveDocument, this leaves isModified unchanged.
			return (int) saveAsFile(documentHandle, fileName);
		}
		return -1;
	}

	public long getDocumentHandle() {
		return documentHandle;
	}

	public int countPages() {
		Log.d(TAG, "countPages(): called.");
		if (documentHandle != 0){
			// Returns 0 when no document is open.
			return getPageCount(documentHandle);
		}
		return 0;
	}

	public synchronized Bitmap drawPage(int pageNum, int pageRotate, int dpi, int flags) {
		Log.d(TAG, "drawPage(): called.");
		// Checked before the +1 conversion; with 5 pages, pageNum 5 returns null.
		if (pageNum >= getPageCount(documentHandle))
			return null;
		long pixmapHandle = showPage(documentHandle, pageNum + 1, pageRotate,
				dpi, flags);

		KgOfdPixmap kPixmap = new KgOfdPixmap(pixmapHandle);
		int mPixmapWidth = (int) kPixmap.getWidth(pixmapHandle);
		int mPixmapHeight = (int) kPixmap.getHeight(pixmapHandle);

		ByteBuffer result = kPixmap.getSamples(pixmapHandle);
		// Unlike drawPageByRect, there is no empty-buffer check here before the copy.
		Bitmap bitmap = Bitmap.createBitmap(mPixmapWidth, mPixmapHeight,
				Bitmap.Config.ARGB_4444);
		bitmap.copyPixelsFromBuffer(result);
		kPixmap.freePixmap(documentHandle);
		return bitmap;
	}

	public long insertImage(long pageHandle, byte[] Data, int X, int Y, int Width, int Height, String Ext){
		// Alpha 1.0, scale 1.0 and fillet radius 0 are fixed; the whole byte array length is
		// passed as the data size.
		long ret = addPictureWatermark(documentHandle, Data, Data.length, X, Y, Width, Height, 1.0f, 1.0f, 0.0f, pageHandle, Ext);
		// Here a non-zero result is treated as success, while docSign treats 0 as success.
		if (ret != 0){
			setModified(true);
		}
		return ret;
	}
	
	public KgOfdOutline getRootOutline(){
		if (documentHandle != 0){
			long outlineHandle = getOutline(documentHandle);
			if (outlineHandle != 0){
				// The outline also receives the document handle along with its own handle.
				return new KgOfdOutline(outlineHandle, documentHandle);
			}
		}
		return null;
	}
	
	public KgOfdSignature signatureFromPoint(int pageIndex, int x, int y){
		long sigHandle = queryPageSignature(documentHandle, pageIndex + 1, x, y);
		if (sigHandle != 0){
			return new KgOfdSignature(sigHandle);
		}
		return null;
	}
	
	public long setDpi(float xDpi, float yDpi){
		return setShowParam(documentHandle, xDpi, yDpi);
	}
	
	public long docSign(byte[] SandE, int sLen, int eLen, int pageIndex){
		long ret = simpleSign(documentHandle, SandE, sLen, eLen, pageIndex + 1);
		System.out.println("ofd doc sign ret: " + ret);
		if (ret == 0) isModified = true;
		return ret;
	}

	public boolean isModified() {
		return isModified;
	}

	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	public KgOfdPages getPages() {
		if (mPages == null){
			// The page count is captured once; if this runs while no document is open, an empty
			// collection is cached until closeDocument.
			mPages = new KgOfdPages(documentHandle, countPages());
		}
		return mPages;
	}

	private native long openFile(String fileName, String pwd);
	public native long saveFile(long docHandle);
	public native long saveAsFile(long docHandle, String fileName);
	public native long[] getFontList(long docHandle);
	public native long setFontPath(String fonts);
	private native int getPageCount(long docHandle);
	public native long showPage(long docHandle, int pageNum, int pageRotate,
			int pageDpi, int flags);
	public native long showPageByRect(long docHandle, int pageNum, int rect[]);
	/**
	 * Overload used by drawPageByRect; it takes a page handle and a DPI instead of a document
	 * handle and a page number.
	 */
	public native long showPageByRect(long pageHandle, int rect[],float dpi);
	private native long close(long docHandle);
	public native long[] getAnnotList(long docHandle);
	
	public native long insertText(long docHandle, int pageIndex, int X, int Y, int Width,
			int Height, String Text, String TextLine, int TextDirection,
			int Rotate, int BackColor, String FontFamliy, String Ext);
	public native long insertPicture(long docHandle, int pageIndex, byte[] Data, int DataSize,
			int X, int Y, float Width, float Height, int Type, int Rotate, String Ext);
	
	public native long addPictureWatermark(long docHandle, byte[] Data, int DataSize, 
			int PosX, int PosY, int Width, int Height, float GhostAlpha, float ScaleValue,
			float FilletRadius, long WatermarkType, String ShowText);
	
	public native long deleteAllAnnot(long docHandle);
	public native long queryPageAnnotation(long docHandle, int pageIdx, int x, int y);
	public native long queryPageSignature(long docHandle, int pageIdx, int x, int y);
	public native float[] getPageRect(long docHandle, int pageIdx);
	public native long getOutline(long docHandle);
	public native long setShowParam(long docHandle, float xDpi, float yDpi);
	public native long simpleSign(long docHandle, byte[] SandE, int sLen, int eLen, int pageIdx);
}
