/*
 * Android reader view that opens PDF or OFD files by their suffix and shows them through the
 * inherited viewer held in pdfView. It adds saving, outlines, search, annotations, handwriting,
 * signature placement and seal insertion on top of that viewer. Almost every operation branches on
 * mDocType: PDF work goes to pdfDoc and OFD work goes to ofdDoc, and many OFD branches only show a
 * toast. Placement flows turn screen rectangles into page user coordinates with
 * pdfView.coordinateViewToUser before building an annotation. Heavy saves run in AsyncTasks that
 * show a progress dialog, refresh the touched page and then call mOnHandwritingSavedListener;
 * pendingPageIndex carries the page from the background step to that refresh. Overlays
 * (handwriteLayout, the locate view and its preview, areaView, the pen layout) are added to and
 * removed from rootLayout, and a document must be open before any page-level call, because most
 * methods use pdfDoc, ofdDoc or pdfView without a null check.
 */
package com.almetix.iapppdf.ui.viewer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.iapppdf.util.imagecut.ImagePiece;
import com.almetix.iapppdf.util.imagecut.ImageSplitter;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdPage;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.elnovex.eink.api.PennableLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读器
 *
 * Reader view that adds overlays for placing a signature bitmap and for choosing a handwriting
 * area. It reports placements in page user coordinates.
 *
 * A reader view that adds seal and signature insertion, text search and screen-coordinate mapping.
 * Signing and search work on PDF only, and OFD shows a toast.
 *
 * PDF documents support every insert below. OFD documents support only image insertion, and the
 * other operations show a notice instead.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

	/**
	 * 广播识别码(用于保存文件)。
	 */
	private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
	/**
	 * Log tag shared by the instance methods and by the static signing helpers further down.
	 */
	private static final String TAG = "IAppPDFView";

	private String currentName;
	private boolean modeActive;
	private boolean optionActive;
	private String extraName;
	private View contentView;
	/**
	 * Placement overlay currently in rootLayout. showLocateSignature removes any previous one
	 * before creating a new one, and the save and cancel paths remove it again.
	 */
	private LocateSignatureView locateSignatureView;
	/**
	 * Preview of the signature bitmap. Its margins and size are kept equal to the overlay's frame
	 * through the ILocatePosition callback, so the bitmap follows the frame as it moves.
	 */
	private ImageView imageView;
	private PopupWindow popupWindow;
	private OnClickLocateViewOkBtnListener locateViewOkBtnListener;
	private RectF targetRect;
	private boolean defaultEnabled = true;

	/**
	 * 正在保存手写矢量批注的页码，未保存时为-1。
	 * -1 means no page is waiting for a refresh after an image save.
	 * -1 is the value restored whenever the handwrite info layer is closed.
	 */
	private int pendingPageIndex = -1;

	/**
	 * Area-selection overlay created by openAreaHandwrite. closeAreaHandwrite reads its frame
	 * rectangle as the save target, then removes it and sets this field back to null.
	 */
	private AreaView areaView;


	/**
	 * Only the context is passed up. Every document, listener and overlay field is filled later by
	 * the open and set methods.
	 */
	public IAppPDFView(Context context) {
		super(context);
	}


	/**
	 * Dispatches on the path suffix alone. endsWith is case sensitive, so a name ending in ".PDF"
	 * or one with any other suffix opens nothing and returns -1.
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

	/**
	 * applyListeners runs before reloadPdf or reloadOfd sets the new type, so the registration
	 * flags are chosen from whatever mDocType the previously opened document left.
	 */
	@Override
	public int reOpenDocument(String path) {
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
	 * Reuses the pdfDoc object in place: it is closed and opened again, or created when none
	 * exists, so the inherited view keeps pointing at the same document instance.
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

			// An open result of 2 means the file needs a password. Only then is authenticate
			// tried, and a successful check is reported as 0. Every other open result, including 0
			// itself, is returned unchanged.
			int openRes = (int) pdfDoc.open(path);
			if (openRes == 2) {// 需要密码
				boolean ok = pdfDoc.authenticate(password);
				if (ok) {
					res = 0;
				}
			} else {
				res = openRes;
			}

			// The view is rebuilt only after a usable open. With any other result no reload
			// happens and the caller gets the error code.
			if (res == 0) {
				if (pdfView != null)
					pdfView.reLoadView(readMode, false);
			}
		} else if (f.getName().endsWith(".ofd")) {
			// Encrypted OFD files are not opened; the toast is the only effect and -1 is returned.
			ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
		}

		return res;
	}

	/**
	 * Opens into a new SPDocument and hands it to the base class only once it is usable. A failed
	 * open or a wrong password closes the new object and leaves the current document on screen.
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

			// A usable document is shown and the view jumps to the first page; any other code
			// closes the unused object before it is returned.
			if (res == 0) {
				super.setDocument(doc);
				super.showDocument();
				pdfView.goToPage(0);
			} else {
				doc.close();
			}
		} else if (f.getName().endsWith(".ofd")) {
			ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
		}
		return res;
	}

	/**
	 * Byte input is always treated as PDF. On result 0 the in-memory document is shown from page
	 * 0; any other result closes it and is returned unchanged.
	 */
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
		} else {
			document.close();
		}
		return res;
	}

	/**
	 * The PDF type and registration are set before the suffix is checked. For an .ofd path only a
	 * toast is shown and -1 is returned; an unknown suffix also returns -1.
	 */
	@Override
	public int openDocumentWithFont(String path, String[] fontPaths) {
		Log.d(TAG, "openDocument(): called");
		int res = -1;
		super.setDocType(SPView.DocType.PDF);
		applyListeners();
		File f = new File(path);
		if (f.getName().endsWith(".pdf")) {
			SPDocument document = new SPDocument();

			// fontPaths is handed to the document along with the path; result 0 shows the document
			// from page 0, anything else closes it.
			res = (int) document.openWithFont(path, fontPaths);
			if (res == 0) {
				super.setDocument(document);
				super.showDocument();
				pdfView.goToPage(0);
			} else {
				document.close();
			}
		} else if (f.getName().endsWith(".ofd")) {
			ToastUtils.showToast(mContext, "暂不支持传字体文件打开ofd文档。");
		}
		return res;
	}


	/**
	 * Takes an ordinal of SPView.ReadMode. Values other than SERIAL and SINGLE leave readMode as
	 * it was. The change shows only on the next reLoadView that passes readMode.
	 */
	@Override
	public void setReadMode(int mode) {
		if (mode == SPView.ReadMode.SERIAL.ordinal()) {
			readMode = SPView.ReadMode.SERIAL;
		} else if (mode == SPView.ReadMode.SINGLE.ordinal()) {
			readMode = SPView.ReadMode.SINGLE;
		}
	}


	/**
	 * Returns the ordinal that setReadMode accepts, so the two round-trip.
	 */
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
	 * Saves in place. Only on result 0 is SAVE_PDF_ACTION broadcast with success, user name and
	 * file name; FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach packages that have not
	 * been started. With no type set, -1 is returned and nothing is sent.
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
			// OFD saves report the same broadcast extras, taking the file name from the OFD
			// document.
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


	/**
	 * Refreshes every page view in order. getPageCount is evaluated again on each pass of the loop
	 * and logs every time.
	 */
	@Override
	public void refreshDocument() {
		Log.d(TAG, "refreshDocument(): called");
		for (int i = 0; i < getPageCount(); i++) {
			pdfView.refresh(i);
		}
	}


	/**
	 * Rebuilds the view in the current read mode with the second flag false, unlike addBlankPage
	 * which passes true.
	 */
	public void reloadView() {
		Log.d(TAG, "reloadView(): called");
		if (pdfView != null)
			pdfView.reLoadView(readMode, false);
	}


	/**
	 * With no document type set this reports false.
	 */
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


	/**
	 * Writes a copy to the new path. Unlike saveDocument, no broadcast is sent; -1 means no type
	 * was set.
	 */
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


	/**
	 * Closes only the document matching the current type; the view and its overlays are left in
	 * place.
	 */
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
	 * The print framework needs KitKat or later, so older systems return without doing anything.
	 */
	@Override
	public void printDocument() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
		// The adapter receives this view and the page count to produce the printed pages; default
		// print attributes are used.
		PrintDocumentAdapter printAdapter = new KGPdfPrintDocumentAdapter(mContext, this, getPageCount());
		printManager.print("iAppPDF Document", printAdapter, new PrintAttributes.Builder().build());
	}


	/**
	 * Only PDF can be encrypted. OFD shows a toast and, like an unset type, returns false.
	 */
	@Override
	public boolean encryptionDocument(String password) {
		if (mDocType == SPView.DocType.PDF) {
			return pdfDoc.encryptionDocument(password);
		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档加密功能。");
		}
		return false;
	}


	/**
	 * Mirrors encryptionDocument: PDF is decrypted, OFD only shows a toast.
	 */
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

	/**
	 * 书签对象列表。
	 */
	// 所有的书签
	private ArrayList<OutlineLink> outlineLinks;


	// 递归得到所有标签
	private void collectBookmarkLinks(SPBookmark bookmark, int level) {
		// Pre-order walk. Each node is added before its children, children get level + 1 and
		// siblings keep the same level, so the flat list reads like an indented outline: root A
		// with child B and sibling C gives A(0), B(1), C(0). The walk recurses for siblings as
		// well as children, so a long sibling chain deepens the call stack.
		if (bookmark == null)
			return;
		outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, level));
		SPBookmark bookmarkChild = bookmark.getChild();
		if (bookmarkChild != null)
			collectBookmarkLinks(bookmarkChild, level + 1);
		SPBookmark bookmarkSibling = bookmark.getNext();
		collectBookmarkLinks(bookmarkSibling, level);
	}

	/**
	 * Same pre-order walk as collectBookmarkLinks, over OFD outline nodes, so both document types
	 * produce the same list shape.
	 */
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
	 * outlineLinks is rebuilt from scratch on each call. A document without a root outline, or an
	 * unset type, gives null, not an empty list.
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


	/**
	 * PDF items jump through their bookmark destination and OFD items jump to a stored page index,
	 * so the link must come from getOutlineList for the same document type.
	 */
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


	/**
	 * PDF search is delegated to the view, which keeps the result rectangles that searchTextNext,
	 * searchTextPrevious and stopSearchText work on. OFD returns null after a toast.
	 */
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


	/**
	 * Steps through the results kept by the last searchText; the return value comes from the view
	 * unchanged.
	 */
	@Override
	public int searchTextNext(boolean highlight) {
		return pdfView.searchTextNext(highlight);
	}


	@Override
	public int searchTextPrevious(boolean highlight) {
		return pdfView.searchTextPrevious(highlight);
	}


	/**
	 * Clears the view's result rectangles and current hit directly, then invalidates so the
	 * highlights disappear on the next draw.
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
		// Returns 0 when no type is set; the PDF count comes as a long and is narrowed to int.
		Log.d(TAG, "getPageCount(): called");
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


	/**
	 * Pages are 0-based here, the same indexing that getCurrentPageNo returns.
	 */
	@Override
	public void jumpToPage(int page) {
		Log.d(TAG, "jumpToPage(): called");
		pdfView.goToPage(page);
	}


	/**
	 * Unlike setDocumentZoom, this also commits the zoom so the view applies it.
	 */
	@Override
	public void setPageZoom(float zoom) {
		Log.d(TAG, "setPageZoom(): called");
		pdfView.setZoom(zoom);
		pdfView.commitZoom();
	}


	@Override
	public void setMaxPageZoom(float maxZoom) {
		// Safe before a document is shown: with no view yet the call is dropped.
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
	 * The new page takes the media-box size and rotation of page 0, whatever the neighbouring
	 * pages look like, and is inserted at index page.
	 */
	@Override
	public void addBlankPage(int page) {
		Log.d(TAG, "addBlankPage(): called");
		if (mDocType == SPView.DocType.PDF) {
			SPRect refRect = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
			float width = refRect.width();
			float height = refRect.height();
			int rotate = pdfDoc.getPageRotate(0);
			pdfDoc.insertBlankPage(width, height, rotate, page);

			// Every page is refreshed because pages after the insertion point move to new indexes,
			// and the view is then rebuilt in its current read mode.
			for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
				pdfDoc.refreshPage(i, true);
			}

			pdfView.reLoadView(pdfView.getReadMode(), true);

		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
		}
	}


	/**
	 * Renders all pages, in order, while holding this object's monitor, which pageToBitmap also
	 * uses because it is synchronized.
	 */
	public ArrayList<Bitmap> pagesToBitmaps() {
		synchronized (this) {
			Log.d(TAG, "pagesToBitmaps(): called");
			ArrayList<Bitmap> list = new ArrayList<Bitmap>();
			// The bounds of page 0 fix the output rectangle for every page, so each bitmap in the
			// list has the same pixel size.
			RectF rectF = pdfView.getPageView1fBounds(0);
			Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
			for (int i = 0; i < getPageCount(); i++) {
				if (mDocType == SPView.DocType.PDF) {
					float zoom = 1.0F;
					float dpi = 72.0F;
					// The scale is the page scale times 72 for PDF and 25.4 for OFD; a
					// page scale of 1.5 gives 108 for PDF and 38.1 for OFD.
					zoom *= pdfView.getPageScale(i);
					zoom *= dpi;
					// One bitmap is added per page, so the list index equals the 0-based page
					// index.
					list.add(pdfDoc.renderPageToBitmap(i, zoom, rect));
				} else if (mDocType == SPView.DocType.OFD) {
					float zoom = 1.0F;
					float dpi = 25.4F;
					zoom *= pdfView.getPageScale(i);
					zoom *= dpi;
					list.add(ofdDoc.drawPageByRect(i, rect, zoom));
				}
			}

			return list;
		}
	}


	/**
	 * Same rendering as pagesToBitmaps, but for one page sized to that page's own bounds. Returns
	 * null when no document type is set.
	 */
	public synchronized Bitmap pageToBitmap(int index) {
		Log.d(TAG, "pageToBitmap(): called");
		RectF rectF = pdfView.getPageView1fBounds(index);
		Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
		Bitmap rtnBmp = null;
		if (mDocType == SPView.DocType.PDF) {
			float zoom = 1.0F;
			float dpi = 72.0F;
			zoom *= pdfView.getPageScale(index);
			zoom *= dpi;
			rtnBmp = pdfDoc.renderPageToBitmap(index, zoom, rect);
		} else if (mDocType == SPView.DocType.OFD) {
			float zoom = 1.0F;
			float dpi = 25.4F;
			zoom *= pdfView.getPageScale(index);
			zoom *= dpi;
			rtnBmp = ofdDoc.drawPageByRect(index, rect, zoom);
		}

		return rtnBmp;
	}


	/**
	 * Builds the rect from x,y plus width and height, so x,y is the lower-left corner in user
	 * space. pageNo -1 is ignored, since the lookup that produced it found no page.
	 */
	@Override
	public void insertHandWriteAnnotation(int pageNo, float x, float y, float width, float height, String path, String title, String subject,
			int htColor, String button, String onlyIdentifier, String date) {
		Log.d(TAG, "insertHandWriteAnnotation(): called");
		if (pageNo == -1)
			return;
		float[] rect = new float[] { x, y, x + width, y + height };
		SPAnnotation.Image_Type imageType = detectImageType(path);
		// Arguments go to insertImageAnnot by position; its parameters after the page are title,
		// creation time, refresh flag, annotation id, unique name and annotation info, and refresh
		// is false here.
		insertImageAnnot(path, imageType, rect, pageNo, title, subject, false, button, onlyIdentifier, date);
	}

	// 根据文件头判断图片类型，默认为JPEG
	private SPAnnotation.Image_Type detectImageType(String path) {
		// Only the file header counts: hex starting FFD8FF is treated as JPEG and 89504E47 as PNG.
		// Anything else, including an unreadable file that gives an empty string, falls back to
		// JPEG.
		String fileHexType = readFileHeaderHex(path);
		SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
		if (fileHexType.startsWith("FFD8FF") || fileHexType.startsWith("ffd8ff")) {
			imageType = SPAnnotation.Image_Type.JPEG;
		} else if (fileHexType.startsWith("89504E47") || fileHexType.startsWith("89504e47")) {
			imageType = SPAnnotation.Image_Type.PNG;
		}
		return imageType;
	}

	/**
	 * Reads up to 20 bytes and returns them as lowercase hex. A missing or unreadable file yields
	 * an empty string. A file shorter than 20 bytes still yields 40 digits, because the unread
	 * tail of the buffer stays zero.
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


	/**
	 * Places a fixed 20 by 18 unit note with its lower-left corner at x,y in user space, rotated
	 * by the page rotation modulo 360. OFD documents are ignored without a toast.
	 */
	@Override
	public void insertTextAnnotation(int pageNo, float x, float y, String content, String title, String createTime, String annotID) {
		Log.d(TAG, "insertTextAnnotation(): called");
		if (mDocType == SPView.DocType.PDF) {
			if (pageNo == -1)
				return;
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
			annot.setRotation((pdfDoc.getPageRotate(pageNo)) % 360);
			float[] rect = new float[] { x, y, x + 20, y + 18 };
			annot.setContents(content);
			annot.setRect(rect);
			annot.setBorderWidth(0);
			annot.setTitle(title);
			annot.setCreationDate(createTime);
			annot.setAnnotID(annotID);
			annot.updateAppearance();
			// The page handle is freed and the document's page cache is refreshed, but the
			// on-screen view is not, so the caller refreshes the page itself.
			page.free();
			pdfDoc.refreshPage(pageNo, false);
		}
	}

    /**
     * 与vectorSign之一为真且为钢笔时，手写以矢量批注保存。
     */
    private boolean isCustomSignMode;
    /**
     * 与isCustomSignMode之一为真且为钢笔时，手写以矢量批注保存。
     */
    private boolean vectorSign;
    /**
     * 手写视图布局。
     */
    //手写层
    private View handwriteLayout;
    /**
     * Visible part of the current page in this view's coordinates. Each openLocateSignature
     * overload computes it, and it is passed to LocateSignatureView together with the initial
     * frame.
     */
    private RectF locateRect;
    /**
     * Flag handed to the pen-layout vector save paths; setSaveRelativeVector sets it, and it
     * starts true.
     */
    private boolean refreshAfterSave = true;

    /**
     * Central image insert used by most handwriting and signature paths. For PDF it adds a stamp
     * on the loaded page, rotated with the page, and fills in title, date, info, id and unique
     * name. For OFD it inserts the raw image bytes. Nothing is added when no type is set.
     */
    private void insertImageAnnot(String imagePath, SPAnnotation.Image_Type imageType, float[] coords, int page,
                                  String title, String createTime, boolean refresh, String annotId,
                                  String uniqueName, String annotInfo) {
        Log.d(TAG, "insertImgAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            SPPage ppage = pdfDoc.getPages().getPage(page);
            ppage.load();
            // The stamp takes the page's rotation so that its rect and the image line up with the
            // rotated page.
            SPAnnotation annot = ppage.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            annot.setRotation(ppage.getRotation());
            annot.setRect(coords);
            if (title != null) {
                annot.setTitle(title);
            }
            if (createTime != null) {
                System.out.println("====image annot create time:" + createTime);
                annot.setCreationDate(createTime);
            }

            // When no info is supplied, a Stamp record is generated from the title and image path,
            // so every image stamp carries annotation info.
            if (annotInfo != null && !annotInfo.equals("")) {
                annot.setAnnotInfo(annotInfo);
            } else {
                annotInfo = annotInfo2Json("Stamp", title, imagePath, null);
                annot.setAnnotInfo(annotInfo);
            }
            annot.setAnnotID(annotId);

            // An empty unique name falls back to the shared static mUniqueName set through
            // setUniqueName.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            // Multiply blending leaves the page unchanged under white image pixels, so only the
            // ink darkens the content.
            annot.setBlendMode("Multiply");
            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imageType, imagePath);
            annot.updateAppearance();
            // The page is freed before the document page is refreshed; the view itself is
            // refreshed only when refresh is true, at the end of this method.
            ppage.free();
            pdfDoc.refreshPage(page, false);
        }else if(mDocType == SPView.DocType.OFD){
            // OFD placement uses integer values: x and y from coords[0] and coords[1], and width
            // and height from the corner differences, all truncated. Coords 10.7,20.2,110.9,70.4
            // give x 10, y 20, width 100, height 50.
            KgOfdPage ofdPage = ofdDoc.getPages().getPage(page);
            ofdPage.load();
            byte[] sign = readFileBytes(new File(imagePath));
            int width = (int) (coords[2] - coords[0]);
            int height = (int) (coords[3] - coords[1]);
            Log.i(TAG, "====insertImg data:" + sign.length);
            long annot_handle = ofdDoc.insertImage(ofdPage.getPageHandle(),sign,(int)coords[0],(int)coords[1],width,height,title);
            Log.i(TAG, "====insertImg ret:" + annot_handle);
            // The returned handle is wrapped in a KgOfdAnnotation so that the creation time can be
            // set on it.
            KgOfdAnnotation kgOfdAnnotation = new KgOfdAnnotation(annot_handle,ofdPage);
            Log.i(TAG, "====insertImg createTime:" + createTime);
            kgOfdAnnotation.setCreationDate(createTime);
        }
        // Applies to both branches; with an unset type only this refresh can run.
        if (refresh) {
            pdfView.refresh(page);
        }
    }

    /**
     * Covers every field with the given name, not just the first, stretching the same image over
     * each field's rectangle. The image is always declared JPEG and the view is not refreshed.
     */
    public void insertSignatureInField(String imagePath, String fieldName, int annotType, float width) {
        Log.d(TAG, "insertSignatureInField(): called");
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            for (int i = 0; i < fields.size(); i++) {
                SPField field = fields.get(i);
                // Each field supplies its own page index, so fields of the same name on different
                // pages each get an image.
                int fieldPage = field.getPageIndex();
                SPRect pdfRect = field.getRect();
                float[] coords = new float[]{pdfRect.llx, pdfRect.lly,
                        pdfRect.urx, pdfRect.ury};
                insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, coords, fieldPage, mUserName, null, false,
                        null, null, null);
            }
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    public void insertSignatureInText(String imagePath, String searchText, float width) {
        Log.d(TAG, "insertSignatureInText(): called");
        if (mDocType == SPView.DocType.PDF) {
            // Only the first search hit is used; text that is not in the document inserts nothing.
            ArrayList<RectF> hits = pdfView.searchText(searchText, 0);
            if (hits == null)
                return;
            RectF recta = new RectF(hits.get(0));
            // The hit is in document coordinates; the lookups below add the scroll themselves.
            recta.offset(-pdfView.getScrollX(), -pdfView.getScrollY());
            // The page is found from the hit's top-left after the scroll offset has been removed.
            int page = pdfView.pageIndexFromPoint(new PointF(recta.left, recta.top));
            // Lower-left and upper-right of the hit. They become the low and high corners in user
            // space, where y grows upward.
            PointF pointa = new PointF(recta.left, recta.bottom);
            PointF pointc = new PointF(recta.right, recta.top);
            pdfView.coordinateViewToUser(page, pointa);
            pdfView.coordinateViewToUser(page, pointc);
            SPRect rect = new SPRect(pointa.x, pointa.y, pointc.x, pointc.y);
            // The centre of the hit in user space is the anchor that the image is centred on.
            float insertImgPointX = (rect.width()) / 2;
            float insertImgPointY = (rect.height()) / 2;
            float[] point = new float[]{rect.llx + insertImgPointX, rect.lly
                    + insertImgPointY}; // 计算插入原点

            // inJustDecodeBounds reads only the image dimensions without decoding pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            // The image is placed at 0.75 of its pixel size in page units, centred on the hit: a
            // 200 by 100 image centred on 300,500 gets the rect 225,462.5 to 375,537.5.
            int imgWidth = opts.outWidth;
            int imgHeight = opts.outHeight;

            // 图片缩小率
            float[] coords = new float[]{(float) (point[0] - (imgWidth * 0.75) / 2), // 左坐标
                    (float) (point[1] - (imgHeight * 0.75) / 2), // 底边坐标
                    (float) (point[0] + (imgWidth * 0.75) / 2), // 右坐标
                    (float) (point[1] + (imgHeight * 0.75) / 2) // 顶部坐标
            };
            insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, coords, page, mUserName, null, false,
                    null, null, null);
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档文本定位插入图片功能。");
        }
    }

    /**
     * Returns before any work when nothing was drawn. Only the first field with that name is used.
     */
    public void doSaveSignByFieldName(final PDFHandWriteView view, String fieldName) {
        if (view.isEmpty()) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            if (fields.size() == 0) {
                return;
            }
            SPField field = fields.get(0);
            final SPRect sprect = field.getRect();
            final int page = field.getPageIndex();
            // Pen type 0, with custom or vector mode on, stores strokes as vector data; every
            // other case rasterises the ink into a JPEG.
            if ((isCustomSignMode || vectorSign) && view.getPenType() == 0) {
                insertHandwriteAsVector(view, sprect, page);
            } else {
                insertHandwriteAsImage(view, sprect, page);
            }
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    /**
     * Exports the ink's bounding area to a JPEG and stretches it over the field rectangle. File
     * and annotation work run on a worker thread; the dialog, page refresh and listener run on the
     * UI thread afterwards.
     */
    private void insertHandwriteAsImage(final PDFHandWriteView view, final SPRect sprect, final int page) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg0) {
                RectF rectF = view.getAdjustiveCoordinatesRect(1);
                Bitmap signBitmap = view.exportToBitmapArea(rectF);
                long time = System.currentTimeMillis();
                String dirPath = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
                // kk is the 1 to 24 hour field. Names have one-second resolution, so two saves
                // within the same second write to the same path.
                String filename = DateFormat.format("yyyyMMddkkmmss", time).toString();
                // The annotation is added only when the file was written. saveBitmap2File also
                // recycles signBitmap, so it is not used after this call.
                if (saveBitmap2File(dirPath + filename, signBitmap, Bitmap.CompressFormat.JPEG, true)) {
                    float[] coords = {sprect.llx, sprect.lly, sprect.urx,
                            sprect.ury};
                    insertImageAnnot(dirPath + filename, imageType, coords, page, mUserName,
                            DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString(), false,
                            null, null, null);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the background insert, so the dialog can be
                // dismissed and the view redrawn.
                progressDialog.dismiss();
                pdfView.refresh(page);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    /**
     * Converts the strokes into vector data sized to the field rectangle, on a worker thread, then
     * refreshes the page and notifies the listener on the UI thread.
     */
    private void insertHandwriteAsVector(final PDFHandWriteView view, final SPRect sprect,
                                         final int page) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg0) {
                float cropWidth = sprect.width();
                float cropHeight = sprect.height();
                RectF exportRF = null;
                exportRF = view.getAdjustiveCoordinatesRect(1);
                SPRect pageRect = pdfDoc.getPageBounds(page, SPBoxEnum.CROP);
                DisplayMetrics metric = new DisplayMetrics();
                metric = getResources().getDisplayMetrics();
                float pageScale = metric.density;  //像素密度
                // Each ratio compares the ink extent, turned into page units, with the field: ink
                // 300 px wide, page 600 units, view 1200 px gives 150 units, and a 100-unit-wide
                // field gives 1.5.
                float scale1 = exportRF.width() * pageRect.width() / pdfView.getWidth()
                        / cropWidth;
                float scale2 = exportRF.height() * pageRect.height() / pdfView.getHeight()
                        / cropHeight;
                long rotate = pdfDoc.getPageRotate(page) % 360;
                // The larger of the two ratios is passed so one factor serves both directions; the
                // rotation is taken modulo 360.
                String vectorInfo = view.getVectorInfo(pdfView.getWidth(), pageScale,
                        pdfView.getZoom(), pageRect.width(), exportRF.left,
                        exportRF.bottom, 0, 0, Math.max(scale1, scale2), (int) rotate);
                SPPage ppage = pdfDoc.getPages().getPage(page);
                if (ppage != null) {
                    SPAnnotation annot = ppage
                            .addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    annot.setBlendMode("Multiply");
                    annot.setTitle(getUserName());
                    annot.setRect(new float[]{sprect.llx, sprect.lly, sprect.urx,
                            sprect.ury});
                    // Vector data is placed in the field rectangle itself, not in the ink bounds.
                    annot.setVertorData(sprect.llx, sprect.lly, sprect.urx,
                            sprect.ury, vectorInfo);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    ppage.free();
                    pdfDoc.refreshPage(page, false);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                pdfView.refresh(page);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    /**
     * The two trailing arguments are fixed values; the field lookup then inserts the photo into
     * every field with that name.
     */
    public void insertPhotoIntoPDF(String imagePath, String fieldName) {
        Log.d(TAG, "insertPhotoIntoPDF(): called");
        if (mDocType == SPView.DocType.PDF) {
            insertSignatureInField(imagePath, fieldName, -1, 1);
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    /**
     * Adds a sound annotation whose lower-left corner is topX,topY in user space; path is stored
     * only in the annotation info.
     */
    public void insertSoundAnnotation(String path, int page, float topX, float topY, String title,
                                      byte[] soundData, int sampleRate, int channels, int bitsPerSample, String createTime) {
        Log.d(TAG, "insertSoundAnnotation(): called");
        if (mDocType == SPView.DocType.PDF) {
            SPPage ppage = pdfDoc.getPages().getPage(page);
            SPAnnotation annot = ppage.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
            annot.setAnnotInfo(annotInfo2Json("Sound", title, path, null));

            // The icon is 20 by 18 on a 595-unit-wide reference page, rescaled to this page's
            // width and rounded. A 1190-wide page gives scale 0.5, so the icon becomes 40 by 36.
            float annotMediaWidth = 595.0F;
            float scale = annotMediaWidth / ppage.getWidth();
            annot.setRect(new float[]{topX, topY, topX + Math.round(20f / scale), topY
                    + Math.round(18f / scale)});
            annot.setRotation(ppage.getRotation() % 360);
            // The raw sound data is stored together with its sample rate, channel count and sample
            // size.
            annot.setAnnotSound(soundData, sampleRate, channels, bitsPerSample);
            annot.setTitle(title);
            annot.setBorderWidth(0);
            annot.setAnnotID(null);
            annot.setCreationDate(createTime);
            annot.updateAppearance();
            ppage.free();
            pdfDoc.refreshPage(page, false);
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入语音批注。");
        }
    }

    /**
     * The rect runs from topX,topY to topX+w,topY+h in user space. A missing page is skipped
     * silently.
     */
    public void insertVectorAnnotation(int page, float topX, float topY, float w, float h,
                                       String vectorData, String title, String creationDate, int penType, String annotId, String uniqueName, String annotInfo) {
        Log.d(TAG, "insertVectorAnnotation(): called");
        if (mDocType == SPView.DocType.PDF) {
            SPPage ppage = pdfDoc.getPages().getPage(page);
            if (ppage != null) {
                SPAnnotation annot = ppage.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                annot.setBlendMode("Multiply");
                annot.setTitle(title);
                annot.setCreationDate(creationDate);
                annot.setUniqueName(uniqueName);
                if (annotInfo != null && !annotInfo.equals("")) {
                    annot.setAnnotInfo(annotInfo);
                }
                float[] rect = new float[4];
                // left
                rect[0] = topX;
                // bottom
                rect[1] = topY;
                // right
                rect[2] = topX + w;
                // top
                rect[3] = topY + h;
                annot.setRect(rect);
                // Data starting with 'q' is treated as stroke content and goes through
                // setVertorData with the rect. Anything else is set as stamp appearance data. An
                // empty string makes charAt(0) throw, so callers pass non-empty data.
                if (vectorData.charAt(0) == 'q') {
                    System.out.println("====line start with q");
                    annot.setVertorData(topX, topY, topX + w, topY + h, vectorData);
                } else {
                    annot.setStampAP(vectorData);
                }
                annot.setAnnotID(annotId);
                annot.updateAppearance();// 画上去
                ppage.free();
                pdfDoc.refreshPage(page, false);
            }
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
        }
    }

    /**
     * Calls the base onBackPressed first, then replaces any previous handwriting layout with hand
     * and restores its pen settings before showing it. A null handwrite returns after the back
     * step without adding anything.
     */
    public void openHandWriteAnnotation(View hand, PDFHandWriteView handwrite) {
        Log.d(TAG, "openHandWriteAnnotation(): called");
        super.onBackPressed();
        if (handwrite == null) {
            return;
        }
        if (handwriteLayout != null) {
            rootLayout.removeView(handwriteLayout);
            handwriteLayout = null;
        }
        handwriteLayout = hand;
        restorePenSettings(handwrite);
        rootLayout.addView(hand);

    }

    /**
     * While the handwriting view reports erase state, its touch events are also sent to pdfView's
     * eraser. Returning false leaves the view's own touch handling in place.
     */
    public void setKgHandwriteViewEraserAnnot(PDFHandWriteView kgHandwriteView) {
        if (kgHandwriteView != null) {
            kgHandwriteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (((PDFHandWriteView) v).getEraseState()) {
                        pdfView.eraserEvent(event);
                    }
                    return false;
                }
            });
        }
    }

    private void restorePenSettings(PDFHandWriteView handwrite) {
        // 还原上一次的画笔
        handwrite.setCopyRight(null, "");
        float penWeight = handwrite.getPenWidth();
        int color = handwrite.getPenColor();
        int type = handwrite.getPenType();
        handwrite.setPenColor(color);
        handwrite.setPenSize(penWeight);
        handwrite.setPenType(type);
    }

    /**
     * Only sets isAnnotation and shows the positioning hint; nothing is inserted here.
     */
    public void openTextAnnotation() {
        Log.d(TAG, "openTextAnnotation(): called");
        isAnnotation = true;
        ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
    }

    /**
     * Only sets isSound and shows the positioning hint; the recording and insert happen elsewhere.
     */
    public void openSoundAnnotation() {
        Log.d(TAG, "openSoundAnnotation(): called");
        isSound = true;
        ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
    }

    public LocateSignatureView openLocateSignature(Bitmap bitmap, float scale, int signatureType) {
        // Works on the current page only: its view bounds are intersected with the visible view
        // rectangle to get the area the box is placed in.
        int curPageNum = getCurrentPageNo();
        RectF pageViewBounds = pdfView.getPageViewBounds(curPageNum);
        Log.i(TAG, "====locate bounds:(" + pageViewBounds.left
                + ", " + pageViewBounds.top + ", " + pageViewBounds.right
                + ", " + pageViewBounds.bottom + ")");
        RectF viewRect = pdfView.getViewRect();
        RectF visibleRect = new RectF(pdfView.getViewRect());
        Log.i(TAG, "====locate visibleRect:(" + visibleRect.left
                + ", " + visibleRect .top + ", " + visibleRect.right
                + ", " + visibleRect.bottom + ")");
        // intersect changes visibleRect in place. If the page is not visible at all it returns
        // false and visibleRect keeps the full view rectangle.
        visibleRect.intersect(pageViewBounds);
        Log.i(TAG, "====locate visibleRect after:(" + visibleRect.left
                + ", " + visibleRect .top + ", " + visibleRect.right
                + ", " + visibleRect.bottom + ")");

        // 计算locateRect的left,top,right,bottom
        int topPadding = 0;
        // Three placements are used. If the visible area starts at the view origin, it begins at
        // 0. If the page's own top-left is visible, the page's top-left is shifted by the scroll
        // offset. Otherwise the area is taken as flush with this view's bottom edge.
        if (visibleRect.left == viewRect.left && visibleRect.top == viewRect.top) {
            topPadding = 0;
            locateRect = new RectF(0,
                    topPadding,
                    visibleRect.width(),
                    topPadding + visibleRect.height());
        } else if (visibleRect.left == pageViewBounds.left && visibleRect.top == pageViewBounds.top) {
            // The page's top-left is offset by the current scroll to place it within this view.
            int scrollY = pdfView.getScrollY();
            topPadding = (int)pageViewBounds.top - scrollY;
            locateRect = new RectF(pageViewBounds.left - viewRect.left,
                    topPadding,
                    pageViewBounds.left - viewRect.left + visibleRect.width(),
                    topPadding + visibleRect.height());
        } else {
            topPadding = (this.getHeight() - (int)visibleRect.height());
            locateRect = new RectF(0,
                    topPadding,
                    visibleRect.width(),
                    topPadding + visibleRect.height());
        }

        // Sizes are truncated to whole pixels before the square and the centring are worked out.
        int w = (int) visibleRect.width();
        int h = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + w + ", " + h + ")");
        // 签名区域位于可见区域上方三分之二内
        int signAreaHeight = h * 2 / 3;
        // The signature box is a square whose side is the visible width divided by scale. It is
        // centred horizontally and centred vertically within the top two thirds. For example,
        // w=600, h=900 and scale=3 give signAreaHeight=600 and a side of 200, so the box is
        // 200,200 to 400,400 shifted down by topPadding and right by locateRect.left. With scale 0
        // the float division gives Infinity, but that case is replaced below.
        float side = w / scale;
        float signleft = (w - side) / 2 + locateRect.left;
        float signTop = (signAreaHeight - side) / 2;
        signTop = signTop + topPadding;
        float signRight = signleft + side;
        float signBottom = signTop + side;
        //截屏状态，输入图片
        if (scale == 0 || scale == 1) {
            // With scale 0 or 1 the bitmap's own pixel size replaces the square, centred the same
            // way: w 600, signAreaHeight 600, a 300 by 100 bitmap and topPadding 0 give 150,250 to
            // 450,350.
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            //左右居中
            signleft = (w - bitmapWidth) / 2 + locateRect.left;
            //上下居中
            signTop = (signAreaHeight - bitmapHeight) / 2 + topPadding;
            signRight = signleft + bitmapWidth;
            signBottom = signTop + bitmapHeight;
            Log.i(TAG, "====locate rect:(" + signleft
                    + ", " + signTop + ", " + signRight
                    + ", " + signTop + ")");
            Log.i(TAG, "====signatureBitmap width & height:("
                    + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        // This overload never shows the save and cancel popup.
        return showLocateSignature(bitmap, new RectF(signleft, signTop, signRight, signBottom),signatureType, false);
    }

    /**
     * Button popup shared by every placement. It is built on the first showBtnPopup and only
     * repositioned afterwards, and its buttons read the locateSignatureView field when clicked, so
     * they act on whichever overlay is current.
     */
    private PopupWindow mPopupWindow;
    /**
     * 文本域定位提示框确认按钮的监听器
     */
    private OnClickLocateViewOkBtnListener locateOkListener;
    /**
     * Same placement as the two-argument overload, with clickVisible deciding whether the save and
     * cancel popup is shown.
     */
    public LocateSignatureView openLocateSignature(final Bitmap signatureBitmap,
                                            final float scale, int signatureType, boolean clickVisible) {
        //定位区域
        int currentPageNo = getCurrentPageNo();
        final RectF bounds = pdfView.getPageViewBounds(currentPageNo);
        Log.i(TAG, "====locate bounds:" + bounds);

        // viewRect covers the whole document, including parts outside the screen, which is why it
        // is intersected with the page bounds.
        RectF viewRect = pdfView.getViewRect();    //整个文档的矩形，包含不可见部分
        RectF visibleRect = new RectF(pdfView.getViewRect());
        Log.i(TAG, "====locate visibleRect:" + visibleRect);
        visibleRect.intersect(bounds);
        Log.i(TAG, "====locate visibleRect after:" + visibleRect);

        int top = 0;
        // There are three cases. The visible part may start at the view rect's top-left corner, so
        // locateRect starts at 0,0. The page's own top-left corner may be visible, so the area
        // starts at that corner shifted by the current scroll. Otherwise the visible part is
        // taken to end at the bottom of this view.
        if(visibleRect.left == viewRect.left && visibleRect.top == viewRect.top){   //可见部分在整个文档的最上方
            top = 0;
            locateRect = new RectF(0, 0,
                    visibleRect.width(),
                    visibleRect.height());
        }else if(visibleRect.left == bounds.left && visibleRect.top == bounds.top){
            int scrollY = pdfView.getScrollY();
            top = (int) bounds.top - scrollY;
            locateRect = new RectF(bounds.left - viewRect.left, top,
                    bounds.left - viewRect.left + visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");

        // The box is square, with side locateW / scale, centred horizontally. For example, locateW
        // 900 and scale 3 give a side of 300 and l = 300 + locateRect.left.
        float imageWidth = locateW / scale;
        float l = (locateW - imageWidth) / 2 + locateRect.left;
        // The box is centred vertically within the top two thirds of the visible height.
        int byH = locateH * 2 / 3;
        float t = (byH - imageWidth) / 2 + top;
        float r = l + imageWidth;
        float b = t + imageWidth;

        // 比例为0或1时按签名图片原始大小居中
        if(scale == 0 || scale == 1){
            // Integer division: (locateW - sw) / 2 truncates before locateRect.left is added.
            int sw = signatureBitmap.getWidth();
            int sh = signatureBitmap.getHeight();
            l = (locateW - sw) / 2 + locateRect.left;
            t = (byH - sh) / 2 + top;
            r = l + sw;
            b = t + sh;
            Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");
            Log.i(TAG, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", "+ signatureBitmap.getHeight() + ")");
        }

        // The chosen rectangle becomes both the overlay's starting frame and the preview's layout.
        return showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signatureType, clickVisible);
    }

    /**
     * Same visible-area cases as the other overloads, but the box takes the caller's width and
     * height directly: there is no square and no scale special case, and the popup is off.
     */
    public LocateSignatureView openLocateSignature(final Bitmap signatureBitmap,
                                            final float signWidth,
                                            final float signHeight,
                                            int signType) {
        int currentPageNo = getCurrentPageNo();
        RectF bounds = pdfView.getPageViewBounds(currentPageNo);
        Log.i(TAG, "====locate bounds:(" + bounds.left + ", "+ bounds.top + ", " + bounds.right + ", "+ bounds.bottom + ")");

        RectF viewRect = pdfView.getViewRect();    //整个文档的矩形，包含不可见部分
        RectF visibleRect = new RectF(pdfView.getViewRect());
        Log.i(TAG, "====locate visibleRect:(" + visibleRect.left + ", "+ visibleRect.top + ", " + visibleRect.right + ", "+ visibleRect.bottom + ")");
        visibleRect.intersect(bounds);
        Log.i(TAG, "====locate visibleRect after:(" + visibleRect.left + ", "+ visibleRect.top + ", " + visibleRect.right + ", "+ visibleRect.bottom + ")");

        int top = 0;
        if(visibleRect.left == viewRect.left && visibleRect.top == viewRect.top){   //可见部分在整个文档的最上方
            top = 0;
            locateRect = new RectF(0, 0,
                    visibleRect.width(),
                    visibleRect.height());
        }else if(visibleRect.left == bounds.left && visibleRect.top == bounds.top){
            int scrollY = pdfView.getScrollY();
            top = (int) bounds.top - scrollY;
            locateRect = new RectF(bounds.left - viewRect.left, top,
                    bounds.left - viewRect.left + visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");
        System.out.println("====outside w&h:(" + signWidth + ", "+ signHeight + ")");

        // Centred horizontally in the visible width and inside the top two thirds vertically:
        // locateW 600, locateH 900, size 200 by 100 and top 0 give 200,250 to 400,350.
        float l = (locateW - signWidth) / 2 + locateRect.left;
        int byH = locateH * 2 / 3;
        float t = (byH - signHeight) / 2 + top;
        float r = l + signWidth;
        float b = t + signHeight;
        Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");

        return showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signType, false);
    }
    /**
     * Caller-sized placement as in the previous overload, with clickVisible deciding whether the
     * popup is shown.
     */
    public LocateSignatureView openLocateSignature(final Bitmap signatureBitmap, float signWidth, float signHeight, int signType, boolean clickVisible){
        int currentPageNo = getCurrentPageNo();
        RectF bounds = pdfView.getPageViewBounds(currentPageNo);
        Log.i(TAG, "====locate bounds:(" + bounds.left + ", "+ bounds.top + ", " + bounds.right + ", "+ bounds.bottom + ")");

        RectF viewRect = pdfView.getViewRect();    //整个文档的矩形，包含不可见部分
        RectF visibleRect = new RectF(pdfView.getViewRect());
        Log.i(TAG, "====locate visibleRect:(" + visibleRect.left + ", "+ visibleRect.top + ", " + visibleRect.right + ", "+ visibleRect.bottom + ")");
        visibleRect.intersect(bounds);
        Log.i(TAG, "====locate visibleRect after:(" + visibleRect.left + ", "+ visibleRect.top + ", " + visibleRect.right + ", "+ visibleRect.bottom + ")");

        int top = 0;
        if(visibleRect.left == viewRect.left && visibleRect.top == viewRect.top){   //可见部分在整个文档的最上方
            top = 0;
            locateRect = new RectF(0, 0,
                    visibleRect.width(),
                    visibleRect.height());
        }else if(visibleRect.left == bounds.left && visibleRect.top == bounds.top){
            int scrollY = pdfView.getScrollY();
            top = (int) bounds.top - scrollY;
            locateRect = new RectF(bounds.left - viewRect.left, top,
                    bounds.left - viewRect.left + visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");
        System.out.println("====outside w&h:(" + signWidth + ", "+ signHeight + ")");

        // The same centring as above; only the final popup flag differs.
        float l = (locateW - signWidth) / 2 + locateRect.left;
        int byH = locateH * 2 / 3;
        float t = (byH - signHeight) / 2 + top;
        float r = l + signWidth;
        float b = t + signHeight;
        Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");

        return showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signType, clickVisible);
    }

    /**
     * Replaces any earlier overlay and preview, then adds the preview at defaultRect and the
     * full-size overlay after it, so the overlay is drawn on top and receives touches first.
     */
    private LocateSignatureView showLocateSignature(final Bitmap signatureBitmap,
                                                    RectF defaultRect,
                                                    final int signatureType, final boolean clickVisible) {
        if (locateSignatureView != null) {
            rootLayout.removeView(locateSignatureView);
        }
        if (imageView != null) {
            rootLayout.removeView(imageView);
        }
        locateSignatureView = new LocateSignatureView(mContext, this,
                this.getWidth(), this.getHeight(), defaultRect, this, clickVisible, locateRect);
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(signatureBitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int) defaultRect.width(),
                (int) defaultRect.height());
        lp.leftMargin = (int) defaultRect.left;
        lp.topMargin = (int) defaultRect.top;
        rootLayout.addView(imageView, lp);
        rootLayout.addView(locateSignatureView);
        // With buttons on, the popup is shown at the frame and its measured width is passed to the
        // overlay through setMinScaleWidth.
        if(clickVisible){
            showBtnPopup(imageView, defaultRect, Gravity.NO_GRAVITY, signatureType);
            if(mPopupWindow != null){
                View popView = mPopupWindow.getContentView();
                popView.measure(0, 0);
                int popWidth = popView.getMeasuredWidth();
                System.out.println("====popWidth:" + popWidth);
                locateSignatureView.setMinScaleWidth(popWidth);
            }
        }
        // Code 2 only moves and resizes the preview. Code 1 does the same and, with buttons on,
        // shows the popup again at the new frame.
        locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {
            @Override
            public void setLocatePosition(RectF rect, int code) {
                if (code == 2) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    lp.leftMargin = (int) rect.left;
                    lp.topMargin = (int) rect.top;
                    lp.height = (int) rect.height();
                    lp.width = (int) rect.width();
                    imageView.setLayoutParams(lp);
                } else if (code == 1) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    lp.leftMargin = (int) rect.left;
                    lp.topMargin = (int) rect.top;
                    lp.height = (int) rect.height();
                    lp.width = (int) rect.width();
                    imageView.setLayoutParams(lp);
                    if(clickVisible)
                        showBtnPopup(imageView, rect,
                                Gravity.NO_GRAVITY, signatureType);
                }
            }
        });
        // Cancel and save both remove the overlay and preview and dismiss the popup, then report
        // the frame; they differ only in the isOk flag.
        locateSignatureView
                .setOnClickViewBtnListener(new LocateSignatureView.ClickViewBtnListener() {
                    @Override
                    public void onClickViewBtn(RectF rect, int btnType) {
                        if (btnType == LocateSignatureView.BTN_CANCEL) {
                            rootLayout.removeView(locateSignatureView);
                            rootLayout.removeView(imageView);
                            dismissPopWindow();
                            notifyLocateResult(false, rect);
                        } else if (btnType == LocateSignatureView.BTN_SAVE) {
                            rootLayout.removeView(locateSignatureView);
                            rootLayout.removeView(imageView);
                            dismissPopWindow();
                            notifyLocateResult(true, rect);
                        }
                    }
                });
        return locateSignatureView;
    }

    /**
     * 显示取消和保存按钮
     */
    public void showBtnPopup(final View anchor, RectF rect, int gravity,
                             int btnType) {
        // After the first call the popup exists and is only positioned again. Its position is the
        // menu offset inside this view plus this view's location on screen.
        if (mPopupWindow != null) {
            View menuView = mPopupWindow.getContentView();
            int[] menuPosition = computeMenuPosition(rect, menuView);
            int[] viewLocations = new int[2];
            this.getLocationOnScreen(viewLocations);
            // showAtLocation uses the anchor only for its window. The position is given in
            // absolute screen coordinates. A null anchor falls back to imageView.
            if(anchor == null)
                mPopupWindow.showAtLocation(imageView,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
            else
                mPopupWindow.showAtLocation(anchor,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
        } else {
            // The first call builds a vertical container with save above cancel, on a rounded
            // translucent background with 8 dp padding.
            int minPadding = SPLayoutUtil.dip2px(mContext, 8);
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setCornerRadius(2);
            bgShape.setColor(Color.parseColor("#A0000000"));

            // 取消按钮
            TextView cancelBtn = new TextView(mContext);
            cancelBtn.setText("取消");
            cancelBtn.setTextColor(Color.WHITE);
            cancelBtn.setTextSize(16);
            cancelBtn.setPadding(minPadding, minPadding, minPadding, minPadding);
            cancelBtn.setBackgroundDrawable(bgShape);
            LinearLayout.LayoutParams lpTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpTV.topMargin = SPLayoutUtil.dip2px(mContext, 2);
            cancelBtn.setLayoutParams(lpTV);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel reads the overlay's current frame at click time, removes the overlay
                    // and preview, and reports a cancel at that frame.
                    mPopupWindow.dismiss();
                    RectF rectF = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(false, rectF);
                }
            });

            TextView okBtn = new TextView(mContext);
            okBtn.setText("保存");
            okBtn.setTextColor(Color.WHITE);
            okBtn.setTextSize(16);
            okBtn.setPadding(minPadding, minPadding, minPadding, minPadding);
            okBtn.setBackgroundDrawable(bgShape);
            // Save does the same teardown and reports success, giving the listener the final
            // frame.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mPopupWindow != null)
                        mPopupWindow.dismiss();
                    RectF rectF = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(true, rectF);
                }
            });

            LinearLayout btnContainer = new LinearLayout(mContext);
            btnContainer.setOrientation(LinearLayout.VERTICAL);
            btnContainer.setBackgroundColor(Color.TRANSPARENT);
            btnContainer.setPadding(0, SPLayoutUtil.dip2px(mContext, 2), 0, 0);
            btnContainer.addView(okBtn);
            btnContainer.addView(cancelBtn);

            mPopupWindow = new PopupWindow(btnContainer, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 载入背景
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(false);
            View menuView = mPopupWindow.getContentView();
            // The position is worked out only after the popup is built, because
            // computeMenuPosition measures the content view.
            int[] menuPosition = computeMenuPosition(rect, menuView);
            int[] viewLocations = new int[2];
            this.getLocationOnScreen(viewLocations);
            if(anchor == null)
                mPopupWindow.showAtLocation(imageView,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
            else
                mPopupWindow.showAtLocation(anchor,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
        }
    }

    /**
     * Reports the frame to locateOkListener in page terms. The page is found under the frame's
     * bottom-left, or under its top-left when the bottom-left falls between pages.
     */
    private void notifyLocateResult(boolean isOk, RectF rect) {
        int pageNo = pageIndexFromPoint(rect.left, rect.bottom);
        if (pageNo == -1) {
            pageNo = pageIndexFromPoint(rect.left, rect.top);
        }
        SPPage page = pdfDoc.getPages().getPage(pageNo);
        SPRect spRect = page.getBounds(SPBoxEnum.CROP);
        page.free();
        // View pixels become page units through crop width over this view's width, then division
        // by zoom: a 300 px frame on a 600-unit page in a 1200 px view at zoom 1.5 gives 300 × 0.5
        // / 1.5 = 100 units.
        float rectScale = spRect.width() / this.getWidth();

        float signWidth = rect.width() * rectScale / pdfView.getZoom();
        float signHeight = rect.height() * rectScale / pdfView.getZoom();
        // The reported origin is the frame's bottom-left converted into user space.
        PointF pf = new PointF(rect.left, rect.bottom);
        coordinateViewToUser(pageNo, pf);
        // Without a listener the work above has no effect and nothing is reported.
        if (locateOkListener == null) {
            return;
        }
        if (isOk)
            locateOkListener.clickOkBtn(pageNo, pf.x, pf.y, signWidth, signHeight);
        else
            locateOkListener.clickCancelBtn(pageNo, pf.x, pf.y, signWidth, signHeight);
    }

    public void dismissPopWindow() {
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
    }

    /**
     * Places the menu below the frame when it fits inside this view, otherwise above it with a 13
     * dp gap; x is always the frame's left. View height 1000, frame top 800, height 150 and a
     * 100-high menu leave 50, which is less than 100, so the menu goes above.
     */
    private int[] computeMenuPosition(RectF rect, View menuView) {
        int offset = 0;
        int[] menuLocation = new int[2];
        int signHeight = (int) (rect.bottom - rect.top);
        int measuredHeight = 0;
        int residueHeight = this.getHeight();

        // measure(0, 0) asks for the content's natural size with unspecified limits, so the height
        // is known before the popup is shown.
        menuView.measure(0, 0);
        measuredHeight = menuView.getMeasuredHeight();
        // 下方空间不足时菜单显示在签名框上方
        boolean upBarShow = residueHeight - rect.top - signHeight < measuredHeight;
        if (upBarShow) {
            offset = SPLayoutUtil.dip2px(mContext, 13);
            menuLocation[0] = (int) rect.left;
            menuLocation[1] = (int) rect.top - measuredHeight - offset;
        } else {
            menuLocation[0] = (int) rect.left;
            menuLocation[1] = (int) rect.top + signHeight;
        }
        return menuLocation;
    }

    /**
     * Calls the base onBackPressed, then replaces any area overlay with a new one the size of this
     * view.
     */
    public void openAreaHandwrite(Context context) {
        super.onBackPressed();
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
        areaView = new AreaView(context, this, this.getWidth(), this.getHeight());
        rootLayout.addView(areaView);
        areaView.getAreaFrameRect();
    }

    /**
     * Removes the area overlay without saving anything.
     */
    public void closeAreaHandwrite() {
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
    }

    public void closeAreaHandwrite(final PDFHandWriteView handwriteView, final boolean isOk) {
        // Without an area overlay there is nothing to save and no frame to read.
        if(areaView == null) return;
        // Vector annotations are written only in custom sign mode or when vectorSign is true, with
        // pen type 0, on a PDF document. OFD documents get a toast and nothing is saved. Every
        // other case saves a bitmap.
        if(isCustomSignMode || vectorSign){
            if(handwriteView.getPenType() == 0){
                if(mDocType == SPView.DocType.PDF)
                    saveHandwriteAnnotation(handwriteView, isOk, areaView.getFloatFrameRect());
                else if(mDocType == SPView.DocType.OFD){
                    ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
                }
            }else
                saveHandwriteImageAnnot(handwriteView, isOk, areaView.getFloatFrameRect());
        }else{
            saveHandwriteImageAnnot(handwriteView, isOk, areaView.getFloatFrameRect());
        }
        // The overlay is removed at once; the save task already holds the frame rectangle passed
        // to it.
        rootLayout.removeView(areaView);
        areaView = null;
    }

    /**
     * Raw AsyncTask whose callbacks forward to the typed helpers below. It writes vector strokes
     * fitted into the chosen area on a worker thread, then refreshes and notifies on the UI
     * thread.
     */
    private void saveHandwriteAnnotation(final PDFHandWriteView handwriteView, final boolean isOk, final RectF frectRect){
        new AsyncTask(){
            private ProgressDialog progressDialog;
            private int pageIndex;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }
            @Override
            protected Object doInBackground(Object... params) {
               return doSaveImage((Void[])params);
            }

            @Override
            protected void onPostExecute(Object o) {
                finishSaveImage((Void)o);
            }

            protected  Void doSaveImage(Void... params){
                // The page is found under the area's top-left, and pageIndex is kept so the
                // UI-thread step refreshes the same page.
                pageIndex = pdfView.pageIndexFromPoint(frectRect.left, frectRect.top);
                RectF annotFrame = handwriteView
                        .getAdjustiveCoordinatesRect(1);
                int viewWidth = pdfView.getWidth();
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex,
                        SPBoxEnum.CROP);
                // Page units per view pixel: a 600-unit page in a 1200 px view gives 0.5, so a 400
                // by 200 px area becomes 200 by 100 units.
                float density = pageRect.width() / viewWidth;
                float annotWidth = frectRect.width() * density;
                float annotHeight = frectRect.height() * density;
                float dmDensity = getResources().getDisplayMetrics().density;
                float markWidth = annotFrame.right - annotFrame.left;
                float markHeight = annotFrame.bottom - annotFrame.top;
                // The shrink ratio that getVectorInfo divides by: the ink in page units over the
                // frame. The larger of the two makes the strokes fill the frame and stay in it.
                float scale = Math.max(markWidth * density / annotWidth,
                        markHeight * density / annotHeight);
                // With ink of 300 by 100 px, that gives 150 by 50 units; against a 200 by 100 area
                // the ratios are 0.75 and 0.5, so the scale is 0.75. No extra offset is applied.
                float offsetX = 0;
                float offsetY = 0;
                long rotation = pdfDoc.getPageRotate(pageIndex) % 360;
                String strVector = handwriteView.getVectorInfo(viewWidth,
                        dmDensity, pdfView.getZoom(), pageRect.width(),
                        annotFrame.left, annotFrame.bottom, offsetX,
                        offsetY, scale, (int) rotation);
                // The area's corners are converted to user space; the swaps that follow keep lb at
                // the smaller x and y whatever the page rotation does to the axes.
                PointF lbPointF = new PointF(frectRect.left, frectRect.bottom);
                PointF rtPointF = new PointF(frectRect.right, frectRect.top);
                pdfView.coordinateViewToUser(pageIndex, lbPointF);
                pdfView.coordinateViewToUser(pageIndex, rtPointF);
                if (lbPointF.x > rtPointF.x) {
                    float temp = lbPointF.x;
                    lbPointF.x = rtPointF.x;
                    rtPointF.x = temp;
                }
                if (lbPointF.y > rtPointF.y) {
                    float temp = lbPointF.y;
                    lbPointF.y = rtPointF.y;
                    rtPointF.y = temp;
                }
                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                if (page != null) {
                    SPAnnotation annot = page
                            .addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    annot.setBlendMode("Multiply");
                    annot.setTitle(getUserName());
                    annot.setUniqueName(mUniqueName);
                    annot.setRect(new float[] { lbPointF.x, lbPointF.y,
                            rtPointF.x, rtPointF.y });
                    annot.setVertorData(lbPointF.x, lbPointF.y,
                            rtPointF.x, rtPointF.y, strVector);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }

                return null;
            }

            // Runs on the UI thread: it clears the drawn ink, refreshes the page and notifies the
            // listener with null.
            protected void finishSaveImage(Void o){
                super.onPostExecute(o);
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                handwriteView.doClearHandwriteInfo();
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute(new Void[0]);
    }

    //==============================自定义广播开始=============================================

    //==============================自定义广播结束=============================================

    //==============================书签相关类定义开始===========================================

    //==============================书签相关类定义结束===========================================

    //==============================注释相关类定义开始========================================

    //==============================注释相关类定义结束========================================

    //==============================手写签名相关类定义开始========================================

    //==============================手写签名相关类定义结束========================================

    /**
     * 保存手写签名图片到文档中。
     *
     * @param handwriteView 手写视图。
     * @param refresh       未使用。
     * @param areaRectF     需要保存的位置(相对显示界面的位置)。
     */
    private void saveHandwriteImageAnnot(final PDFHandWriteView handwriteView, final boolean refresh, final RectF areaRectF) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            int pageIndex;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                return doSaveImage(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishSaveImage(aVoid);
            }

            // Rasterises the ink, saves it under the temp signature folder and inserts it over the
            // selected area on the page under the area's top-left.
            protected Void doSaveImage(Void... params) {
                long curTime = System.currentTimeMillis();
                String filePath = "" + FILEDIR_PATH + "/tempsignatures/";
                String fileName = "";
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = handwriteView.getAdjustiveCoordinatesRect(1f);
                Bitmap bmp = handwriteView.exportToBitmapArea(writeRectF);
                // PDF files get no extension and JPEG; OFD files get ".png" and PNG, which
                // saveBitmap2File writes without the white fill it uses for JPEG.
                if (mDocType == SPView.DocType.PDF) {
                    fileName = DateFormat.format("yyyyMMddkkmmss", curTime).toString();
                    format = Bitmap.CompressFormat.JPEG;
                } else if (mDocType == SPView.DocType.OFD) {
                    fileName = DateFormat.format("yyyyMMddkkmmss", curTime).toString() + ".png";
                    format = Bitmap.CompressFormat.PNG;
                }
                // The bitmap is recycled inside saveBitmap2File, and nothing is inserted when
                // writing fails.
                boolean isOk = saveBitmap2File(filePath + fileName, bmp, format, true);
                if (isOk) {
                    if (mDocType == SPView.DocType.PDF) {
                        System.out.println("====writeRectF:(" + writeRectF.left + ", " + writeRectF.top + ", " + writeRectF.right + ", " + writeRectF.bottom + ")");
                        System.out.println("====areaRectF:(" + areaRectF.left + ", " + areaRectF.top + ", " + areaRectF.right + ", " + areaRectF.bottom + ")");
                        // The PDF path stretches the image over the whole area, with corners in
                        // user space.
                        PointF lb = new PointF(areaRectF.left, areaRectF.bottom);
                        PointF rt = new PointF(areaRectF.right, areaRectF.top);
                        pdfView.coordinateViewToUser(pageIndex, lb);
                        pdfView.coordinateViewToUser(pageIndex, rt);
                        if (lb.x > rt.x) {
                            float t = lb.x;
                            lb.x = rt.x;
                            rt.x = t;
                        }
                        if (lb.y > rt.y) {
                            float t = lb.y;
                            lb.y = rt.y;
                            rt.y = t;
                        }
                        float[] rect = new float[]{lb.x, lb.y, rt.x, rt.y};
                        insertImageAnnot(filePath + fileName, SPAnnotation.Image_Type.JPEG, rect, pageIndex,
                                mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", curTime).toString(), false, null, mUniqueName,
                                null);

                    } else if (mDocType == SPView.DocType.OFD) {
                        System.out.println("====writeRectF:(" + writeRectF.left + ", " + writeRectF.top + ", " + writeRectF.right + ", " + writeRectF.bottom + ")");
                        System.out.println("====areaRectF:(" + areaRectF.left + ", " + areaRectF.top + ", " + areaRectF.right + ", " + areaRectF.bottom + ")");

                        // The OFD path fits the ink into the area without enlarging it and centres
                        // it: 400 by 200 ink in a 200 by 200 area gives scale 0.5, size 200 by 100
                        // and an offset of 0,50.
                        PointF lb = new PointF();
                        PointF rt = new PointF();
                        float scale = 1f;
                        scale = Math.min(scale, areaRectF.width() / writeRectF.width());
                        scale = Math.min(scale, areaRectF.height() / writeRectF.height());
                        float width = writeRectF.width() * scale;
                        float height = writeRectF.height() * scale;
                        lb.x = Math.max(((areaRectF.width() - width) / 2), 0) + areaRectF.left;
                        lb.y = Math.max(((areaRectF.height() - height) / 2), 0) + areaRectF.top;
                        rt.x = lb.x + width;
                        rt.y = lb.y + height;
                        // OFD uses page coordinates, with the top-left and bottom-right corners,
                        // unlike the lower-left and upper-right user-space corners of PDF.
                        pdfView.coordinateViewToPage(pageIndex, lb);
                        pdfView.coordinateViewToPage(pageIndex, rt);
                        float[] rect = new float[]{lb.x, lb.y, rt.x, rt.y};
                        insertImageAnnot(filePath + fileName, SPAnnotation.Image_Type.PNG, rect, pageIndex,
                                mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", curTime).toString(), false, null, mUniqueName,
                                null);
                    }
                }
                return null;
            }

            // The page is refreshed even when saving failed, and the ink is cleared either way.
            protected void finishSaveImage(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                handwriteView.doClearHandwriteInfo();
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();

    }

    /**
     * 插入声音注释。
     */
    public void doSaveSoundAnnot(Annotation annotation, float x, float y) {
        // The page number is written back into annotation as a 0-based string, which
        // doDeleteSoundAnnot later parses.
        Log.d(TAG, "doSaveSoundAnnot(): called");
        String createDate = annotation.getCurDateTime();
        byte[] byteArray = annotation.getSoundData();
        String soundPath = annotation.getUnType();
        int bitsPerSample = (int) annotation.getSoundBitspersample();
        int samplesPerSec = (int) annotation.getSoundRate();
        int channels = (int) annotation.getSoundChannels();
        String author = annotation.getAuthorName();
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        PointF pointF = new PointF(x, y);
        // The tapped view point becomes the icon's lower-left corner in user space.
        pdfView.coordinateViewToUser(pageIndex, pointF);
        annotation.setPageNo(String.valueOf(pageIndex));
        insertSoundAnnotation(soundPath, pageIndex, pointF.x, pointF.y, author, byteArray, samplesPerSec, channels, bitsPerSample,
                createDate);

    }

    /**
     * 插入文本注释。
     */
    public void doSaveTextAnnot(Annotation annotation, float x, float y) {
        // Centres a note icon on the tapped point: half-sizes of 10 by 9 at a 595-unit reference
        // width, scaled to the page. On a 595-wide page the rect is x ± 10, y ± 9.
        Log.d(TAG, "doSaveTextAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
            annot.setTitle(annotation.getAuthorName());
            annot.setCreationDate(annotation.getCurDateTime());
            annot.setContents(annotation.getAnnoContent());
            PointF pointF = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pointF);
            float textWidth = 595f;
            float pageWidth = page.getWidth();
            float scale = textWidth / pageWidth;
            int tempWidth = 10;
            int tempHeight = 9;
            int textRealWidth = Math.round(tempWidth / scale);
            int textRealHeight = Math.round(tempHeight / scale);
            float[] rect = new float[4];
            rect[0] = pointF.x - textRealWidth;
            rect[1] = pointF.y - textRealHeight;
            rect[2] = pointF.x + textRealWidth;
            rect[3] = pointF.y + textRealHeight;
            annot.setRect(rect);
            annot.setRotation(page.getRotation());
            annot.setColor(new float[]{1, 1, 0});
            annot.setBorderWidth(0);
            annot.setAnnotID(null);
            annot.setUniqueName(annotation.getUniqueName());
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
            // Both the document page and the view are refreshed, so the note shows at once.
            pdfView.refresh(pageIndex);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入文本注释功能。");
        }

    }

    /**
     * screenWid is added to both half-sizes before scaling, so screenWid 5 on a 595-wide page
     * gives x ± 15, y ± 14. There is no document-type check, and line-feed mode 1 is also set.
     */
    public void doSaveTextAnnot(Annotation annotation, float x, float y, int screenWid) {
        Log.d(TAG, "doSaveTextAnnot(): called");
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        SPPage page = pdfDoc.getPages().getPage(pageIndex);
        SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        annot.setTitle(annotation.getAuthorName());
        annot.setCreationDate(annotation.getCurDateTime());
        annot.setContents(annotation.getAnnoContent());
        PointF pointF = new PointF(x, y);
        pdfView.coordinateViewToUser(pageIndex, pointF);
        float textWidth = 595f;
        float pageWidth = page.getWidth();
        float scale = textWidth / pageWidth;
        int tempWidth = 10 + screenWid;
        int tempHeight = 9 + screenWid;
        int textRealWidth = Math.round(tempWidth / scale);
        int textRealHeight = Math.round(tempHeight / scale);
        float[] rect = new float[4];
        rect[0] = pointF.x - textRealWidth;
        rect[1] = pointF.y - textRealHeight;
        rect[2] = pointF.x + textRealWidth;
        rect[3] = pointF.y + textRealHeight;
        annot.setRect(rect);
        annot.setRotation(page.getRotation());
        annot.setColor(new float[]{1, 1, 0});
        annot.setBorderWidth(0);
        annot.setFreeTextLineFeed(1);
        annot.setAnnotID(null);
        annot.setUniqueName(annotation.getUniqueName());
        annot.updateAppearance();
        page.free();
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }


    /**
     * 插入打字机注释，不释放页面，返回新建的注释。
     */
    public Object doSaveFreeTextAnnotNotFree(Annotation annotation, float x, float y) {
        // The page is not freed: refreshPageNotFree is used and the new annotation is returned to
        // the caller. It starts as a 12 by 12 box at the point, with text editing off and no
        // unique name.
        Log.d(TAG, "doSaveFreeTextAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // 插入freetext批注
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
                return null;
            }
            annot.setTitle(annotation.getAuthorName()); //作者名
            annot.setCreationDate(annotation.getCurDateTime()); // 创建时间
            annot.setContents(annotation.getAnnoContent());// 要批注的文字
            annot.setEditTextStatus(false);
            PointF pointF = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pointF);
            float[] rect = new float[4];
            rect[0] = pointF.x;
            rect[1] = pointF.y;
            rect[2] = pointF.x + 12;
            rect[3] = pointF.y + 12;
            annot.setRect(rect);// 批注的位置
            // Colour channels are turned from 0–255 into 0–1, so a red channel of 255 becomes 1.0.
            annot.setFontColor(Color.red(annotation.getAnnotFontColor()) / 255.0f,
                    Color.green(annotation.getAnnotFontColor()) / 255.0f, Color.blue(annotation.getAnnotFontColor()) / 255.0f);// 字体颜色
            annot.setFontSize(annotation.getAnnotFontSize());// 字体大小
            annot.setRotation(page.getRotation());
            annot.setBorderWidth(0f);// 设置边界宽度
            annot.setFreeTextLineFeed(1);
            annot.setAnnotID(null);
            annot.updateAppearance();
            pdfDoc.refreshPageNotFree(pageIndex, false);
            pdfView.refresh(pageIndex);
            return annot;
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
            return null;
        }
        return null;
    }

    /**
     * 实现打字机功能。
     */
    public void doSaveFreeTextAnnot(Annotation annotation, float x, float y) {
        // Same as the variant above, but the page is freed, the unique name is set and nothing is
        // returned; a null annotation frees the page and stops.
        Log.d(TAG, "doSaveFreeTextAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // 插入freetext批注
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
                page.free();
                return;
            }
            annot.setTitle(annotation.getAuthorName()); //作者名
            annot.setCreationDate(annotation.getCurDateTime()); // 创建时间
            annot.setContents(annotation.getAnnoContent());// 要批注的文字
            PointF pointF = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pointF);
            float[] rect = new float[4];
            rect[0] = pointF.x;
            rect[1] = pointF.y;
            rect[2] = pointF.x + 12;
            rect[3] = pointF.y + 12;
            annot.setRect(rect);// 批注的位置
            annot.setFontColor(Color.red(annotation.getAnnotFontColor()) / 255.0f,
                    Color.green(annotation.getAnnotFontColor()) / 255.0f, Color.blue(annotation.getAnnotFontColor()) / 255.0f);// 字体颜色
            annot.setFontSize(annotation.getAnnotFontSize());// 字体大小
            annot.setRotation(page.getRotation());
            annot.setBorderWidth(0f);// 设置边界宽度
            annot.setFreeTextLineFeed(1);
            annot.setAnnotID(null);
            annot.setUniqueName(annotation.getUniqueName());
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
        }

    }

    //==============================插入印章和手写签名开始==========================

    /**
     * 保存手写签名信息。
     *
     * @param isSaveDoc      是否保存到文件。
     * @param isRefresh      当保存到文件时是否需要刷新界面。
     * @param handwriteView  手写视图。
     */
    public void doSaveHandwriteInfo(boolean isSaveDoc, boolean isRefresh, PDFHandWriteView handwriteView) {
        // isSaveDoc becomes the refresh flag of both save paths. isRefresh goes only to the image
        // path, as its second argument.
        Log.d(TAG, "doSaveHandwriteInfo(): called");
        // Pen type 0, with custom or vector mode on, saves vector strokes on PDF; every other case
        // saves an image.
        if ((isCustomSignMode || vectorSign) && handwriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteVectorAnnot(isSaveDoc, handwriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            saveHandwriteImage(isSaveDoc, isRefresh, handwriteView, null, -1);
        }
    }

    /**
     * 保存手写矢量到PDF中。
     *
     * @param isRefresh     是否需要刷新界面。
     * @param handwriteView 手写视图。
     * @param areaRectF     位置，为null时使用手写区域。
     * @param pageIndex     页数，为-1时由手写区域计算。
     */
    @SuppressLint("WrongThread")
    private void saveHandwriteVectorAnnot(boolean isRefresh, PDFHandWriteView handwriteView, Rect areaRectF, int pageIndex) {
        // Saves the ink as vector data on a worker thread. It uses areaRectF as the target when
        // given, else the ink bounds, and the page under the ink's top-left when pageIndex is -1.
        final boolean refresh = isRefresh;
        new AsyncTask<Void, Void, Integer>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return doSaveVector(params);
            }

            @Override
            protected void onPostExecute(Integer aVoid) {
                finishSaveVector(aVoid);
            }

            protected Integer doSaveVector(Void... params) {
                RectF writeRectF = handwriteView.getAdjustiveCoordinatesRect(1f);
                int page = pageIndex;
                if (page == -1) {
                    page = pdfView.pageIndexFromPoint(writeRectF.left, writeRectF.top);
                }
                // Stored so the UI-thread step refreshes the same page; it is set back to -1
                // there.
                pendingPageIndex = page;
                long pageRotate = pdfDoc.getPageRotate(page);
                pageRotate = pageRotate % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                SPRect pageRect = pdfDoc.getPageBounds(page, SPBoxEnum.CROP);
                float pageScale = 1f;
                // With 90 or 270 rotation, the crop width over height becomes the scale when no
                // area is given, e.g. 595 / 842 ≈ 0.707; otherwise it is 1.
                if (pageRotate == 90 || pageRotate == 270) {
                    pageScale = pageRect.width() / pageRect.height();
                }

                float scale = 1f;
                // With an area, the scale is the larger ink-to-area ratio: ink of 400 by 200 in a
                // 200 by 200 area gives 2.
                if (areaRectF != null) {
                    scale = Math.max(writeRectF.width() / areaRectF.width(), writeRectF.height() / areaRectF.height());
                } else {
                    scale = pageScale;
                }

                PointF lb;
                PointF rt;
                if (areaRectF != null) {
                    lb = new PointF(areaRectF.left, areaRectF.bottom);
                    rt = new PointF(areaRectF.right, areaRectF.top);
                } else {
                    lb = new PointF(writeRectF.left, writeRectF.bottom);
                    rt = new PointF(writeRectF.right, writeRectF.top);
                }
                // Both corners go to user space, and the swaps below order them whatever the
                // rotation.
                pdfView.coordinateViewToUser(page, lb);
                pdfView.coordinateViewToUser(page, rt);
                if (lb.x > rt.x) {
                    float t = lb.x;
                    lb.x = rt.x;
                    rt.x = t;
                }
                if (lb.y > rt.y) {
                    float t = lb.y;
                    lb.y = rt.y;
                    rt.y = t;
                }
                // The rect and the vector data use the normalized corners lb and rt, while
                // getVectorInfo gets the raw view-space write bounds plus the scale and rotation,
                // so the stroke mapping is done from view coordinates.
                String vectorInfo = handwriteView.getVectorInfo(pdfView.getWidth(), density, pdfView.getZoom(), pageRect.width(), writeRectF.left, writeRectF.bottom, writeRectF.right, writeRectF.top, scale, (int) pageRotate);
                SPPage page1 = pdfDoc.getPages().getPage(page);
                if (page1 != null) {
                    SPAnnotation annot = page1.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    annot.setBlendMode("Multiply");
                    String userName = getUserName();
                    annot.setTitle(userName);
                    annot.setAnnotInfo(annotInfo2Json("Stamp", userName, "", null));
                    annot.setUniqueName(mUniqueName);
                    annot.setRect(new float[]{lb.x, lb.y, rt.x, rt.y});
                    annot.setVertorData(lb.x, lb.y, rt.x, rt.y, vectorInfo);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    page1.free();
                    pdfDoc.refreshPage(page, false);
                }
                return 1;
            }

            protected void finishSaveVector(Integer integer) {
                super.onPostExecute(integer);
                progressDialog.dismiss();
                Log.i(TAG, "====dosavehandwriteInfo onPostExecute 1");
                // The page refresh depends on the flag; clearing the layout, resetting the page
                // and notifying always happen.
                if (refresh) {
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 2");
                    pdfView.refresh(pendingPageIndex);
                }
                if (handwriteLayout != null) {
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 3");
                    handwriteView.doClearHandwriteInfo();
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 4");
                    rootLayout.removeView(handwriteLayout);
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 5");
                    handwriteLayout = null;
                }
                pendingPageIndex = -1;
                Log.i(TAG, "====dosavehandwriteInfo onPostExecute 6");
                if (mOnHandwritingSavedListener != null) {
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 7");
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }
    //==============================插入印章和手写签名结束==========================

	private void dosavehandwriteInfo(boolean isSave, PDFHandWriteView handwriteView, Rect minRect, int _pageIndex) {
		// Synchronous version of the vector save: the same corner, rotation and scale steps run on
		// the calling thread, followed by the same cleanup.
		RectF rect = handwriteView.getAdjustiveCoordinatesRect(1.0f);
		if (_pageIndex == -1)
			_pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
		this.pendingPageIndex = _pageIndex;
		long rtt = pdfDoc.getPageRotate(_pageIndex);
		int rotation = (int) (rtt % 360L);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density;    //屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		SPRect rotationRect = pdfDoc.getPageBounds(_pageIndex, SPBoxEnum.CROP);
		float scale = 1.0f;
		// With 90 or 270 rotation the scale starts as crop width over height; a minRect then
		// overrides it with the larger ink-to-rect ratio.
		if (rotation == 90 || rotation == 270) {
			scale = rotationRect.width() / rotationRect.height();
		}

		if (minRect != null) {
			scale = Math.max(rect.width() / minRect.width(), rect.height() / minRect.height());
		}
		// vector信息入库
		PointF le = null;
		PointF re = null;
		if (minRect != null) {
			le = new PointF(minRect.left, minRect.bottom);
			re = new PointF(minRect.right, minRect.top);
		} else {
			le = new PointF(rect.left, rect.bottom);
			re = new PointF(rect.right, rect.top);
		}
		pdfView.coordinateViewToUser(_pageIndex, le);
		pdfView.coordinateViewToUser(_pageIndex, re);
		if (le.x > re.x) {
			float tmp = le.x;
			le.x = re.x;
			re.x = tmp;
		}
		if (le.y > re.y) {
			float tmp = le.y;
			le.y = re.y;
			re.y = tmp;
		}
		String vectorInfo = handwriteView.getVectorInfo(pdfView.getWidth(), density, pdfView.getZoom(),
				rotationRect.width(), rect.left, rect.bottom,
				rect.right, rect.top, scale, rotation);
		SPPage page = pdfDoc.getPages().getPage(_pageIndex);
		if (page != null) {
			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
			annot.setBlendMode("Multiply");
			// 设置 annot title
			String title = getUserName();
			annot.setTitle(title);
			String annotInfo = annotInfo2Json("Stamp", title, "", null);
			// 设置 annot info
			annot.setAnnotInfo(annotInfo);
			// 设置 unique name
			annot.setUniqueName(mUniqueName);
			// 设置 Rect
			float[] rf = {le.x, le.y, re.x, re.y};
			annot.setRect(rf);
			// 设置 vector
			annot.setVertorData(le.x, le.y, re.x, re.y, vectorInfo);
			// 设置 annot ID
			annot.setAnnotID(null);
			// 更新外观
			annot.updateAppearance();
			page.free();
			pdfDoc.refreshPage(_pageIndex, false);
		}
		// isSave only decides whether the view page is refreshed; the annotation has already been
		// written.
		if (isSave) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 2");
			pdfView.refresh(pendingPageIndex);
		}
		if (this.handwriteLayout != null) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 3");
			handwriteView.doClearHandwriteInfo();
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 4");
			rootLayout.removeView(this.handwriteLayout);
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 5");
			this.handwriteLayout = null;
		}
		pendingPageIndex = -1;
		Log.i(TAG, "====dosavehandwriteInfo onPostExecute 6");
		if (mOnHandwritingSavedListener != null) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 7");
			mOnHandwritingSavedListener.onHandwritingSaved(null);
		}
	}

	public void testAddWaterMark() {
		ViewGroup watermarkLayout = new ViewGroup(mContext) {
			@Override
			protected void onLayout(boolean changed, int _l, int _t, int _r, int _b) {
				// Every child is laid out over the group's full bounds, so the children stack on
				// one another.
				int childRectsCount = getChildCount();
				for (int i = 0; i < childRectsCount; i++) {
					View childRect = getChildAt(i);
					childRect.setVisibility(View.VISIBLE);
					childRect.layout(0, 0, getWidth(), getHeight());
				}
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childRect = getChildAt(i);
					childRect.measure(widthMeasureSpec, heightMeasureSpec);
				}
			}

		};
		RelativeLayout textWatermarklayout = new RelativeLayout(mContext);
		textWatermarklayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View textBg = new View(mContext);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		// textBg is sized to the display's pixel size, not to this view.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
		params.setMargins(0, 0, 0, 0);
		textBg.setLayoutParams(params);
		textBg.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));
		rootLayout.addView(textBg);

	}

	public void hideLongPressRect(boolean isHideLongPressRect) {
		// Stores the flag in the inherited field that the base view reads.
		this.isHideLongPressRect = isHideLongPressRect;
	}

	public void setCanMoveAnnot(boolean isCanMoveAnnot) {
		this.isCanMoveAnnot = isCanMoveAnnot;
	}

	public void hideAnnotToast(boolean isHide) {
		isHideAnnotToast = isHide;
	}

	/**
	 * A sample sign call must succeed first; otherwise a toast reports the signature error and
	 * nothing changes.
	 */
	private void addSignatureField(float x, float y, float w, float h, int pageIndex, String imagePath) {
		float left = x;
		float top = y;
		float right = left + w;
		float bottom = top + h;
		float[] r = new float[]{left, top, right, bottom};
		if (SignatureUtil.getInstance().sign("123".getBytes()) != null) {
			SPFields fields = pdfDoc.getFields();
			SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
			// The field is named "Signature" plus one more than the current signature count, e.g.
			// Signature3 when two exist.
			long docCount = fields.getSignatureCount();
			long nowCount = docCount + 1L;
			//签章名称
			field.setName("Signature" + nowCount);

			SPPage curPage = pdfDoc.getPages().getPage(pageIndex);
			// The rect runs from x,y to x+w,y+h and the image is drawn as the signature appearance
			// with Multiply blending.
			SPAnnotation annot = curPage.addField(field);
			annot.setRect(r);
			annot.setBlendMode("Multiply");
			annot.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, imagePath);
			SPSignature signature = field.createSignature();
			// The signature gets the subject name from the signing singleton and is saved with
			// empty strings.
			if (signature != null) {
				signature.setName(SignatureUtil.getInstance().getSubjectName());
				signature.signSavePKCS7("", "");
			}
			pdfDoc.refreshPage(pageIndex, false);
			pdfView.refresh(pageIndex);
		} else {
			ToastUtils.showToast(mContext, SPStringConstant.SIGNATURE_ERROR);
		}
	}

	/**
	 * Static, so it can be called without a view instance; the data goes straight to the signing
	 * singleton.
	 */
	public static byte[] pdfSignature(byte[] data) {
		Log.d(TAG, "====pdfSignature");
		return SignatureUtil.getInstance().signP7Old(data);
	}

	/**
	 * Static companion to pdfSignature that returns the length reported by the signing singleton.
	 */
	public static int getPDFSignatureLength() {
		Log.d(TAG, "====getPDFSignatureLength");
		return SignatureUtil.getInstance().getLength();
	}

	/**
	 * Builds an OFD signature according to the singleton's mode. Both modes encode the data to
	 * sign with Asn1EncodingFile, post-process the signed bytes and wrap them again. Any
	 * exception, any missing server setting and any other mode return null.
	 */
	public static byte[] ofdSignature(byte[] fileData, byte[] signKeySpace, byte[] cipher, byte[] signImageData, byte[] signImageInfo) {
		System.out.println("====ofd signature called!");
		ByteArrayInputStream fileInput = new ByteArrayInputStream(fileData);
		// signKeySpace and signImageInfo are decoded with the platform default charset.
		String computeInfo = new String(signKeySpace);
		String signType = new String(signImageInfo);
		byte[] signature = null;
		byte[] ofdCertu = null;
		byte[] toSignData = null;
		SignatureUtil.SignMode signMode = SignatureUtil.getInstance().getMode();
		if (signMode == SignatureUtil.SignMode.OFDMGSYS) {
			try {
				// 调用签名服务器签名 签名服务固化版服务
				String authcode = OfdServerSignInfo.getInstance().getAuthcode();
				String keysn = OfdServerSignInfo.getInstance().getKeysn();
				String ofdServerGetCertUrl = OfdServerSignInfo.getInstance().getCerUrlPath();
				String ofdServerSignUrl = OfdServerSignInfo.getInstance().getSignUrlPath();
				// Server mode needs all four settings; if one of them is missing, null is returned
				// before any request.
				if (authcode == null || keysn == null || ofdServerGetCertUrl == null || ofdServerSignUrl == null) {
					return null;
				}
				ofdCertu = Base64.decode(SignatureServer.ofdServerGetCer(ofdServerGetCertUrl, keysn, authcode), Base64.DEFAULT);
				Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(fileInput, cipher, ofdCertu, computeInfo, signType);
				toSignData = asn1EncodingFile.getToSignData();
				byte[] signedData = Base64.decode(SignatureServer.ofdServerSign(ofdServerSignUrl, keysn, authcode, toSignData), Base64.DEFAULT);
				byte[] ofdDealSign = SignatureUtil.getInstance().ofdDealSignData(signedData);
				Asn1EncodingFile asn1EncodingFileSign = new Asn1EncodingFile(toSignData, ofdDealSign);
				signature = asn1EncodingFileSign.getDatFileData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (signMode == SignatureUtil.SignMode.OFDTEE) {
			try {
				// 调用ofdtee接口签名
				ofdCertu = Base64.decode(SignatureUtil.getInstance().getCert(), Base64.DEFAULT);
				Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(fileInput, cipher, ofdCertu, computeInfo, signType);
				toSignData = asn1EncodingFile.getToSignData();
				byte[] signedData = Base64.decode(SignatureUtil.getInstance().sign(toSignData), Base64.DEFAULT);
				byte[] ofdDealSign = SignatureUtil.getInstance().ofdDealSignData(signedData);
				Asn1EncodingFile asn1EncodingFileSign = new Asn1EncodingFile(toSignData, ofdDealSign);
				signature = asn1EncodingFileSign.getDatFileData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return signature;
	}

	/**
	 * Static; returns a fixed identifier string as bytes in the default charset.
	 */
	public static byte[] ofdGetSignMethod() {
		System.out.println("====ofd getSignMethod called!");
		String signMethod = "1.2.156.10197.1.501";
		return signMethod.getBytes();
	}

	/**
	 * Only for OFD: any type other than PDF goes to docSign, including an unset type.
	 */
	public void doSaveOFDSeal(byte[] sealData, int x, int y, int pageIndex) {
		if (mDocType == SPView.DocType.PDF) {
			ToastUtils.showToast(mContext, "该方法仅支持对ofd文档做电子签章操作。");
		} else {
			ofdDoc.docSign(sealData, x, y, pageIndex);
		}
	}

	/**
	 * Inserts a seal stamp on one page in the background, then refreshes and calls listener with
	 * success and the code on the UI thread.
	 */
	public void doSaveKGSeal(final String certData, final String signData,
	                         String sealDataStr, String imgPath, float width, float height,
	                         float left, float top, int pageIndex, SignatureInfo signatureInfo,
	                         final OnInsertKGSealCompleteListener listener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDlg = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				return doSaveImage(arg0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleSealInsertResult(result);
			}

			private byte[] certBytes;
			private byte[] signBytes;

			protected Integer doSaveImage(Void... arg0) {
				// 3001 means the page index is outside 0 to count - 1; nothing is inserted.
				if (pageIndex < 0
						|| pageIndex > pdfDoc.getPages().getCount() - 1) {
					return 3001;
				}
				// Signature bytes are set only when both strings are non-empty. The certificate is
				// wrapped in PEM header and footer lines, and both are encoded UTF-16LE.
				if (certData != null && certData.length() != 0
						&& signData != null && signData.length() != 0) {

					String cert = "-----BEGIN CERTIFICATE-----\n"
							+ certData + "\n-----END CERTIFICATE-----\n";
					try {
						certBytes = cert.getBytes("UTF-16LE");
						signBytes = signData.getBytes("UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				float[] rf = new float[4];
				rf[0] = left;
				rf[1] = top;
				rf[2] = rf[0] + width;
				rf[3] = rf[1] + height;
				String imagePath = imgPath;
				File imgFile = new File(imagePath);
				// The unique name is the image file name.
				String annotId = imgFile.getName();
				long start = System.currentTimeMillis();

				// The current seal count across the document becomes the seal index in the
				// parameters.
				int annotCount = countSeals(pdfDoc);

				String sealData = buildSealParams(signatureInfo, sealDataStr,
						start, annotCount);

				SPPage curPage = pdfDoc.getPages().getPage(pageIndex);
				// 插入电子签章
				SPAnnotation annot = curPage
						.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				int pageRotation = curPage.getRotation();
				annot.setRotation(pageRotation);
				annot.setRect(rf);
				annot.setUniqueName(annotId);

				// 设置 annot title
				annot.setTitle(mUserName);
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
						SPAnnotation.Image_Type.JPEG, imagePath);

				// 设置签章标志 本部份代码固定不用做修改
				annot.setKGSealTag();

				// 插入电子印章 本部份代码固定不用做修改
				annot.insertKGSeal(sealData, certBytes, signBytes, "");

				// Only the document page is refreshed here; the view refresh waits for the
				// UI-thread step.
				pdfDoc.refreshPage(pageIndex, false);
				return 0;

			}

			// Result 0 refreshes the page and reports success; any other code reports failure with
			// that code.
			protected void handleSealInsertResult(Integer result) {
				super.onPostExecute(result);
				progressDlg.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					pdfView.refresh(pageIndex);
					isSuccess = true;
				}

				if (listener != null) {
					listener.onResult(isSuccess, result);
				}

			}
		};
		task.execute();
	}

	/**
	 * Walks every page's annotation list and counts those with the seal subtype string, freeing
	 * each page after its walk.
	 */
	private int countSeals(SPDocument pdfDoc) {
		int annotCount = 0;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPPage curPage = pdfDoc.getPages().getPage(i);
			SPAnnotation annot = curPage.loadAnnotation();
			while (annot != null) {
				if (annot.getSubtype().equals("GoldGrid:AddSeal"))
					annotCount++;
				annot = annot.getNext();
			}
			curPage.free();
		}
		return annotCount;
	}

	/**
	 * Seal insert with a hash exchange: the document hash before insertion and a new hash for it
	 * are handed to hashListener, and its JSON reply supplies the certificate and signature.
	 */
	private void doUpdateKGSeal(String currentImagePath, float width,
	                            float height, float left, float top, int pageIndex,
	                            SignatureInfo signatureInfo,
	                            final OnInsertKGSealCompleteListener listener,
	                            final OnKGSealGetNewHashListener hashListener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDlg = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				return doSaveVector(arg0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				finishSaveVector(result);
			}

			/**
			 * 插入签名完成
			 *
			 * @param result
			 */
			protected void finishSaveVector(Integer result) {
				super.onPostExecute(result);
				progressDlg.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					pdfView.refresh(pageIndex);
					isSuccess = true;
				}

				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}

			// 通过这一实现完成章与文件的绑定操作，完成此操作需调用印章生成系统的接口，获取再次签名的数据
			/**
			 * 实际项目中完成签名数据
			 *
			 * @param arg0
			 */
			protected Integer doSaveVector(Void... arg0) {
				// 3001 when the page index is out of range, as in doSaveKGSeal.
				if (pageIndex < 0
						|| pageIndex > pdfDoc.getPages().getCount() - 1) {
					return 3001;
				}
				byte[] certBytes = null;
				byte[] signBytes = null;

				// The old hash is taken before the new annotation exists and also goes into the
				// seal parameters.
				String oldHash = SignatureUtil.getInstance().getKGHash(pdfDoc);
				System.out.println("====oldHash:" + oldHash);
				String newHash = null;

				float[] rf = new float[4];
				rf[0] = left;
				rf[1] = top;
				rf[2] = rf[0] + width;
				rf[3] = rf[1] + height;
				String imagePath = currentImagePath;
				File imgFile = new File(imagePath);
				String annotId = imgFile.getName();
				long start = System.currentTimeMillis();
				int annotCount = countSeals(pdfDoc);

				String baseInfo = buildSealParams(signatureInfo, oldHash, start,
						annotCount);
				SPPage curPage = pdfDoc.getPages().getPage(pageIndex);

				// 插入电子签章
				SPAnnotation annot = curPage
						.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				int pageRotation = curPage.getRotation();
				annot.setRotation(pageRotation);
				annot.setRect(rf);
				annot.setUniqueName(annotId);
				// 设置 annot title
				annot.setTitle(mUserName);
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
						SPAnnotation.Image_Type.JPEG, imagePath);
				// 设置签章标志 本部份代码固定不用做修改
				annot.setKGSealTag();

				String verticesInfo = "";
				int version = 2;
				int sign_type = 1;

				// Without a hash listener newHash stays null, and the seal is inserted without
				// signature data.
				if (hashListener != null) {
					System.out.println("====doSaveKGSeal baseInfo:" + baseInfo);

					// The new hash covers the old hash, the document, the new annotation and the
					// parameter bytes.
					newHash = SignatureUtil.getInstance().getKGNewHash(oldHash,
							pdfDoc, annot, baseInfo.getBytes());

					System.out.println("====doSaveKGSeal newHash:" + newHash);

					// The listener receives the new and old hash and returns JSON, or null to
					// insert without signature data.
					String kgSignData = hashListener.onGetNewHash(
							newHash, oldHash);

					if (kgSignData != null) {
						try {
							JSONObject jsonObject = new JSONObject(kgSignData);
							// optString returns "" for a missing key, so the length check below
							// treats a missing certData or signData as empty. In that case certBytes
							// and signBytes stay null and the seal is inserted without signature data.
							String certData = jsonObject.optString("certData");
							String signData = jsonObject.optString("signData");
							// A reply without "subVersion", or one whose JSON fails to parse, keeps
							// the default version 2.
							version = jsonObject.optInt("subVersion", version);

							// 证书或签名数据为空时不带签名数据插入
							if (certData.length() != 0
									&& signData.length() != 0) {
								String cert = "-----BEGIN CERTIFICATE-----\n"
										+ certData + "\n-----END CERTIFICATE-----\n";
								try {
									certBytes = cert.getBytes("UTF-16LE");
									signBytes = signData.getBytes("UTF-16LE");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// 插入电子印章 本部份代码固定不用做修改
				annot.insertNewKGSeal(baseInfo, certBytes, signBytes, verticesInfo,
						newHash, version, sign_type);

				pdfDoc.refreshPage(pageIndex, false);
				return 0;
			}

		};
		task.execute();
	}

    /**
     * 在连续的多页上插入电子签章
     *
     * @param cert          证书内容（不含BEGIN/END行）
     * @param sealTemplate  印章模板数据
     * @param strMd5        MD5摘要字符串
     * @param signName      印章图片路径
     * @param pdfRects      每页的签章位置，数量须等于页数
     * @param startPage     起始页码（从1开始）
     * @param endPage       结束页码
     * @param signatureInfo 签章信息，可为null
     * @param callback      插入结果回调
     */
    public void doSaveKGSeriesSeal(final String cert,
                                   final String sealTemplate,
                                   final String strMd5,
                                   final String signName,
                                   RectF[] pdfRects,
                                   int startPage,
                                   int endPage,
                                   SignatureInfo signatureInfo,
                                   OnInsertKGSealCompleteListener callback) {
        // Copies into final locals so the anonymous task can read them.
        final int start = startPage;
        final int end = endPage;
        final RectF[] pdfPositions = pdfRects;
        final String filePath = signName;
        final SignatureInfo info = signatureInfo;
        final OnInsertKGSealCompleteListener callBack = callback;
        @SuppressWarnings("unchecked")
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask() {
            ProgressDialog progressDialog;

            @Override
            protected Object doInBackground(Object... params) {
                return doSaveImage((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleSealInsertResult((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
            }

            protected Integer doSaveImage(Void... params) {
                // The pages are 1-based and inclusive: 3001 is a bad range, 3002 means no rects
                // and 3003 means the rect count differs from the page count. Start 2 and end 4
                // need three rects.
                if (start < 1 || end > getPageCount() || start > end) {
                    return 3001;
                }
                if (pdfPositions == null) {
                    return 3002;
                }
                if (pdfPositions.length != end - start + 1) {
                    return 3003;
                }

                // Every page's seal shares one unique name, the image file name.
                String uniqueName = new File(filePath).getName();

                long time = System.currentTimeMillis();
                int sealIndex = countSeals(pdfDoc);
                String dstParam = buildSealParams(info, strMd5, time, sealIndex);

                // The timestamp gets six random values from 48 to 83 appended as decimal numbers,
                // two digits each, then "D".
                String formatedTime = DateFormat.format("yyyyMMddHHmmss", time).toString();

                for (int i = 0; i < 6; i++) {
                    int bit = new Random().nextInt(36) + 48;
                    formatedTime += bit;
                }
                formatedTime += "D"; // 时间加6个随机数，末尾加D

                String encoding = "UTF-16LE";
                String strCert = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
                byte[] bytCert = null;
                byte[] bytSealTemplate = null;
                try {
                    bytCert = strCert.getBytes(encoding);
                    bytSealTemplate = sealTemplate.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // pageNum is 0-based and the rect index is pageNum + 1 - start, so the first
                // sealed page uses pdfPositions[0].
                for (int pageNum = start - 1; pageNum < end; pageNum++) {
                    int index = pageNum + 1;
                    RectF pdfPosition = pdfPositions[index - start];
                    float[] rect = new float[4];
                    rect[0] = pdfPosition.left;
                    rect[1] = pdfPosition.top;
                    rect[2] = pdfPosition.left + pdfPosition.width();
                    rect[3] = pdfPosition.top + pdfPosition.height();

                    SPPage page = pdfDoc.getPages().getPage(pageNum);
                    SPAnnotation ann = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                    // The seal data is inserted before rotation, rect, name and image are set on
                    // the annotation.
                    ann.insertKGSeal(dstParam, bytCert, bytSealTemplate, formatedTime);
                    ann.setRotation(page.getRotation());
                    ann.setRect(rect);
                    ann.setUniqueName(uniqueName);
                    ann.setTitle(mUserName);
                    ann.setBlendMode("Multiply");

                    ann.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, filePath);
                    ann.setKGSealTag();

                    pdfDoc.refreshPage(pageNum, false);
                }

                return 0;
            }

            protected void handleSealInsertResult(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean bResult = result == 0;

                // Only on success are the sealed pages refreshed in the view, using the same
                // 0-based range.
                if (bResult) {
                    for (int i = start - 1; i < end; i++) {
                        pdfView.refresh(i);
                    }
                }

                if (callBack != null)
                    callBack.onResult(bResult, result);
            }
        };

        // The task runs only for PDF; OFD gets a toast and the callback is never called.
        if (mDocType == SPView.DocType.PDF)
            asyncTask.execute();
        else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * Chooses by the configured sign type: a digital signature field or a seal. cert, sealTemplate
     * and strMd5 go to doSaveKGSeal as certData, signData and sealDataStr; any other type does
     * nothing.
     */
    public void doSaveSignature(final String cert, final String sealTemplate, final String strMd5, String signName, float signWidth, float signHeight, float pointX, float pointY, int pageIndex, SignatureInfo info, OnInsertKGSealCompleteListener callback) {
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF)
                addSignatureField(pointX, pointY, signWidth, signHeight, pageIndex, signName);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF)
                doSaveKGSeal(cert, sealTemplate, strMd5, signName, signWidth, signHeight, pointX, pointY, pageIndex, info, callback);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * Same choice as doSaveSignature, but seals go through the hash exchange in doUpdateKGSeal.
     */
    private void dispatchSignature(String signName,
                                   float signWidth,
                                   float signHeight,
                                   float pointX,
                                   float pointY,
                                   int pageIndex,
                                   SignatureInfo info,
                                   OnInsertKGSealCompleteListener callback,
                                   OnKGSealGetNewHashListener listener) {
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF)
                addSignatureField(pointX, pointY, signWidth, signHeight, pageIndex, signName);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF)
                doUpdateKGSeal(signName, signWidth, signHeight, pointX, pointY, pageIndex, info, callback, listener);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * pageNo is 1-based; an out-of-range value searches all pages. Each hit stores its 0-based
     * page, its rect and its centre in user space.
     */
    public ArrayList<SearchTextInfo> getSearchTextInfo(String txtSearch, int pageNo) {
        ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<SearchTextInfo>();
        if (mDocType == SPView.DocType.PDF) {
            int pos = pageNo - 1;
            if (pos < 0 || pos >= pdfDoc.getPages().getCount()) {

                // 页码无效时搜索所有页面
                for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                    boolean bSearch = pdfDoc.getPages().getPage(i).searchFirst(txtSearch, false, false);
                    if (bSearch) {
                        while (pdfDoc.getPages().getPage(i).searchNext()) {
                            SPRect rt = pdfDoc.getPages().getPage(i).searchResultRect();
                            float[] rect = new float[4];
                            float[] location = new float[2];
                            rect[0] = rt.llx;
                            rect[1] = rt.lly;
                            rect[2] = rt.urx;
                            rect[3] = rt.ury;

                            // The centre is llx + width / 2, lly + height / 2: a hit from 100,200
                            // to 140,212 centres at 120,206.
                            location[0] = rt.llx + rt.width() / 2.0F;
                            location[1] = rt.lly + rt.height() / 2.0F;

                            SearchTextInfo info = new SearchTextInfo(i, rect, location);
                            searchTextInfos.add(info);
                        }
                    }
                }

            } else {
                boolean bSearch = pdfDoc.getPages().getPage(pos).searchFirst(
                        txtSearch, false, false);
                if (bSearch) {
                    while (pdfDoc.getPages().getPage(pos).searchNext()) {
                        SPRect rt = pdfDoc.getPages().getPage(pos).searchResultRect();
                        float[] rect = new float[4];
                        float[] location = new float[2];
                        rect[0] = rt.llx;
                        rect[1] = rt.lly;
                        rect[2] = rt.urx;
                        rect[3] = rt.ury;

                        location[0] = rt.llx + rt.width() / 2.0F;
                        location[1] = rt.lly + rt.height() / 2.0F;
                        SearchTextInfo info = new SearchTextInfo(pos, rect, location);
                        searchTextInfos.add(info);
                    }
                }
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档搜索文本功能。");
        }
        return searchTextInfos;
    }

    /**
     * Converts the user-space top-left (llx, ury) and bottom-right (urx, lly) to view coordinates,
     * then subtracts the scroll to get the position on screen.
     */
    public RectF getAnnotRectInScreen(SPRect rect, int page) {
        float[] p1 = new float[2];
        float[] p2 = new float[2];
        p1[0] = rect.llx;
        p1[1] = rect.ury;
        p2[0] = rect.urx;
        p2[1] = rect.lly;
        pdfView.coordinateUserToView(page, p1);
        pdfView.coordinateUserToView(page, p2);
        int scrnX = pdfView.getScrollX();
        int scrnY = pdfView.getScrollY();
        return new RectF(p1[0] - scrnX, p1[1] - scrnY, p2[0] - scrnX, p2[1] - scrnY);
    }

    /**
     * Splits the bitmap into two pieces and seals across pages: the first page gets the first
     * piece at its right edge, the last page the second piece at its left edge, and middle pages
     * get both.
     */
    public void doSavePerforationDivSeal(final Bitmap bitmap,
                                         float startY,
                                         final String cert,
                                         final String strSealTemp,
                                         final String strMd5,
                                         String signName,
                                         SignatureInfo info,
                                         OnInsertKGSealCompleteListener callback) {
        final Bitmap signatureBitmap = bitmap;
        final float y = startY;
        final SignatureInfo signInfo = info;
        final OnInsertKGSealCompleteListener callBack = callback;
        @SuppressWarnings("unchecked")
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask() {
            ProgressDialog progressDialog;

            @Override
            protected Object doInBackground(Object... params) {
                return doSaveVector((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishSaveVector((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
            }

            protected Integer doSaveVector(Void... params) {
                int pageCount = getPageCount();
                // 3008 when the document has fewer than two pages, since the seal must span a page
                // boundary.
                if (pageCount < 2) {
                    Log.e(TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
                    return 3008;
                }

                List<ImagePiece> signaturePieces = ImageSplitter.split(signatureBitmap, 2, 1,
                        FILEDIR_PATH + "/tempsignatures/" + mUserName + "_");
                Bitmap firstBitmap = signaturePieces.get(0).getBitmap();
                Bitmap secondBitmap = signaturePieces.get(1).getBitmap();

                String signatureFirstPath = signaturePieces.get(0).getFilePath();
                String signatureSecondPath = signaturePieces.get(1).getFilePath();

                boolean bSuccess = new File(signatureFirstPath).exists()
                        && new File(signatureSecondPath).exists();
                // 3007 when either piece file is missing after the split.
                if (!bSuccess) {
                    Log.e(TAG, "骑缝章图片路径不存在！");
                    return 3007;
                }

                String uniqueName = new File(signatureFirstPath).getName();

                long time = System.currentTimeMillis();
                int sealIndex = countSeals(pdfDoc);
                // Here the seal index is the count plus one, while the single-page seal paths pass
                // the count itself.
                int sealcount = 1 + sealIndex;
                String dstParam = buildSealParams(signInfo, strMd5, time, sealcount);

                String formatedTime = DateFormat.format("yyyyMMddHHmmss", time).toString();
                for (int i = 0; i < 6; i++) {
                    int bit = new Random().nextInt(36) + 48;
                    formatedTime += bit;
                }
                formatedTime += "D";

                pdfView.getZoom();

                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    float pageWidth = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP).width();

                    float width1 = firstBitmap.getWidth();
                    float height1 = firstBitmap.getHeight();

                    float width2 = secondBitmap.getWidth();
                    float height2 = secondBitmap.getHeight();

                    // 左半部分贴在页面右边缘
                    float pageRight = pageWidth - width1;

                    String encoding = "UTF-16LE";
                    String strCert = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
                    byte[] bytCert = null;
                    byte[] bytSealTemplate = null;
                    try {
                        bytCert = strCert.getBytes(encoding);
                        bytSealTemplate = strSealTemp.getBytes(encoding);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The first and last pages get one piece each; middle pages get the right-edge
                    // and left-edge pieces together.
                    if (pageIndex == 0) {
                        addSealAnnotation(pageRight, y, width1, height1, pageIndex, dstParam, formatedTime,
                                bytCert, bytSealTemplate, uniqueName, signatureFirstPath);
                    } else if (pageIndex == pageCount - 1) {
                        addSealAnnotation(0.0F, y, width2, height2, pageIndex, dstParam, formatedTime,
                                bytCert, bytSealTemplate, uniqueName, signatureSecondPath);
                    } else {
                        addSealAnnotation(pageRight, y, width1, height1, pageIndex, dstParam, formatedTime,
                                bytCert, bytSealTemplate, uniqueName, signatureFirstPath);
                        addSealAnnotation(0.0F, y, width2, height2, pageIndex, dstParam, formatedTime,
                                bytCert, bytSealTemplate, uniqueName, signatureSecondPath);
                    }
                }

                // Both pieces are recycled after every page is done, so they are not used again.
                firstBitmap.recycle();
                secondBitmap.recycle();
                return 0;
            }

            protected void finishSaveVector(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean bResult = result == 0;
                // Success refreshes every page, since the seal touches all of them.
                if (bResult) {
                    refreshDocument();
                }

                if (callBack != null)
                    callBack.onResult(bResult, result);
            }
        };

        if (mDocType == SPView.DocType.PDF)
            asyncTask.execute();
        else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * Adds one seal stamp at x,y with the given size; the seal data is inserted before rotation
     * and rect, as in the series path.
     */
    private void addSealAnnotation(float x, float y, float width, float height, int pageIndex,
                                   String dstParam,
                                   String formatedTime,
                                   byte[] bytCert,
                                   byte[] bytSealTemplate,
                                   String uniqueName,
                                   String filePath) {
        float[] rect = new float[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;

        SPPage page = pdfDoc.getPages().getPage(pageIndex);

        SPAnnotation annotationGroup = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
        annotationGroup.insertKGSeal(dstParam, bytCert, bytSealTemplate, formatedTime);
        annotationGroup.setRotation(page.getRotation());
        annotationGroup.setRect(rect);
        annotationGroup.setUniqueName(uniqueName);
        annotationGroup.setTitle(mUserName);
        annotationGroup.setBlendMode("Multiply");

        annotationGroup.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, filePath);
        annotationGroup.setKGSealTag();

        pdfDoc.refreshPage(pageIndex, false);
    }

    /**
     * Builds the seal parameter string. Without info the six info keys are still present with null
     * values; the map goes to map2String.
     */
    private String buildSealParams(SignatureInfo info, String strMd5, long time, int sealIndex) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (info != null) {
            paramsMap.put("actWidth", String.valueOf(info.getWidth()));
            paramsMap.put("actHeight", String.valueOf(info.getHeight()));
            paramsMap.put("CompName", info.getCompName());
            paramsMap.put("KeySerial", info.getKeySN());
            paramsMap.put("SealSerial", info.getSignSN());
            paramsMap.put("KeyName", info.getFileName());
        } else {
            paramsMap.put("actWidth", null);
            paramsMap.put("actHeight", null);
            paramsMap.put("CompName", null);
            paramsMap.put("KeySerial", null);
            paramsMap.put("SealSerial", null);
            paramsMap.put("KeyName", null);
        }

        // sealIndex is whatever the caller counted; the parameter values that follow are fixed
        // flags.
        paramsMap.put("sealIndex", String.valueOf(sealIndex)); // 第几枚章
        paramsMap.put("bProtectDoc", "1");
        paramsMap.put("bEffect", "1");
        paramsMap.put("bCertSign", "0");
        paramsMap.put("AppName", "iAppPDF(V4.0)");
        paramsMap.put("UserName", mUserName);
        paramsMap.put("CreateTime", DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString()); // 年-月-日 时:分:秒
        paramsMap.put("strMd5", strMd5);
        paramsMap.put("doffSign", "0");
        paramsMap.put("DateCheck", "0");
        paramsMap.put("noConnection", "0");

        return map2String(paramsMap);
    }

    /**
     * Reads the whole file as a string in the default charset; any error gives an empty string.
     */
    private String readTextFile(String filename) {
        String res = "";
        Log.d("DevLog", filename);
        try {
            FileInputStream fin = new FileInputStream(filename);
            byte buffer[] = new byte[4096];
            Log.d("DevLog", "bytes");
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            int length;
            while ((length = fin.read(buffer)) != -1) {
                outSteam.write(buffer, 0, length);
            }
            Log.d("DevLog", "inputStream");
            fin.close();
            outSteam.close();
            res = new String(outSteam.toByteArray());
            Log.d("DevLog", res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writes the string as UTF-8 and overwrites any existing file; errors are only printed.
     */
    private void writeTextFile(String string, String filename) {
        try {
            FileOutputStream output = new FileOutputStream(filename);
            byte[] bytes = string.getBytes("UTF-8");
            output.write(bytes);
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two lowercase digits per byte, so bytes 0x0A and 0xFF give "0aff". Null or empty input
     * returns null.
     */
    private String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * A null file gives null, and so does any read error.
     */
    private byte[] readFileBytes(File file) {
        if (file == null)
            return null;

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);

            byte buffer[] = new byte[4096];
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream(4096);
            int length = 0;
            while (true) {
                if ((length = fin.read(buffer)) != -1)
                    outSteam.write(buffer, 0, length);
                else {
                    break;
                }
            }
            fin.close();
            outSteam.close();

            return outSteam.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

	//===========================自定义手批相关开始==============================================
	private String offsetContentCoordinates(String content, PointF offsetCoordinates) {
		// Rewrites vector content text. Numbers after 'w' or 'm' get the offset added, alternating
		// x then y across the whole string. Numbers after 'q' are reformatted to two decimals and
		// repeated before "rg" after the R operator.
		StringBuilder sBuilder = new StringBuilder("");
		StringBuilder cBuilder = new StringBuilder("");//存放颜色
		boolean isxy = true; //在内容流中，偶数位是x坐标，奇数位是y坐标
		if(content != null){
			int endCha = 5;
			for(int i=0; i<content.length(); i++){
				// Each 'Q' that is not third from the end removes the last five characters written
				// and skips the next two.
				if(content.charAt(i) == 'Q' && i != content.length() - 3){
					sBuilder.delete(sBuilder.length() - (endCha), sBuilder.length());
					i += 2;
				}else{
					sBuilder.append(content.charAt(i));
				}


				// After 'q', the next two characters are copied, then each space-ended number is
				// formatted to two decimals and also gathered in cBuilder.
				if(content.charAt(i) == 'q'){
					sBuilder.append(content.charAt(i+1));
					sBuilder.append(content.charAt(i+2));
					int start = i+3;
					for(int j=start; j<content.length(); j++){
						if(content.charAt(j) == ' '){
							String string = SPTimedPoint.fastFormat(Double.valueOf(content.substring(start, j)), 2);

							sBuilder.append(string);
							sBuilder.append(content.charAt(j));
							cBuilder.append(string + " ");
							start = ++j;
						}

						// At 'R', the operator and its following characters are copied, the
						// gathered numbers are written again followed by "rg", and the inner loop
						// ends.
						if(content.charAt(j) == 'R'){//将每一笔颜色都拼接在一起，组成一个q Q块
							sBuilder.append(content.charAt(j));
							sBuilder.append(content.charAt(j+1));
							sBuilder.append(content.charAt(j+2));
							i = j + 3;
							sBuilder.append(content.charAt(i));
							sBuilder.append(cBuilder);
							sBuilder.append("rg \n");
							cBuilder = new StringBuilder("");
							j = content.length() + 1;//拼接到颜色rg结束
						}
					}
				}


				// After 'w' or 'm', the space-ended numbers get the offset added; the run stops at
				// the next 'm' or 'l', and i moves back one so the outer loop handles it.
				if(content.charAt(i) == 'w' || content.charAt(i) == 'm'){
					sBuilder.append(content.charAt(i+1));
					sBuilder.append(content.charAt(i+2));

					int start = i+3;
					for(int j=start; j<content.length(); j++){

						if(content.charAt(j) == ' '){

							String string = content.substring(start, j);
							String offset = "";
							// isxy is never reset, so the x and y alternation carries on across
							// every run in the string.
							if(isxy){ //x坐标
								offset = String.valueOf(Float.valueOf(string) + offsetCoordinates.x);
								isxy = false;
							}else{ //y坐标
								offset = String.valueOf(Float.valueOf(string) + offsetCoordinates.y);
								isxy = true;
							}

							sBuilder.append(offset);
							sBuilder.append(content.charAt(j));

							System.out.println(string);

							j++;
							if(content.charAt(j) == 'm' || content.charAt(j) == 'l'){ //遇到m或l时结束本段坐标
								i = j - 1;
								j = content.length() + 1;
							}
							start = j;
						}

					}
				}


			}

		}
		return sBuilder.toString();
	}

	//将手批保存为图片并插入到标注中
	//PDFHandWriteView view 手写矢量的父控件
	private void saveHandwriteImage(final boolean isRefresh, final boolean createThreadUsed, final PDFHandWriteView view, final Rect clipRect, final int startPageIndex) {
			// Rasterises the ink, saves it and inserts it as an image stamp in the background; the
			// UI-thread step refreshes, closes the handwriting layout and notifies the listener.
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
				}

				@Override
				protected Void doInBackground(Void... params) {
					RectF rect = view.getAdjustiveCoordinatesRect(1.0F);
					Bitmap bitmap = view.exportToBitmapArea(rect);
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					Bitmap b = null;
					// With clipRect the ink bitmap is resized to the clip size: 400 by 200 ink
					// into a 200 by 200 clip scales by 0.5 and 1. The original is recycled.
					if(clipRect != null){
						int newWidth = clipRect.width();
						int newHeight = clipRect.height();
						Matrix matrix = new Matrix();
						float scaleWidth = ((float) newWidth / w);
						float scaleHeight = ((float) newHeight / h);
						matrix.postScale(scaleWidth, scaleHeight);
						b = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
						bitmap.recycle();
					}
					long dateTaken = System.currentTimeMillis();
					String filename = "";
					String imgsourcePath = FILEDIR_PATH +"/tempsignatures/";
					Bitmap.CompressFormat bmFormat = Bitmap.CompressFormat.JPEG;
					SPAnnotation.Image_Type imgFormat = SPAnnotation.Image_Type.JPEG;
					if(mDocType == SPView.DocType.PDF){
						imgFormat = SPAnnotation.Image_Type.JPEG;
						bmFormat = Bitmap.CompressFormat.JPEG;
						filename = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
					}else if(mDocType == SPView.DocType.OFD) {
						imgFormat = SPAnnotation.Image_Type.PNG;
						bmFormat = Bitmap.CompressFormat.PNG;
						filename = DateFormat.format("yyyyMMddkkmmss", dateTaken) + ".png";
					}
					if (b != null) {
						saveBitmap2File(imgsourcePath + filename, b, bmFormat, true);
					}else {
						saveBitmap2File(imgsourcePath + filename, bitmap, bmFormat, true);
					}
					int pageIndex = startPageIndex;
					// The page is taken under the ink's top-left, or under its bottom-right when
					// the top-left falls between pages.
					if(pageIndex == -1) {
						pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
						if (pageIndex == -1) {
							pageIndex = pdfView.pageIndexFromPoint(rect.right, rect.bottom);
						}
					}
					// Kept for the UI-thread refresh and reset to -1 there.
					pendingPageIndex = pageIndex;
					if(mDocType == SPView.DocType.PDF) {
						PointF leftBottom;
						PointF topRight;
						// For PDF the clip rectangle, when given, is the placement; otherwise the
						// ink bounds are used.
						if(clipRect != null){
							leftBottom = new PointF(clipRect.left, clipRect.bottom);
							topRight = new PointF(clipRect.right, clipRect.top);
						}else{
							leftBottom = new PointF(rect.left, rect.bottom);
							topRight = new PointF(rect.right, rect.top);
						}

						pdfView.coordinateViewToUser(pageIndex, leftBottom);
						pdfView.coordinateViewToUser(pageIndex, topRight);
						if (leftBottom.x > topRight.x) {
							float temp = leftBottom.x;
							leftBottom.x = topRight.x;
							topRight.x = temp;
						}
						if (leftBottom.y > topRight.y) {
							float temp = leftBottom.y;
							leftBottom.y = topRight.y;
							topRight.y = temp;
						}
						float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
						insertImageAnnot(imgsourcePath + filename, imgFormat, rects, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(),
                                    false, null, mUniqueName, null);
					}else if(mDocType == SPView.DocType.OFD){
						// For OFD the rect always comes from the ink bounds, converted to page
						// coordinates as top-left and bottom-right.
						PointF leftBottom = new PointF(rect.left, rect.top);
						PointF topRight = new PointF(rect.right, rect.bottom);

						Log.i(TAG, "====insertImg p1 before:" + leftBottom);
						Log.i(TAG, "====insertImg p2 before:" + topRight);
						pdfView.coordinateViewToPage(pageIndex, leftBottom);
						pdfView.coordinateViewToPage(pageIndex, topRight);
						Log.i(TAG, "====insertImg p1 after:" + leftBottom);
						Log.i(TAG, "====insertImg p2 after:" + topRight);
						float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
						Log.i(TAG, "====insertImg rect before:("+rects[0]+", "+rects[1]+", "+rects[2]+", "+rects[3]);
						insertImageAnnot(imgsourcePath + filename, imgFormat, rects, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(),
								false, null, null, null);
					}

					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progressDialog.dismiss();

					// isRefresh decides only the page refresh; the cleanup and the listener call
					// always run.
					if(isRefresh){
						pdfView.refresh(pendingPageIndex);
					}

					if (handwriteLayout != null) {
						view.doClearHandwriteInfo();
						rootLayout.removeView(handwriteLayout);
						handwriteLayout = null;
					}

					pendingPageIndex = -1;//保存完成后重置页码

					if (mOnHandwritingSavedListener != null) {
						mOnHandwritingSavedListener.onHandwritingSaved(null);
					}
				}

			}.execute();
	}

	//自定义手批相关结束
	//======================================================================================
	public void openHandwriting(){
		// Turns on drawing directly on the document view; doSaveHandwriting or doCloseHandwriting
		// turns it off.
		pdfView.setHandwritingStatus(true);
	}
	/**
	 * Turns drawing off, then saves the view's handwriting. Without custom or vector mode each
	 * page's ink becomes an image stamp; otherwise the view saves vector strokes, on PDF only.
	 */
	public void doSaveHandwriting(){
		pdfView.setHandwritingStatus(false);
		//图片方式保存手批
			if(!isCustomSignMode && !vectorSign){
				new AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>>() {
					JSONArray objects = new JSONArray();
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
					}

					@Override
					protected SparseArray<SPHandwritingImageInfo> doInBackground(Activity... params) {
						final String imgsourcePath = FILEDIR_PATH +"/tempsignatures/";
						// Images come back keyed by page index with rects in page pixels; each is
						// converted to user space and inserted as a JPEG stamp.
						final SparseArray<SPHandwritingImageInfo> infos = pdfView.saveHandwritingImages(imgsourcePath);
						System.out.println("====infos size:"+infos.size());
						for (int i = 0; i < infos.size(); i++) {
							int index = infos.keyAt(i);
							String filepath = infos.valueAt(i).getImagePath();
							RectF rectF = infos.valueAt(i).getImageRect();
							String imagename = infos.valueAt(i).getImageName();
							PointF leftBottom = new PointF(rectF.left, rectF.bottom);
							PointF topRight = new PointF(rectF.right, rectF.top);
							pdfView.coordinatePagePixelsToUser(index, leftBottom);
							pdfView.coordinatePagePixelsToUser(index, topRight);
							if (leftBottom.x > topRight.x) {
								float temp = leftBottom.x;
								leftBottom.x = topRight.x;
								topRight.x = temp;
							}
							if (leftBottom.y > topRight.y) {
								float temp = leftBottom.y;
								leftBottom.y = topRight.y;
								topRight.y = temp;
							}

							float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
							String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
							insertImageAnnot(filepath, SPAnnotation.Image_Type.JPEG, rects, index, getUserName(), time, false, null, null, null);
							try {
								// A JSON record per image goes to the listener: the page is
								// 1-based, X and Y are the lower-left corner in user space, and
								// annotSignature holds the image file as hex.
								JSONObject object = new JSONObject();
								object.put("authorId", "");
								object.put("authorName", getUserName());
								object.put("unType", imagename);
								object.put("styleName", "Stamp");
								object.put("pageNo", index + 1);
								object.put("X", leftBottom.x);
								object.put("Y", leftBottom.y);
								object.put("width", topRight.x - leftBottom.x);
								object.put("height", topRight.y - leftBottom.y);
								object.put("createTime", time);
								object.put("annotContent", filepath);
								object.put("styleId", String.valueOf(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()));

								object.put("annotSignature", toHexString(readFileBytes(new File(filepath))));

								objects.put(object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The view's ink is cleared once the stamps are written, passing false.
						pdfView.clearHandwriting(false);

						return infos;
					}

					@Override
					protected void onPostExecute(SparseArray<SPHandwritingImageInfo> result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						// Every page that received an image is refreshed on the UI thread.
						for (int i = 0; i < result.size(); i++) {
							pdfView.refresh(result.keyAt(i));
						}
						if (mOnHandwritingSavedListener != null) {
							mOnHandwritingSavedListener.onHandwritingSaved(objects);
						}
					}

				}.execute();
			}else {//矢量模式
				AsyncTask<Activity, Void, ArrayList<Integer>> task = new AsyncTask<Activity, Void, ArrayList<Integer>>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
					}

					@Override
					protected ArrayList<Integer> doInBackground(Activity... params) {
						// In vector mode the view saves the strokes under the user name and
						// returns the pages it touched, which are refreshed afterwards.
						ArrayList<Integer> pages = pdfView.saveHandwriting(getUserName());
						pdfView.clearHandwriting(false);
						return pages;
					}

					@Override
					protected void onPostExecute(ArrayList<Integer> result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						//刷新所有有手批的页面
						if(result != null){
							for(int i = 0;i < result.size();i++){
								int pageIndex = result.get(i);
								pdfView.refresh(pageIndex);
							}
						}

						if (mOnHandwritingSavedListener != null) {
							mOnHandwritingSavedListener.onHandwritingSaved(null);
						}
					}

				};
				if(mDocType == SPView.DocType.PDF){
					task.execute();
				}else if(mDocType == SPView.DocType.OFD){
					ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
				}
			}

	}
	//是否有手批
	public boolean isHaveHandwriting() {
		return pdfView.isHaveHandwriting();
	}
	//清除手批
	public void doClearHandwriting() {
		pdfView.clearHandwriting(true);
	}
	//关闭手批
	public void doCloseHandwriting() {
		// Discards the ink and turns drawing off, without saving.
		pdfView.clearHandwriting(true);
		pdfView.setHandwritingStatus(false);
	}
	//橡皮擦
	public void doEraserHandwriting(boolean isEraser){
		pdfView.setEraserStatus(isEraser);
	}
	//撤消
	public void undoHandwriting(){
		pdfView.undoHandwriting();
	}
	//恢复
	public void redoHandwriting(){
		pdfView.redoHandwriting();
	}
	//是否能撤消
	public boolean isCanUndo(){
		return pdfView.canUndo();
	}
	//是否能恢复
	public boolean isCanRedo(){
		return pdfView.canRedo();
	}
	//是否当前为橡皮擦状态
	public boolean isEraser(){
		return pdfView.getEraserStatus();
	}
	//设置画笔颜色
	public void setPenColor(int color){
		pdfView.setPenColor(color);
	}
	//设置画笔型
	public void setPenType(int value){
		pdfView.setPenType(value);
	}
	//设置画笔的粗细
	public void setPenWidth(float width){
		pdfView.setPenWidth(width);
	}

	/**
	 * 作用：     打开EBensz的手批
	 */
	public PennableLayout openEBHandwriteView() {
		// Calls the base onBackPressed, then replaces any pen layout with a transparent full-size
		// one whose transform matches the current scroll and zoom.
		super.onBackPressed();
		try {
		if(mPennableLayout != null){
			rootLayout.removeView(mPennableLayout);
			mPennableLayout = null;
		}
			isFirstTime = true;
			mPennableLayout = new PennableLayout(mContext);
			ViewGroup.LayoutParams lLayoutParams =
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
			mPennableLayout.setBackgroundColor(Color.TRANSPARENT);
			mPennableLayout.setLayoutParams(lLayoutParams);
			mPennableLayout.setStrokeColor(Color.BLACK);
			mPennableLayout.setStrokeWidth(4.0F);
			// The move by minus the scroll comes before the zoom scale, so the pen transform lines
			// up with the visible part of the document.
			mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
			mPennableLayout.getTransform().scale(pdfView.getZoom(),pdfView.getZoom());
			rootLayout.addView(mPennableLayout);
		}catch (java.lang.UnsatisfiedLinkError e){
			mPennableLayout = null;
			throw new UnsatisfiedLinkError();
		}
		return mPennableLayout;
	}
	/**
	 * 作用：设置橡皮擦
	 */
	public void setEBPenDeleteAnnot() {
		// Stylus eraser events on the pen layout are forwarded to pdfView's eraser; returning
		// false keeps the layout's own handling.
		if(mPennableLayout != null) {
			mPennableLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int toolType = event.getToolType(event.getActionIndex());
					if (toolType == MotionEvent.TOOL_TYPE_ERASER) {
						pdfView.eraserEvent(event);
					}
					return false;
				}
			});
		}
	}
	//设置擦除状态
	public void setCanEraseAnnot(boolean canEraser){
		if(pdfView != null){
			pdfView.setCanEraser(canEraser);
		}
	}
	/**
	 * 作用：     本接口是封装好的保存eb手批的接口
	 */
	public int doSaveEBHandwriteInfo(boolean multiPages) {
		// Without custom or vector mode, modified pen ink is saved as images and the number of
		// pages queued is returned. Vector mode returns the vector save's result for PDF.
		// Otherwise 0 is returned.
		if(!isCustomSignMode && !vectorSign){
			if(mPennableLayout != null && mPennableLayout.isDataModified()) {
				return saveHandwritePages();
			}
		}else {
			if(mDocType == SPView.DocType.PDF){
				return doSaveVectorEBHandwriteInfoTask(multiPages, refreshAfterSave);
			}else if(mDocType == SPView.DocType.OFD){
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
			}
		}
		return 0;
	}


	/**
	 * 作用：     本接口是封装好的保存eb手批的接口
	 */
	public void doSaveEBHandwriteSync(final boolean multiPages) {
		// Same choice as doSaveEBHandwriteInfo, but the image path runs on the calling thread
		// through finishEbHandwrite.
		if(!isCustomSignMode && !vectorSign){
			if(mPennableLayout != null && mPennableLayout.isDataModified()) {
				finishEbHandwrite(multiPages, refreshAfterSave);
			}
		}else{
			if(mDocType == SPView.DocType.PDF){
				doSaveVectorEB(multiPages, refreshAfterSave);
			}else if(mDocType == SPView.DocType.OFD){
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
			}
		}

	}


	/**
	 * 作用：同步保存EB手批并刷新相关页面
	 */
	private void finishEbHandwrite(boolean multiPages,boolean refresh) {
		// Exports, saves and annotates on the calling thread, removes the pen layout, then
		// refreshes each page that got an image.
		SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();
		SparseArray<String> results = saveHandwriteBitmaps(bitmaps);
		if(mPennableLayout != null){
			rootLayout.removeView(mPennableLayout);
			mPennableLayout = null;
		}
		for(int i = 0; i < results.size(); i++) {
			int pageIndex = results.keyAt(i);
			pdfView.refresh(pageIndex);
		}
	}

    // 保存手写信息
    private SparseArray<Bitmap> getPennableLayoutBitmap() {
        // 1. Get PennableLayout rawRender to the rectangle,

        Matrix origMatrix = new Matrix();
        // The current view transform is saved so it can be put back after export.
        mPennableLayout.getTransform().getViewTransform(origMatrix);

        mPennableLayout.setTransform(new Matrix());
        mPennableLayout.getTransform().setExportTransform(new Matrix());

        // Export runs with identity transforms; the saved matrix is restored at the end.
        Matrix xform = new Matrix();
        float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        xform.setValues(values);
        mPennableLayout.setTransform(xform);
        int pageCount = 0;
        if (mDocType == SPView.DocType.PDF) {
            pageCount = (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            pageCount = ofdDoc.countPages();
        }

        SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
        for (int i = 0; i < pageCount; i++) {
            RectF rect = pdfView.getPageView1fBounds(i);
            Rect pageRect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

            // Only pages whose bounds intersect at least one stroke are exported, each at its page
            // rectangle's pixel size.
            if (mPennableLayout.select(rect, PennableLayout.SelectMode.INTERSECT).length != 0) {
                Bitmap bitmap = mPennableLayout.export(pageRect, pageRect.width(), pageRect.height());
                bitmaps.put(i, bitmap);
            }

        }

        // 1.1 clear surface of PennableLayout
        mPennableLayout.clear();
        // 1.2 reset transform matrix of PennableLayout
        mPennableLayout.setTransform(origMatrix);

        return bitmaps;
    }

    /**
     * Save handwrite SparseArray<Bitmap>, add an image annotation for each page
     * whose image was written and return SparseArray<String>( pageIndex => image path)
     *
     * @param bitmaps
     * @return
     */
    private SparseArray<String> saveHandwriteBitmaps(SparseArray<Bitmap> bitmaps) {
        // Writes each page's bitmap, recycles it, and then adds a full-page image stamp for every
        // file written.
        SparseArray<String> pngPaths = new SparseArray<String>();
        String dirPath = FILEDIR_PATH + "/tempsignatures/";
        long time = System.currentTimeMillis();
        for (int i = 0; i < bitmaps.size(); i++) {
            int pageIndex = bitmaps.keyAt(i);
            Bitmap bitmap = bitmaps.valueAt(i);
            String bitmap_path = "";
            boolean saved = false;
            if (mDocType == SPView.DocType.PDF) {
                // Names are the timestamp plus "_" and the page index, so pages saved in the same
                // pass get distinct files.
                bitmap_path = DateFormat.format("yyyyMMddkkmmss", time).toString() + "_" + pageIndex;
                saved = saveBitmap2File(dirPath + bitmap_path, bitmap, Bitmap.CompressFormat.JPEG, true);
                bitmap.recycle();
                System.gc();

            } else if (mDocType == SPView.DocType.OFD) {
                bitmap_path = DateFormat.format("yyyyMMddkkmmss", time).toString() + "_" + pageIndex + ".png";
                // OFD images are first scaled to 1080 px wide and saved as PNG.
                Bitmap scaledBitmap = scaleBitmap(bitmap, 1080);
                saved = saveBitmap2File(dirPath + bitmap_path, scaledBitmap, Bitmap.CompressFormat.PNG, true);
                scaledBitmap.recycle();
                bitmap.recycle();
                System.out.println("====handwrite bitmap recycle.");
                System.gc();
            }
            // A page whose image could not be written gets no annotation.
            if (saved)
                pngPaths.put(pageIndex, dirPath + bitmap_path);

        }
        bitmaps.clear();
        for (int i = 0; i < pngPaths.size(); i++) {
            int page_index = pngPaths.keyAt(i);
            String path = pngPaths.valueAt(i);
            float width = 0;
            float height = 0;
            if (mDocType == SPView.DocType.PDF) {
                // PDF stamps cover the whole crop box; the OFD size comes from the page's view
                // bounds converted to page coordinates.
                SPRect bounds = pdfDoc.getPageBounds(page_index, SPBoxEnum.CROP);
                width = bounds.width();
                height = bounds.height();
            } else if (mDocType == SPView.DocType.OFD) {
                RectF rectF1 = pdfView.getPageViewBounds(page_index);
                PointF pageSize1 = new PointF(rectF1.left, rectF1.top);
                PointF pageSize2 = new PointF(rectF1.right, rectF1.bottom);
                pdfView.coordinateViewToPage(page_index, pageSize1);
                pdfView.coordinateViewToPage(page_index, pageSize2);
                width = pageSize2.x - pageSize1.x;
                height = pageSize2.y - pageSize1.y;
            }
            // Each image covers the page from 0,0 to its full size, since the bitmap was exported
            // over the whole page.
            float[] rectF = {0, 0, width, height};
            String curDateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
            insertImageAnnot(path, SPAnnotation.Image_Type.JPEG, rectF, page_index, getUserName(), curDateTime, false, null, mUniqueName, null);
        }

        return pngPaths;
    }

    /**
     * Export runs on the calling thread before the task starts; writing and annotating run in the
     * background. Returns the number of pages with ink, or 0, in which case no task runs and the
     * layout stays open.
     */
    private int saveHandwritePages() {
        SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();
        AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>> asyncTask = new AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>>() {
            ProgressDialog progressDialog;
            @Override
            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                return saveHandwriteBitmaps(params[0]);
            }

            @Override
            protected void onPostExecute(SparseArray<String> result) {

                finishSaveHandwrite(result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            /**
             * Finish Save Current Handwrite: close the handwrite layer and
             * refresh the pages that received the handwrite picture
             *
             * @param pngPaths
             *            ( pageIndex => png path)
             */
            protected void finishSaveHandwrite(SparseArray<String> pngPaths) {
                super.onPostExecute(pngPaths);
                progressDialog.dismiss();
                // The pen layout is closed before the pages that received images are refreshed.
                doCloseEBHandwriteView();// 保存图片后关闭电子签批图层
                for (int i = 0; i < pngPaths.size(); i++) {
                    int pageIndex = pngPaths.keyAt(i);
                    pdfView.refresh(pageIndex);
                }
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }

            }
        };
        if (bitmaps == null || bitmaps.size() == 0) {
            return 0;
        } else {
            asyncTask.execute(bitmaps);
            return bitmaps.size();
        }

    }

    // 关闭电子签批图层
    public void doCloseEBHandwriteView() {
        if (mPennableLayout != null) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
    }

    // 等比缩放 宽度
    private Bitmap scaleBitmap(Bitmap bitmap, int scaleWidth) {
        // Scales uniformly so the width becomes scaleWidth: 2160 by 3000 becomes 1080 by 1500. The
        // source bitmap is recycled.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleValue = (float) scaleWidth / width;
        Bitmap resizeBmp = null;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleValue, scaleValue);
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        bitmap.recycle();
        System.gc();
        return resizeBmp;
    }

    /**
     * 将Bitmap格式图片转换成file格式文件
     *
     * @param fileName
     * @param bm
     * @param format
     * @param config
     * @param quality
     * @return
     */
    public boolean saveBitmap2File(String fileName, Bitmap bm, Bitmap.CompressFormat format, Bitmap.Config config, int quality) {
        // Creates the parent directories and the file. JPEG has no alpha, so the copy is filled
        // white and the bitmap drawn over it. Unlike the four-argument version, bm is not recycled
        // here.
        File file = new File(fileName);
        File file_dir = new File(file.getParent());
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        Bitmap mbitmap = null;
        if (format == Bitmap.CompressFormat.JPEG) {
            mbitmap = bm.copy(config, true);
            Canvas canvas = new Canvas(mbitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0.0F, 0.0F, null);
        } else if (format == Bitmap.CompressFormat.PNG) {
            // PNG keeps transparency, so the copy only changes the config.
            mbitmap = bm.copy(config, true);
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            if (mbitmap != null) {
                mbitmap.compress(format, quality, fOut);
            } else {
                bm.compress(format, quality, fOut);
            }

            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fixed quality 75 and ARGB_8888. bm and its white-backed copy are recycled after writing, so
     * callers must not use bm afterwards.
     */
    public boolean saveBitmap2File(String fileName, Bitmap bm, Bitmap.CompressFormat format, boolean isShow) {
        File file = new File(fileName);
        File file_dir = new File(file.getParent());
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Bitmap mbitmap = null;
        if (format == Bitmap.CompressFormat.JPEG) {
            mbitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mbitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0.0F, 0.0F, null);
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            if (mbitmap != null) {
                mbitmap.compress(format, 75, fOut);
            } else {
                bm.compress(format, 75, fOut);
            }
            fOut.close();
            if (mbitmap != null) {
                mbitmap.recycle();
            }
            bm.recycle();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Discards the handwriting without saving, removes the layout and resets pendingPageIndex.
     */
    public void doCloseHandwriteInfo(View handwriteContainer, PDFHandWriteView handWriteView) {

        if (handwriteLayout != null) {

            handWriteView.doClearHandwriteInfo();

            rootLayout.removeView(handwriteLayout);

            handwriteLayout = null;
        }
        pendingPageIndex = -1;

    }

    /**
     * Deletes sound annotation from page
     *
     * @param ann        Annotation
     * @param audioPath  Path to audio file
     */
    public void doDeleteSoundAnnot(Annotation ann, String audioPath) {
        // Deletes the audio file first, then the annotation found at the stored point on the
        // stored page. getPageNo must be a 0-based integer string, as doSaveSoundAnnot writes it.
        if (mDocType == SPView.DocType.PDF) {
            File file = new File(audioPath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);

            if (annotation != null) {
                annotation.delete();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);
            }

        }

    }

    /**
     * The stored page and point locate the annotation; with no annotation at that point nothing is
     * deleted.
     */
    public void doDeleteTextAnnotation(Annotation ann) {
        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());
            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));
            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                annotation.delete();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);
            }
        }
    }

    /**
     * Same lookup by stored page and point as the text delete.
     */
    public void doDeleteFreeTextAnnotation(Annotation ann) {
        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());
            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));
            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                System.out.println("====date:" + annotation.getCreationDate());
                annotation.delete();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);
            }

        }
    }

    /**
     * Updates contents and date of the annotation at the stored point, rebuilds its appearance and
     * refreshes the page.
     */
    public void doUpdateTextAnnotation(Annotation ann) {

        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                annotation.setContents(ann.getAnnoContent());
                annotation.setCreationDate(ann.getCurDateTime());
                annotation.updateAppearance();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);

            }

        }
    }

    /**
     * Also converts the font colour from 0–255 channels to 0–1 and sets the font size before
     * rebuilding.
     */
    public void doUpdateFreeTextAnnotation(Annotation ann) {

        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                annotation.setContents(ann.getAnnoContent());
                annotation.setCreationDate(ann.getCurDateTime());
                int color = ann.getAnnotFontColor();
                float R = Color.red(color) / 255.0f;
                float G = Color.green(color) / 255.0f;
                float B = Color.blue(color) / 255.0f;
                annotation.setFontColor(R, G, B);
                annotation.setFontSize(ann.getAnnotFontSize());
                annotation.updateAppearance();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);

            }

        }
    }


    /**
     * Codes 1 stamp, 2 text, 4 sound and 5 free text map to subtypes; other codes keep -1.
     * Non-empty content matches annotations by title as well as type.
     */
    public ArrayList<Annotation> getAnnotationNewList(String content, int markNoteType) {
        int type = -1;

        if (mDocType == SPView.DocType.PDF) {
            if (markNoteType == 1) {
                type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
            } else if (markNoteType == 2) {
                type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();

            } else if (markNoteType == 3) {

            } else if (markNoteType == 4) {
                type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
            } else if (markNoteType == 5) {
                type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
            }

        }
        if (content != null && !content.equals("")) {
            return findAnnotations(content, type);
        } else {
            return getAnnotationsByType(type);
        }

    }

    /**
     * Uses the same code mapping as getAnnotationNewList, without the title filter.
     */
    public ArrayList<Annotation> getAnnotationList(int markNoteType) {
        int type = -1;

        if (mDocType == SPView.DocType.PDF) {
            if (markNoteType == 1) {
                type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
            } else if (markNoteType == 2) {
                type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();

            } else if (markNoteType == 3) {

            } else if (markNoteType == 4) {
                type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
            } else if (markNoteType == 5) {
                type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
            }

        }

        return getAnnotationsByType(type);
    }

    /**
     * Flags combine bits 1, 2, 4 and 8; non-PDF documents get null.
     */
    public ArrayList<Annotation> getAnnotationList(byte flags) {

        if (mDocType == SPView.DocType.PDF) {
            return getAnnotationsByFlags(flags);
        }
        return null;

    }

    /**
     * Codes other than 1 to 5 leave the slot at 0, since new int arrays start zeroed.
     */
    public ArrayList<Annotation> getAnnotationList(int array[]) {
        if (mDocType == SPView.DocType.PDF) {
            if (array == null) {
                return null;
            } else {
                int _array[] = new int[array.length];
                for (int i = 0; i < array.length; i++) {
                    if (array[i] == 1) {// 签章
                        _array[i] = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();

                    } else if (array[i] == 2) {// 文本
                        _array[i] = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();

                    } else if (array[i] == 3) {
                        _array[i] = -1;
                    } else if (array[i] == 4) {// 录音
                        _array[i] = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
                    } else if (array[i] == 5) {// 文本框
                        _array[i] = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
                    }
                }
                return getAnnotationsByTypes(_array);
            }

        }
        return null;

    }

    /**
     * The PDF path matches type exactly. The OFD path ignores type and returns every annotation
     * with its date, author, page and rect.
     */
    private ArrayList<Annotation> getAnnotationsByType(int type) {

        ArrayList<Annotation> list = new ArrayList<Annotation>();
        if (mDocType == SPView.DocType.PDF) {

            int pageSize = (int) pdfDoc.getPages().getCount();
            for (int idx = 0; idx < pageSize; idx++) {
                SPAnnotation annotation = pdfDoc.getPages().getPage(idx).loadAnnotation();
                while (annotation != null) {
                    if (annotation.getType() == type) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                    annotation = annotation.getNext();
                }
            }
        } else if (mDocType == SPView.DocType.OFD) {

            int pageSize = ofdDoc.getPages().getCount();
            for (int idx = 0; idx < pageSize; idx++) {
                KgOfdAnnotation annotation = ofdDoc.getPages().getPage(idx).loadAnnotation();
                while (annotation != null) {
                    Annotation annot = new Annotation();
                    annot.setCreateTime(annotation.getCreationDate());
                    annot.setAuthorName(annotation.getTitle());
                    annot.setPageNo(String.valueOf(annotation.getPageIndex()));
                    float[] annotRect = annotation.getAnnotRect();
                    // x and y are the first two rect values; width and height are the differences
                    // to the other two.
                    annot.setX(String.valueOf(annotRect[0]));
                    annot.setY(String.valueOf(annotRect[1]));
                    annot.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
                    annot.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
                    list.add(annot);
                    annotation = annotation.getNext();

                }
            }

        }
        return list;
    }

    // flags: 1 = stamp, 2 = text, 4 = sound, 8 = free text
    private ArrayList<Annotation> getAnnotationsByFlags(byte flags) {

        ArrayList<Annotation> list = new ArrayList<Annotation>();

        int pageSize = (int) pdfDoc.getPages().getCount();

        for (int idx = 0; idx < pageSize; idx++) {
            SPAnnotation annotation = pdfDoc.getPages().getPage(idx).loadAnnotation();
            while (annotation != null) {
                // Each bit adds only annotations of its own subtype.
                if ((flags & 1) == 1) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                }
                if ((flags & 2) == 2) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                }
                if ((flags & 4) == 4) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                }
                if ((flags & 8) == 8) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                }
                annotation = annotation.getNext();
            }
        }

        return list;
    }

    /**
     * An annotation is added once for each matching entry, so a type listed twice adds it twice.
     */
    private ArrayList<Annotation> getAnnotationsByTypes(int arrayTypes[]) {
        ArrayList<Annotation> list = new ArrayList<Annotation>();

        int pageSize = (int) pdfDoc.getPages().getCount();
        for (int idx = 0; idx < pageSize; idx++) {
            SPAnnotation annotation = pdfDoc.getPages().getPage(idx).loadAnnotation();
            while (annotation != null) {
                for (int i = 0; i < arrayTypes.length; i++) {
                    if (annotation.getType() == arrayTypes[i]) {
                        list.add(spAnnot2Annotation(annotation));
                    }
                }
                annotation = annotation.getNext();
            }
        }

        return list;
    }

	/**
	 * Same action string as SAVE_PDF_ACTION.
	 */
	private static final String ACTION_SAVE_PDF = "com.almetix.iapppdf.broadcast.savepdf";

	private View locateView;
	private int currentIndex = -1;

	/**
	 * PDF needs an exact title and type match. OFD ignores both and returns every annotation.
	 */
	private ArrayList<Annotation> findAnnotations(String title, int type) {
		ArrayList<Annotation> arrayList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				SPAnnotation tempPdfAnnot = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
				while (tempPdfAnnot != null) {
					if (tempPdfAnnot.getTitle().equals(title) && tempPdfAnnot.getType() == type) {
						arrayList.add(spAnnot2Annotation(tempPdfAnnot));
					}
					tempPdfAnnot = tempPdfAnnot.getNext();
				}
			}
		} else if (mDocType == SPView.DocType.OFD) {
			int pageCount = ofdDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				KgOfdAnnotation ofdAnnotation = ofdDoc.getPages().getPage(i).loadAnnotation();
				while (ofdAnnotation != null) {
					Annotation annotation = new Annotation();
					annotation.setCreateTime(ofdAnnotation.getCreationDate());
					annotation.setAuthorName(ofdAnnotation.getTitle());
					annotation.setPageNo(String.valueOf(ofdAnnotation.getPageIndex()));
					float[] floats = ofdAnnotation.getAnnotRect();
					annotation.setX(String.valueOf(floats[0]));
					annotation.setY(String.valueOf(floats[1]));
					annotation.setWidth(String.valueOf((floats[2] - floats[0])));
					annotation.setHeight(String.valueOf((floats[3] - floats[1])));
					arrayList.add(annotation);
					ofdAnnotation = ofdAnnotation.getNext();
				}
			}
		}

		return arrayList;
	}
	

	/**
	 * Creates the field, attaches it to the page with the given rect and refreshes only the
	 * document page; the view is not refreshed.
	 */
	public void addField(SPFields.FieldType fieldType, int pageIndex, float[] rect, String fieldName) {
		if (pdfDoc != null) {
			SPField field = pdfDoc.getFields().createFormField(fieldType);
			field.setName(fieldName);
			pdfDoc.getPages().getPage(pageIndex).addField(field).setRect(rect);
			pdfDoc.refreshPage(pageIndex, false);
		}
	}

	/**
	 * Returns the values of text fields that are neither read-only nor invisible, in field order;
	 * non-PDF gives null.
	 */
	public ArrayList<String> getAllFieldContent() {
		ArrayList<String> arrayList;
		if (mDocType == SPView.DocType.PDF) {
			arrayList = new ArrayList<String>();
			ArrayList<SPField> listfields = getAllTextField();
			if (listfields.size() == 0)
				return arrayList;
			for (int i = 0; i < listfields.size(); i++)
				arrayList.add(listfields.get(i).getValue());
		} else
			return null;
		return arrayList;
	}

	/**
	 * Returns the value of the first field with that exact name, or null when none matches or the
	 * type is not PDF.
	 */
	public String getFieldContent(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			if (fieldName == null) {
				return null;// 异常
			}
			SPField field = pdfDoc.getFields().getRootField();
			while (field != null) {
				if (field.getName().equals(fieldName)) {
					return field.getValue();
				}
				field = field.getNext();
			}
		} else
			return null;// 异常

		return null;
	}

	/**
	 * Only PDF can report true.
	 */
	public boolean hasFieldInDocument(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPField> listFields = findFieldsByName(fieldName);
			return (listFields.size() != 0);
		}
		return false;
	}

	/**
	 * Returns every field with the exact name; non-PDF gives null rather than an empty list.
	 */
	private ArrayList<SPField> findFieldsByName(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			SPField field = pdfDoc.getFields().getRootField();
			ArrayList<SPField> arrayList = new ArrayList<SPField>();
			while (field != null) {
				if (field.getName().equals(fieldName)) {
					arrayList.add(field);
				}
				field = field.getNext();
			}
			return arrayList;
		}
		return null;
	}

	/**
	 * 获取文档中所有的文本域
	 */
	private ArrayList<SPField> getAllTextField() {
		// Walks the field list and keeps text fields that can be edited and are shown.
		SPField field = pdfDoc.getFields().getRootField();
		ArrayList<SPField> arrayList = new ArrayList<SPField>();
		while (field != null) {
			if (field.getType() == SPFields.FieldType.TEXT.ordinal() && !field.isReadOnly() && !field.isInvisible()) {
				arrayList.add(field);
			}
			field = field.getNext();
		}
		return arrayList;
	}

	/**
	 * 设置指定文本域内容
	 * 
	 * @param fieldName
	 * @param fieldContent
	 */
	public void setFieldContent(String fieldName, String fieldContent) {
		// Sets only the first field with that name and refreshes the document page, not the view.
		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPField field = pdfDoc.getFields().getRootField();
				while (field != null) {
					if (field.getName().equals(fieldName)) {
						field.setValue(fieldContent);
						int pageIndex = field.getPageIndex();
						pdfDoc.refreshPage(pageIndex, false);
						return;
					}
					field = field.getNext();
				}
			}
		}
	}

	/**
	 * 删除所有的印章批注
	 */
	public void deleteAllStampAnnot() {
		// Matches are gathered before any delete, so each page's walk over getNext finishes first.
		// No page is refreshed.
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getType() == (SPAnnotSubtype.SP_ANNOT_STAMP).ordinal())
						arrayList.add(annotation);
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}

	/**
	 * 删除所有的注释
	 * 
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注 5 自由文本
	 */
	public void deleteAllAnnotations(int type) {
		// PDF deletes only the current user's annotations of the mapped type; with timeLine set,
		// only those the view judges to come after it. OFD deletes every annotation whatever the
		// type and marks the document modified.
		if (mDocType == SPView.DocType.PDF) {
			if (type == 1) {
				type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			} else if (type == 2) {
				type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			} else if (type == 3) {
				type = -1;
			} else if (type == 4) {
				type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			} else if (type == 5) {
				type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getType() == type && annotation.getTitle().equals(getUserName())) {
						String timeline = timeLine;
						if (!TextUtils.isEmpty(timeline)) {
							if (pdfView.isTimeAfterTimeLine(timeline, annotation.getCreationDate())) {
								arrayList.add(annotation);
							}
						} else {
							arrayList.add(annotation);
						}

					}
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		} else if (mDocType == SPView.DocType.OFD) {
			KgOfdAnnotation annotation = null;
			ArrayList<KgOfdAnnotation> arrayList = new ArrayList<KgOfdAnnotation>();
			int pageCount = ofdDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = ofdDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					arrayList.add(annotation);
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).deleteAnnot();
				ofdDoc.setModified(true);
			}

		}
	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注
	 */
	public void setAllAnnotationsVisible(boolean visible, int type) {
		// The flag is inverted because setInvisible takes true to hide. Here code 5 maps to -1,
		// unlike in deleteAllAnnotations.
		visible = !visible;
		if (type == 1) {
			type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		} else if (type == 2) {
			type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		} else if (type == 4) {
			type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		} else {
			type = -1;
		}
		SPAnnotation annotation = null;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
			while (annotation != null) {
				if (annotation.getType() == type) {
					annotation.setInvisible(visible);
				}
				annotation = annotation.getNext();
			}
			pdfDoc.refreshPage(i, false);
		}

	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param positionName
	 *            批注用户
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注
	 */
	public void setAnnotationsVisible(boolean visible, String positionName, int type) {
		// The same inversion, and annotations must also have the given title.
		visible = !visible;
		if (type == 1) {
			type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		} else if (type == 2) {
			type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		} else if (type == 4) {
			type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		} else {
			type = -1;
		}
		SPAnnotation annotation = null;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
			while (annotation != null) {
				if (annotation.getTitle().equals(positionName) && annotation.getType() == type) {
					annotation.setInvisible(visible);
				}
				annotation = annotation.getNext();
			}
			pdfDoc.refreshPage(i, false);
		}
	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param positionName
	 *            批注用户
	 */
	public void setAnnotationsVisible(boolean visible, String positionName) {
		// Hides or shows every annotation with the given title, of any type, refreshing each page.
		if (mDocType == SPView.DocType.PDF) {
			visible = !visible;
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getTitle().equals(positionName)) {
						annotation.setInvisible(visible);
					}
					annotation = annotation.getNext();
				}
				pdfDoc.refreshPage(i, false);
			}
		}
	}

	/**
	 * 设置签名不可见 (根据唯一标识进行隐藏或显示)
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param uniqueIdentifier
	 *            批注唯一标识
	 */
	public void setAnnotationsVisibleByUnique(boolean visible, String uniqueIdentifier) {
		// Matches by unique name, so one signature spread over several pages toggles together.
		if (mDocType == SPView.DocType.PDF) {
			visible = !visible;
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getUniqueName().equals(uniqueIdentifier)) {
						annotation.setInvisible(visible);
					}
					annotation = annotation.getNext();
				}
				pdfDoc.refreshPage(i, false);
			}
		}
	}

	/**
	 * 设置注释是否不可移动
	 * 
	 * @param value
	 *            false可移动 true 不可移动
	 */
	public void setAllAnnotationsOnlyRead(boolean value) {
		// Sets the read-only flag on every annotation; no page is refreshed.
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					annotation.setReadOnly(value);
					annotation = annotation.getNext();
				}
			}
		}
	}

	/**
	 * 设置注释是否不可移动
	 * 
	 * @param value
	 *            false可移动 true 不可移动
	 * @param type
	 *            注释类型
	 */
	public void setAnnotationsOnlyRead(boolean value, int type) {
		// type here is a raw subtype ordinal, not a 1 to 5 code.
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getType() == type) {
						annotation.setReadOnly(value);
					}
					annotation = annotation.getNext();
				}
			}
		}
	}

	/**
	 * Deletes every annotation with that unique name across all pages, collecting them first.
	 */
	public void deleteAnnotWithUniqueName(String uniqueName) {//根据批注唯一标识进行删除
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getUniqueName().equals(uniqueName)) {
						arrayList.add(annotation);
					}
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}
	/**
	 * 根据签名标识进行删除
	 */
	public void deleteAnnotWithId(String annotId) {
		// Deletes every annotation whose id equals annotId, collecting them first.
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getAnnotID().equals(annotId)) {
						arrayList.add(annotation);
					}
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}

	/**
	 * 根据签名标识进行更新签名位置
	 */
	public void updateAnnotRect(String annotId, int pageIndex, int x, int y) {
		// Moves the first annotation on that page with a matching id to x,y, keeping its size:
		// rect 100,100–200,150 moved to 300,400 becomes 300,400–400,450. TextUtils.equals also
		// matches two nulls.
		if (mDocType == SPView.DocType.PDF) {
			
			SPAnnotation annotation = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
			
			while (annotation != null) {
				if (TextUtils.equals(annotation.getAnnotID(), annotId)) {
					break;
				}
				annotation = annotation.getNext();
			}
			if (annotation == null) {
				return;
			}
			SPRect rect = annotation.getRect();
			float width = rect.width();
			float height = rect.height();
			float[] rect2 = new float[4];
			rect2[0] = x;
			rect2[1] = y;
			rect2[2] = x + width;
			rect2[3] = y + height;
			annotation.setRect(rect2);
			annotation.updateAppearance();
			pdfDoc.refreshPage(pageIndex, false);

			pdfView.refresh(pageIndex);
		}
	}

	public int pageIndexFromPoint(float x, float y) {
		return pdfView.pageIndexFromPoint(x, y);
	}

	/**
	 * Converts in place on the given page from view to user coordinates.
	 */
	public void coordinateViewToUser(int pageIndex, PointF pointF) {
		pdfView.coordinateViewToUser(pageIndex, pointF);
	}

	/**
	 * 修改指定注释的内容
	 */
	public void updateTextAnnotContent(String annotId, String contents) {
		// Changes contents of every matching annotation, without rebuilding appearance or
		// refreshing.
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (TextUtils.equals(annotation.getAnnotID(), annotId)) {
						annotation.setContents(contents);
					}
					annotation = annotation.getNext();
				}
			}
		}
	}

	public void showThumnailsView(int type, View rootView, int currentPage, int docType, boolean isSuccess) {
	}

	public void removeThumnailsView() {
	}

	/** 版权ID */
	private String copyRight;

	public void documentSetting() {
	}

	/**
	 * Goes straight to the view when it exists; otherwise it is stored in the base field until the
	 * view is created.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener mListener) {
		if (pdfView != null)
			pdfView.setOnPageChangeListener(mListener);
		else {
			onPageChangeListener = mListener;
		}
	}

	/**
	 * 设置文档加载完成监听器
	 */
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener onPageLoadFinishListener) {
		// Same deferral as setOnPageChangeListener.
		if (pdfView != null)
			pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
		else {
			this.onPageLoadFinishListener = onPageLoadFinishListener;
		}
	}

	/**
	 * 添加保存文档监听器
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener onSingleViewSaveListener) {
		if (pdfView != null)
			pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
		else {
			this.onSingleViewSaveListener = onSingleViewSaveListener;
		}
	}

	public void setOnViewMovedListener(OnViewMovedListener onViewMovedListener) {
		if (pdfView != null)
			pdfView.setOnViewMovedListener(onViewMovedListener);
		else {
			this.onViewMovedListener = onViewMovedListener;
		}
	}

	/**
	 * The listener that notifyLocateResult calls when a placement is saved or cancelled.
	 */
	public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener listener) {
		this.locateOkListener = listener;
	}

	public String getCopyRight() {
		return copyRight;
	}

	/**
	 * 获取用户名
	 * 
	 * @return the mUserName
	 */
	public String getUserName() {

		return mUserName;
	}

	/**
	 * 设置版权ID
	 * 
	 * @param copyRight
	 *            the copyRight to set
	 */
	public void setCopyRight(String copyRight) {
		this.copyRight = copyRight;
	}

	/**
	 * 设置用户名
	 * 
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {

		mUserName = userName;
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}

	public String getCustomType() {
		return customType;
	}

	/**
	 * 设置保存实时改变矢量数据设置
	 * 
	 * @param saveRelativeVector
	 *            the saveRelativeVector to set
	 */
	public void setSaveRelativeVector(boolean saveRelativeVector) {
		// Stored in refreshAfterSave, which the pen-layout save paths pass on.
		this.refreshAfterSave = saveRelativeVector;
	}

	public int getDocType() {
		return mDocType.ordinal();
	}

	/**
	 * 设置是否开启批注锁定功能
	 * @param isLock
	 */
	public void setAnnotLocked(boolean isLock) {
		if(pdfView != null){
			pdfView.setAnnotLock(isLock);
		}
	}

	/**
	 * 唯一标识
	 * 
	 * @param mUniqueName
	 *            the mUniqueName to set
	 */
	public void setUniqueName(String mUniqueName) {
		// mUniqueName is static, so the value is shared by every instance of this view.
		IAppPDFView.mUniqueName = mUniqueName;
	}

	/**
	 * Together with vectorSign, this decides whether pen type 0 ink is saved as vector data.
	 */
	public void setSupportEbenT7Mode(boolean customSignature) {
		this.isCustomSignMode = customSignature;

	}

	public void setVectorSign(boolean isUsed) {
		this.vectorSign = isUsed;
	}

	/**
	 * Stored here and pushed to the view when it exists; deleteAllAnnotations uses it as a cutoff.
	 */
	public void setTimeLine(String time) {
		this.timeLine = time;
		if(pdfView != null){
			pdfView.setTimeLine(timeLine);
		}
	}

	private String offlineUrl;
	public void setOfflineUrl(String offlineUrl) {
		this.offlineUrl = offlineUrl;
	}


	private void applyListeners() {
		AppRegister.DEBUG = true;
		if (mDocType == SPView.DocType.PDF) {// pdf
			AppRegister.requestCheckOfdType = false;
		} else {// ofd
			AppRegister.requestCheckOfdType = true;
		}
		final AppRegister register = new AppRegister(getContext(), getCopyRight(), "1", "", "用户名:iAppPDF4.0", offlineUrl) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			}
		};
		register.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				register.closeDialog((Activity) mContext);
			}
		});
	}

	/**
	 * Opens into a new document; only result 0 replaces the one shown, and the result is returned
	 * either way.
	 */
	private int openPdf(String path) {
		super.setDocType(SPView.DocType.PDF);
		applyListeners();

		SPDocument document = new SPDocument();
		int result = (int) document.open(path);
		if (result == 0) {
			System.out.println("====pdf result: " + result);
			super.setDocument(document);
			super.showDocument();
		} else {
			document.close();
		}
		return result;
	}

	/**
	 * Opens with the fixed OFD font path; only result 0 shows the new document.
	 */
	private int openOfd(String path) {
		super.setDocType(SPView.DocType.OFD);
		applyListeners();

		KgOfdDocument document = new KgOfdDocument();
		int result = (int) document.open(path, OFD_FONT_PATH);
		if (result == 0) {

			super.setDocument(document);
			super.showDocument();
		}

		return result;
	}

	/**
	 * Reuses pdfDoc in place and rebuilds the view with the second flag true.
	 */
	private int reloadPdf(String path) {
		super.setDocType(SPView.DocType.PDF);

		if (pdfDoc != null) {
			pdfDoc.close();
		} else {
			pdfDoc = new SPDocument();
		}
		int result = (int) pdfDoc.open(path);
		if (result == 0 && pdfView != null) {
			pdfView.reLoadView(readMode, true);
		}
		return result;
	}

	/**
	 * Reuses ofdDoc in place; the scroll position is read before the reload and applied again
	 * after it.
	 */
	private int reloadOfd(String path) {
		super.setDocType(SPView.DocType.OFD);
		if (ofdDoc != null) {
			ofdDoc.closeDocument();
		} else {
			ofdDoc = new KgOfdDocument();
		}
		int result = (int) ofdDoc.open(path, OFD_FONT_PATH);
		if (result == 0 && pdfView != null) {
			// 重新加载后恢复原滚动位置
			int x = pdfView.getScrollX();
			int y = pdfView.getScrollY();
			 pdfView.reLoadView(readMode, false);
			pdfView.scrollTo(x, y);

		}
		return result;
	}

    // 横屏
    public void setScreenLand(){
    }
   // 竖屏
	public void setScreenPort(){
	}
	
	public void setPageListenerFlag() {
	}

   public void showAnnotInfo(String[] str,String date){
	   
   }
}
