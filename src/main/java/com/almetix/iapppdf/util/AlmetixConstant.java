package com.almetix.iapppdf.util;

import android.graphics.RectF;
import android.os.Environment;

import com.sydanor.pdf.core.SPDocument;
import com.almetix.iapppdf.OutlineLink;

import java.util.ArrayList;

/**
 * Shared paths and the document operations of the reader view (IAppPDFView implements it).
 */
public interface AlmetixConstant {

	/**
	 * The app's working folder on external storage, without a trailing slash. Temporary files go
	 * in FILEDIR_PATH + "/tempsignatures/".
	 */
	String FILEDIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/iAppPDF";

	/**
	 * Folder of fonts handed to the OFD engine when an OFD document is opened.
	 */
	String OFD_FONT_PATH = FILEDIR_PATH + "/fonts";

	// Open, reopen and close

	int openDocument(String path);

	int reOpenDocument(String path);

	int reOpenAuthenticateDocument(String path, String password);

	int openAuthenticateDocument(String path, String password);

	int openDocument(byte[] bytes);

	int openDocumentWithFont(String path, String[] fontPaths);

	void setReadMode(int mode);

	int getReadMode();

	SPDocument getDocument();

	int saveDocument();

	void refreshDocument();

	boolean isDocumentModified();

	int saveAsDocument(String path);

	void closeDocument();

	void printDocument();

	boolean encryptionDocument(String password);

	void decryptionDocument();

	float getDocumentZoom();

	void setDocumentZoom(float zoom);

	// Outline and search

	ArrayList<OutlineLink> getOutlineList();

	void gotoOutlineItem(OutlineLink outlineLink);

	ArrayList<RectF> searchText(String searchText, int searchPage);

	int searchTextNext(boolean highlight);

	int searchTextPrevious(boolean highlight);

	void stopSearchText();

	// Pages

	int getPageCount();

	int getCurrentPageNo();

	void jumpToPage(int page);

	void setPageZoom(float zoom);

	void setMaxPageZoom(float maxZoom);

	float getPageZoom();

	void refreshPage(int page);

	void addBlankPage(int page);

	// Annotations

	void insertHandWriteAnnotation(int pageNo, float x, float y, float width, float height, String path, String title, String subject,
			int htColor, String button, String onlyIdentifier, String date);

	void insertTextAnnotation(int pageNo, float x, float y, String content, String title, String createTime, String annotID);
}
