package com.almetix.iapppdf.ui.viewer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

	private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
	private static final String TAG = "IAppPDFView";

	private String currentName;
	private boolean modeActive;
	private boolean optionActive;
	private String extraName;
	private View contentView;
	private LocateSignatureView locateSignatureView;
	private ImageView imageView;
	private PopupWindow popupWindow;
	private OnClickLocateViewOkBtnListener locateViewOkBtnListener;
	private RectF targetRect;
	private boolean defaultEnabled = true;

	private int pendingPageIndex = -1;

	private AreaView areaView;


	public IAppPDFView(Context context) {
		super(context);
	}


	/**
	 * The extension check is case-sensitive; paths not ending in ".pdf" or ".ofd" return -1
	 * without opening anything.
	 */
	@Override
	public int openDocument(String path) {
		Log.d(TAG, "openDocument(): called");
		int res = -1;
		if (path.endsWith(".pdf")) {
			res = openPdf(path);
		} else if (path.endsWith(".ofd")) {
			res = openOfd(path);
		}
		return res;
	}

	@Override
	public int reOpenDocument(String path) {
		// Listeners are attached before reloading so that they are in place when the view redraws.
		Log.d(TAG, "reOpenDocument(): called");
		int res = -1;
		applyListeners();
		if (path.endsWith(".pdf")) {
			res = reloadPdf(path);
		} else if (path.endsWith(".ofd")) {
			res = reloadOfd(path);
		}
		return res;
	}

	/**
	 * The existing pdfDoc object is closed and reopened in place, and a new one is created only
	 * when none exists. The result stays -1 when the password is rejected, and the view reloads
	 * only on 0.
	 */
	@Override
	public int reOpenAuthenticateDocument(String path, String password) {
		Log.d(TAG, "reOpenAuthenticateDocument(): called");
		int res = -1;
		applyListeners();
		File f = new File(path);
		if (f.getName().endsWith(".pdf")) {
			super.setDocType(SPView.DocType.PDF);
			if (pdfDoc != null)
				pdfDoc.close();
			else
				pdfDoc = new SPDocument();

			int openRes = (int) pdfDoc.open(path);
			if (openRes == 2) {// 需要密码
				boolean ok = pdfDoc.authenticate(password);
				if (ok) {
					res = 0;
				}
			} else {
				res = openRes;
			}

			if (res == 0) {
				if (pdfView != null)
					pdfView.reLoadView(readMode, false);
			}
		} else if (f.getName().endsWith(".ofd")) {
			ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
		}

		return res;
	}

	/**
	 * A fresh SPDocument is handed to the view only after opening or authentication returns 0; on
	 * any other result the current document is left alone.
	 */
	@Override
	public int openAuthenticateDocument(String path, String password) {
		Log.d(TAG, "openAuthenticateDocument(): called");
		int res = -1;
		File f = new File(path);
		if (f.getName().endsWith(".pdf")) {
			super.setDocType(SPView.DocType.PDF);
			applyListeners();
			SPDocument doc = new SPDocument();
			int openRes = (int) doc.open(path);
			if (openRes == 2) {// 需要密码
				boolean ok = doc.authenticate(password);
				if (ok) {
					res = 0;
				}
			} else {
				res = openRes;
			}

			if (res == 0) {
				super.setDocument(doc);
				super.showDocument();
				pdfView.goToPage(0);
			}
		} else if (f.getName().endsWith(".ofd")) {
			ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
		}
		return res;
	}

	@Override
	public int openDocument(byte[] bytes) {
		Log.d(TAG, "openDocument(): called");
		int res = -1;
		super.setDocType(SPView.DocType.PDF);
		applyListeners();
		SPDocument document = new SPDocument();
		res = (int) document.open(bytes);
		if (res == 0) {
			super.setDocument(document);
			super.showDocument();
			pdfView.goToPage(0);
		}
		return res;
	}

	@Override
	public int openDocumentWithFont(String path, String[] fontPaths) {
		Log.d(TAG, "openDocument(): called");
		int res = -1;
		super.setDocType(SPView.DocType.PDF);
		applyListeners();
		File f = new File(path);
		if (f.getName().endsWith(".pdf")) {
			SPDocument document = new SPDocument();

			res = (int) document.openWithFont(path, fontPaths);
			if (res == 0) {
				super.setDocument(document);
				super.showDocument();
				pdfView.goToPage(0);
			}
		} else if (f.getName().endsWith(".ofd")) {
			ToastUtils.showToast(mContext, "暂不支持传字体文件打开ofd文档。");
		}
		return res;
	}


	/**
	 * Takes a ReadMode ordinal; any value other than SERIAL or SINGLE leaves the current mode
	 * unchanged.
	 */
	@Override
	public void setReadMode(int mode) {
		if (mode == SPView.ReadMode.SERIAL.ordinal()) {
			readMode = SPView.ReadMode.SERIAL;
		} else if (mode == SPView.ReadMode.SINGLE.ordinal()) {
			readMode = SPView.ReadMode.SINGLE;
		}
	}


	@Override
	public int getReadMode() {
		return readMode.ordinal();
	}


	@Override
	public SPDocument getDocument() {
		return this.pdfDoc;
	}


	public KgOfdDocument getOfdDocument() {
		return this.ofdDoc;
	}


	/**
	 * The save broadcast is sent only when saving returns 0. FLAG_INCLUDE_STOPPED_PACKAGES lets
	 * receivers in stopped apps get it as well.
	 */
	@Override
	public int saveDocument() {
		Log.d(TAG, "saveDocument(): called");
		int res = -1;
		if (mDocType == SPView.DocType.PDF) {
			res = (int) pdfDoc.save();
			if (res == 0) {
				Intent intent = new Intent(SAVE_PDF_ACTION);
				intent.putExtra("success", "TRUE");
				intent.putExtra("userName", mUserName);
				intent.putExtra("fileName", pdfDoc.getFileName());
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				mContext.sendBroadcast(intent);
			}
		} else if (mDocType == SPView.DocType.OFD) {
			res = ofdDoc.saveDocument();
			System.out.println("====saveDocument: " + res);
			if (res == 0) {
				Intent intent = new Intent(SAVE_PDF_ACTION);
				intent.putExtra("success", "TRUE");
				intent.putExtra("userName", mUserName);
				intent.putExtra("fileName", ofdDoc.getFileName());
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				mContext.sendBroadcast(intent);
			}
		}

		Log.d(TAG, "saveDocument(): return " + res);
		return res;
	}


	@Override
	public void refreshDocument() {
		Log.d(TAG, "refreshDocument(): called");
		// getPageCount is evaluated on every iteration, so each pass also logs.
		for (int i = 0; i < getPageCount(); i++) {
			pdfView.refresh(i);
		}
	}


	public void reloadView() {
		Log.d(TAG, "reloadView(): called");
		if (pdfView != null)
			pdfView.reLoadView(readMode, false);
	}


	@Override
	public boolean isDocumentModified() {
		Log.d(TAG, "isDocumentModified(): called");
		boolean isModified = false;
		if (mDocType == SPView.DocType.PDF) {
			isModified = pdfDoc.isModified();
		} else if (mDocType == SPView.DocType.OFD) {
			isModified = ofdDoc.isModified();
		}
		return isModified;
	}


	@Override
	public int saveAsDocument(String path) {
		Log.d(TAG, "saveAsDocument(): called");
		int res = -1;
		if (mDocType == SPView.DocType.PDF) {
			res = (int) pdfDoc.saveAs(path);
		} else if (mDocType == SPView.DocType.OFD) {
			res = ofdDoc.saveAsDocument(path);
		}
		return res;
	}


	@Override
	public void closeDocument() {
		Log.d(TAG, "closeDocument(): called");
		if (mDocType == SPView.DocType.PDF) {
			if (pdfDoc != null)
				pdfDoc.close();
		} else if (mDocType == SPView.DocType.OFD) {
			if (ofdDoc != null)
				ofdDoc.closeDocument();
		}
	}


	/**
	 * PrintManager exists only from API 19, so on older devices this returns without doing
	 * anything.
	 */
	@Override
	public void printDocument() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter = new KGPdfPrintDocumentAdapter(mContext, this, getPageCount());
		printManager.print("iAppPDF Document", printAdapter, new PrintAttributes.Builder().build());
	}


	@Override
	public boolean encryptionDocument(String password) {
		if (mDocType == SPView.DocType.PDF) {
			return pdfDoc.encryptionDocument(password);
		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档加密功能。");
		}
		return false;
	}


	@Override
	public void decryptionDocument() {
		if (mDocType == SPView.DocType.PDF) {
			pdfDoc.decryptionDocument();
		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档解密功能。");
		}
	}


	@Override
	public float getDocumentZoom() {
		return pdfView.getZoom();
	}


	@Override
	public void setDocumentZoom(float zoom) {
		pdfView.setZoom(zoom);
	}

	// 所有的书签
	private ArrayList<OutlineLink> outlineLinks;


	// 递归得到所有标签
	private void collectBookmarkLinks(SPBookmark bookmark, int level) {
		// Depth-first pre-order: a child is one level deeper and a sibling keeps the same level.
		// Recursion also follows siblings, so stack depth grows with the length of each sibling
		// chain.
		if (bookmark == null)
			return;
		outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, level));
		SPBookmark bookmarkChild = bookmark.getChild();
		if (bookmarkChild != null)
			collectBookmarkLinks(bookmarkChild, level + 1);
		SPBookmark bookmarkSibling = bookmark.getNext();
		collectBookmarkLinks(bookmarkSibling, level);
	}

	private void collectOfdOutlineLinks(KgOfdOutline outline, int level) {
		if (outline == null) {
			return;
		}

		OutlineLink outlineLink = new OutlineLink(outline.getOutlineTitle(), outline, level);
		outlineLinks.add(outlineLink);
		KgOfdOutline childOutline = outline.getChild();
		if (childOutline != null) {
			collectOfdOutlineLinks(childOutline, level + 1);
		}
		KgOfdOutline siblingOutline = outline.getNext();
		collectOfdOutlineLinks(siblingOutline, level);
	}

	/**
	 * The list is rebuilt on every call. It returns null when there is no root outline or when the
	 * document type is neither PDF nor OFD.
	 */
	@Override
	public ArrayList<OutlineLink> getOutlineList() {
		if (mDocType == SPView.DocType.PDF) {
			// 得到根书签
			SPBookmark bookmark = pdfDoc.getBookmarks();
			if (bookmark != null) { // 不是空的
				outlineLinks = new ArrayList<OutlineLink>();
				// 书签迭代，搜索所有的书签
				collectBookmarkLinks(bookmark, 0);
				// 返回大纲链表
				return outlineLinks;
			}
		} else if (mDocType == SPView.DocType.OFD) {
			KgOfdOutline rootOutline = ofdDoc.getRootOutline();
			if (rootOutline != null) {
				outlineLinks = new ArrayList<OutlineLink>();
				collectOfdOutlineLinks(rootOutline, 0);
				return outlineLinks;
			}
		}

		return null;
	}


	@Override
	public void gotoOutlineItem(OutlineLink outlineLink) {
		if (mDocType == SPView.DocType.PDF) {
			SPDestination dest = outlineLink.getBookmark().getDest();
			pdfView.gotoDestination(dest);
		} else if (mDocType == SPView.DocType.OFD) {
			int pageIndex = outlineLink.getOutline().getPageIndex();
			pdfView.goToPage(pageIndex);
		}
	}


	@Override
	public ArrayList<RectF> searchText(String searchText, int searchPage) {
		ArrayList<RectF> list = null;
		if (mDocType == SPView.DocType.PDF) {
			list = pdfView.searchText(searchText, searchPage);
		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档搜索文本功能。");
		}

		return list;
	}


	@Override
	public int searchTextNext(boolean highlight) {
		return pdfView.searchTextNext(highlight);
	}


	@Override
	public int searchTextPrevious(boolean highlight) {
		return pdfView.searchTextPrevious(highlight);
	}


	/**
	 * Clears every highlighted match and the current match, then invalidates so the highlights
	 * disappear.
	 */
	@Override
	public void stopSearchText() {
		pdfView.mSearchTextRect.clear();
		pdfView.mCurrRect = null;
		pdfView.invalidate();
	}


	// 返回打开文档的页数
	@Override
	public int getPageCount() {
		Log.d(TAG, "getPageCount(): called");
		// Returns 0 when the document type is neither PDF nor OFD.
		int pageCount = 0;
		if (mDocType == SPView.DocType.PDF) {
			pageCount = (int) pdfDoc.getPages().getCount();
		} else if (mDocType == SPView.DocType.OFD) {
			pageCount = ofdDoc.countPages();
		}
		return pageCount;
	}


	@Override
	public int getCurrentPageNo() {
		Log.d(TAG, "getCurrentPageNo(): called");
		return pdfView.getCurrentPage();
	}


	@Override
	public void jumpToPage(int page) {
		Log.d(TAG, "jumpToPage(): called");
		pdfView.goToPage(page);
	}


	/**
	 * Unlike setDocumentZoom, this also commits the zoom.
	 */
	@Override
	public void setPageZoom(float zoom) {
		Log.d(TAG, "setPageZoom(): called");
		pdfView.setZoom(zoom);
		pdfView.commitZoom();
	}


	@Override
	public void setMaxPageZoom(float maxZoom) {
		if (pdfView != null)
			pdfView.setMaxZoom(maxZoom);
	}

	@Override
	public float getPageZoom() {
		Log.d(TAG, "getPageZoom(): called");
		return pdfView.getZoom();
	}


	@Override
	public void refreshPage(int page) {
		Log.d(TAG, "refreshPage(): called");
		pdfView.refresh(page);
	}


	/**
	 * The blank page copies page 0's media box size and rotation. Every page is refreshed because
	 * indices after the insertion point shift, and the view is then reloaded.
	 */
	@Override
	public void addBlankPage(int page) {
		Log.d(TAG, "addBlankPage(): called");
		if (mDocType == SPView.DocType.PDF) {
			SPRect refRect = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
			float width = refRect.width();
			float height = refRect.height();
			int rotate = (int) pdfDoc.getPageRotate(0);
			pdfDoc.insertBlankPage(width, height, rotate, page);

			for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
				pdfDoc.refreshPage(i, true);
			}

			pdfView.reLoadView(pdfView.getReadMode(), true);

		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
		}
	}


	/**
	 * Every bitmap is rendered into a rectangle sized from page 0's view bounds, so all entries
	 * share that size whatever each page's own size is.
	 */
	public ArrayList<Bitmap> pagesToBitmaps() {
		synchronized (this) {
			Log.d(TAG, "pagesToBitmaps(): called");
			ArrayList<Bitmap> list = new ArrayList<Bitmap>();
			RectF rectF = pdfView.getPageView1fBounds(0);
			Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
			for (int i = 0; i < getPageCount(); i++) {
				if (mDocType == SPView.DocType.PDF) {
					float zoom = 1.0F;
					float dpi = 72.0F;
					// The scale is the view aspect ratio times 72 for PDF and 25.4 for OFD; a
					// ratio of 1.5 gives 108 for PDF and 38.1 for OFD.
					zoom *= pdfView.getPageViewAspectRatio(i);
					zoom *= dpi;
					list.add(pdfDoc.renderPageToBitmap(i, zoom, rect));
				} else if (mDocType == SPView.DocType.OFD) {
					float zoom = 1.0F;
					float dpi = 25.4F;
					zoom *= pdfView.getPageViewAspectRatio(i);
					zoom *= dpi;
					list.add(ofdDoc.drawPageByRect(i, rect, zoom));
				}
			}

			return list;
		}
	}


	/**
	 * Unlike pagesToBitmaps, this sizes the rectangle from the requested page's own bounds. It
	 * returns null when the document type is neither PDF nor OFD.
	 */
	public synchronized Bitmap pageToBitmap(int index) {
		Log.d(TAG, "pageToBitmap(): called");
		RectF rectF = pdfView.getPageView1fBounds(index);
		Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
		Bitmap rtnBmp = null;
		if (mDocType == SPView.DocType.PDF) {
			float zoom = 1.0F;
			float dpi = 72.0F;
			zoom *= pdfView.getPageViewAspectRatio(index);
			zoom *= dpi;
			rtnBmp = pdfDoc.renderPageToBitmap(index, zoom, rect);
		} else if (mDocType == SPView.DocType.OFD) {
			float zoom = 1.0F;
			float dpi = 25.4F;
			zoom *= pdfView.getPageViewAspectRatio(index);
			zoom *= dpi;
			rtnBmp = ofdDoc.drawPageByRect(index, rect, zoom);
		}

		return rtnBmp;
	}


	@Override
	public void insertHandWriteAnnotation(int pageNo, float x, float y, float width, float height, String path, String title, String subject,
			int htColor, String button, String onlyIdentifier, String date) {
		Log.d(TAG, "insertHandWriteAnnotation(): called");
		// A page number of -1 means there is nothing to insert.
		if (pageNo == -1)
			return;
		// The rectangle is given as {left, top, right, bottom}; x=10, y=20, width=100, height=50
		// gives {10, 20, 110, 70}.
		float[] rect = new float[] { x, y, x + width, y + height };
		SPAnnotation.Image_Type imageType = detectImageType(path);
		insertImageAnnot(path, imageType, rect, pageNo, title, subject, false, button, onlyIdentifier, date);
	}

	// 根据文件头判断图片类型，默认为JPEG
	private SPAnnotation.Image_Type detectImageType(String path) {
		String fileHexType = readFileHeaderHex(path);
		SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
		// These are the JPEG and PNG file signatures; both letter cases are checked because the
		// hex helper's case is not fixed here.
		if (fileHexType.startsWith("FFD8FF") || fileHexType.startsWith("ffd8ff")) {
			imageType = SPAnnotation.Image_Type.JPEG;
		} else if (fileHexType.startsWith("89504E47") || fileHexType.startsWith("89504e47")) {
			imageType = SPAnnotation.Image_Type.PNG;
		}
		return imageType;
	}

	/**
	 * Reads at most the first 20 bytes as hex. A read failure only prints the stack trace, so
	 * detection then falls back to JPEG.
	 */
	private String readFileHeaderHex(String localPath) {
		byte[] b = new byte[20];
		FileInputStream fis = null;
		String hex = "";
		try {
			fis = new FileInputStream(localPath);
			fis.read(b, 0, b.length);
			hex = toHexString(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return hex;
	}


	@Override
	public void insertTextAnnotation(int pageNo, float x, float y, String content, String title, String createTime, String annotID) {
		Log.d(TAG, "insertTextAnnotation(): called");
		if (mDocType == SPView.DocType.PDF) {
			if (pageNo == -1)
				return;
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
			// The annotation is rotated to match the page, reduced modulo 360.
			annot.setRotation((pdfDoc.getPageRotate(pageNo)) % 360);
			// The note icon has a fixed 20 by 18 size from (x, y); x=100, y=200 gives {100, 200,
			// 120, 218}.
			float[] rect = new float[] { x, y, x + 20, y + 18 };
			annot.setContents(content);
			annot.setRect(rect);
			annot.setBorderWidth(0);
			annot.setTitle(title);
			annot.setCreationDate(createTime);
			annot.setAnnotID(annotID);
			annot.updateAppearance();
			// The page handle is freed only after the appearance is updated, and the page is
			// refreshed afterwards so the new note is drawn.
			page.free();
			pdfDoc.refreshPage(pageNo, false);
		}
	}
}
