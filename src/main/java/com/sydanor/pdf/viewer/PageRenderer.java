package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * Draws the content of a page view: the part of the page given in unit coordinates (0,0,1,1 is
 * the whole page) is rendered by the engine off the UI thread, at the page's current size in
 * view pixels, and drawn into the page rectangle. Until a new rendering is ready the old bitmap
 * is drawn stretched to the new rectangle.
 */
class PageRenderer {
	private final SPView view;
	private final RectF part;
	private final PageHandwritingView page;
	private Bitmap bitmap;
	// Set when the bitmap no longer matches the page: its size changed or its content was edited
	private boolean dirty = true;
	private AsyncTask<Void, Void, Bitmap> renderTask;

	PageRenderer(SPView view, RectF part, PageHandwritingView page, int level, PageRenderer parent, PageConfig config) {
		this.view = view;
		this.part = part;
		this.page = page;
	}

	void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, partRect(), null);
		}
	}

	/**
	 * Renders a visible page that has no up-to-date bitmap, and frees the bitmap of a page that
	 * is out of view.
	 */
	void refresh() {
		if (!page.isInView()) {
			if (renderTask != null) {
				renderTask.cancel(false);
				renderTask = null;
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			return;
		}
		if ((bitmap == null || dirty) && renderTask == null) {
			startRender();
		}
	}

	/**
	 * Throws the current rendering away and renders the page again, after its content changed.
	 */
	void redraw() {
		dirty = true;
		refresh();
	}

	void onPageRectChanged() {
		RectF rect = partRect();
		if (bitmap == null || bitmap.getWidth() != Math.round(rect.width()) || bitmap.getHeight() != Math.round(rect.height())) {
			dirty = true;
		}
	}

	private RectF partRect() {
		RectF pageRect = page.getPageRect();
		return new RectF(pageRect.left + part.left * pageRect.width(), pageRect.top + part.top * pageRect.height(),
				pageRect.left + part.right * pageRect.width(), pageRect.top + part.bottom * pageRect.height());
	}

	private void startRender() {
		dirty = false;
		final int pageIndex = page.pageIndex;
		final RectF pageRect = page.getPageRect();
		// The part in pixels of the whole page at the current size. The engine takes the scale as
		// points to pixels times 72 for PDF and millimetres to pixels times 25.4 for OFD.
		final Rect rect = new Rect(Math.round(part.left * pageRect.width()), Math.round(part.top * pageRect.height()),
				Math.round(part.right * pageRect.width()), Math.round(part.bottom * pageRect.height()));
		final float scale = page.getPageScale() * view.getZoom();
		if (rect.isEmpty())
			return;
		renderTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (view.mDocType == SPView.DocType.OFD)
					return view.getOFDDocument().drawPageByRect(pageIndex, rect, scale * 25.4f);
				return view.getDocument().renderPageToBitmap(pageIndex, scale * 72f, rect);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				renderTask = null;
				if (bitmap != null)
					bitmap.recycle();
				bitmap = result;
				view.invalidate();
				// The page changed again while it was rendering
				if (dirty)
					refresh();
			}

			@Override
			protected void onCancelled(Bitmap result) {
				if (result != null)
					result.recycle();
			}
		};
		renderTask.execute();
	}
}
