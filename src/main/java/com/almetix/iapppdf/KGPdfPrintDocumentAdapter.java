/*
 * Connects the view to Android's print framework. The framework calls onLayout first; it stores
 * the chosen attributes and reports the fixed page count. onWrite then builds a PrintedPdfDocument
 * from those stored attributes, draws each page through the view and writes the result to the
 * destination descriptor. onWrite relies on onLayout having run, because attributes is set only
 * there.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints the open document: every page is taken from the view as a bitmap (pageToBitmap) and
 * drawn, scaled to fit and centred, on a page of the chosen paper.
 */
public class KGPdfPrintDocumentAdapter extends PrintDocumentAdapter {

	private final Context context;
	private final IAppPDFView view;
	/**
	 * Fixed at construction and used both as the declared page count and as the bound of the write
	 * loop.
	 */
	private final int pageCount;
	private PrintAttributes attributes;

	public KGPdfPrintDocumentAdapter(Context context, IAppPDFView view, int pageCount) {
		this.context = context;
		this.view = view;
		this.pageCount = pageCount;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
			CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}
		attributes = newAttributes;
		PrintDocumentInfo info = new PrintDocumentInfo.Builder("iAppPDF_print.pdf")
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.setPageCount(pageCount)
				.build();
		// The second argument tells the framework the layout changed; it is true whenever the
		// attributes differ, which makes the framework ask for a new write.
		callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
			CancellationSignal cancellationSignal, WriteResultCallback callback) {
		PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
		try {
			// Every page is written whatever ranges were requested, which is why ALL_PAGES is
			// reported afterwards.
			for (int i = 0; i < pageCount; i++) {
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
					return;
				}
				PdfDocument.Page page = document.startPage(i);
				Bitmap bitmap = view.pageToBitmap(i);
				// When the view gives no bitmap, the page is still started and finished, so it
				// comes out blank and the page count stays right.
				if (bitmap != null) {
					drawFitted(page.getCanvas(), page.getInfo().getContentRect(), bitmap);
				}
				document.finishPage(page);
			}
			FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
			document.writeTo(out);
			out.close();
			callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
		} catch (IOException e) {
			// An IOException from writing is reported as a failure with its text, and finally
			// still closes the document.
			callback.onWriteFailed(e.toString());
		} finally {
			document.close();
		}
	}

	private static void drawFitted(Canvas canvas, Rect area, Bitmap bitmap) {
		// With a 500 by 800 content area and a 1000 by 1000 bitmap, scale is min(0.5, 0.8) = 0.5,
		// giving 500 by 500, with left offset 0 and top offset 150.
		float scale = Math.min((float) area.width() / bitmap.getWidth(),
				(float) area.height() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = area.left + (area.width() - w) / 2;
		float top = area.top + (area.height() - h) / 2;
		canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), null);
	}
}
