/*
 * Draws one document page and captures handwriting on it. drawPage paints a white background, the
 * renderer's output, optional signature-field and search highlights, and an off-screen cache
 * bitmap of strokes scaled by the current zoom. Touch events become page-local points that
 * addPoint smooths into Bezier segments; addBezier stamps each segment into the cache at zoom 1
 * and records the points in the current stroke, which onTouchUp appends to strokes. The strokes
 * list is what everything else rebuilds from, so the cache can be dropped at any time and
 * regenerated by redrawStrokes. Erasing removes whole strokes, or edits stamp annotations when
 * there are none, and strokes can be saved as a stamp annotation or a JPEG.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPBezier;
import com.sydanor.pdf.handwriting.SPControlTimedPoints;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPStrokeInfo;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Holds both the page's display state and its in-progress handwriting, so the touch and erase
 * methods share pointBuffer, currentStroke, bitmapCache and invalidRect; only redrawStrokes and
 * drawPage's cache release lock on this, since redrawStrokes may run on a background task.
 */
public class PageHandwritingView{
	private SPView view;
	private PageRenderer renderer;
	/**
	 * Page rectangle in view pixels at the current zoom; touch coordinates minus its left and top
	 * give page-local coordinates.
	 */
	RectF pageRect;
	private RectF unzoomedRect;
	private float pageScale;
	private final Paint whitePaint = createBackgroundPaint();
	private final Paint highlightPaint = createHighlightPaint();
	private final Paint searchPaint = createSearchPaint();
	private final Paint currentSearchPaint = createCurrentSearchPaint();
	/**
	 * Two-point scratch buffer reused for every field rectangle conversion in refreshFieldRects
	 * and loadUnsignedFields.
	 */
	private final float[][] fieldCoords = new float[2][2];
	private final Paint textPaint = createTextPaint();
	private ArrayList<RectF> unsignedFieldRects = new ArrayList<RectF>();
	private ArrayList<RectF> fieldRects = new ArrayList<RectF>();
	private RectF previousRect;
	private float pageWidth;
	private float pageHeight;


	private boolean busy = false;  
	/**
	 * Most recent background rebuild started by drawPage; redrawStrokes checks it for cancellation
	 * between points.
	 */
	private AsyncTask<Void, Void, Void> renderTask;
	private Paint eraserPaint = createClearPaint();
	private Canvas bitmapCanvas;
	/**
	 * Half the side of the square erase box in cache pixels, so 10 gives a 20 by 20 box around the
	 * touch.
	 */
	private int eraserRadius = 10;
	/**
	 * Replaced by onEraseDown, unioned by each onEraseMove and onEraseUp, then tested against
	 * stroke points on onEraseUp.
	 */
	Region eraseRegion = new Region();
	public int strokeColor = Color.BLACK;
	/**
	 * 0 draws round points, 1 and 2 draw the stamp bitmap, 3 only sets alpha in drawStrokePoint.
	 */
	public int penType = 0;
	public float minWidth = 0f;
	/**
	 * Width per unit of pressure, and twice this value pads every bounding box so thick strokes
	 * stay inside it.
	 */
	public float strokeRadius = 5f;
	private Paint strokePaint = createStrokePaint();
	/**
	 * Completed strokes whose points are in cache coordinates, that is page-local pixels divided
	 * by zoom.
	 */
	public LinkedList<SPStrokeTimedPoint> strokes = new LinkedList<SPStrokeTimedPoint>();
	private boolean boundsEmpty = true;
	/**
	 * Box spanning the down point and the latest points of the gesture, reset by expandInvalidRect
	 * and widened by expandDirtyRect.
	 */
	public RectF dirtyRect = new RectF();
	/**
	 * Padded bounds of all drawn points in cache coordinates; it sets the saved annotation's
	 * rectangle and the exported image crop.
	 */
	private RectF invalidRect = new RectF();
	/**
	 * Ring of the four latest input points, indexed by pointCount % 4.
	 */
	private SPTimedPoint[] pointBuffer = new SPTimedPoint[4];;

	/**
	 * Reused on every point so drawing allocates no curve objects; computeControlPoints writes
	 * into controlPair1 and controlPair2, which wrap lastPoint1/2 and nextPoint1/2.
	 */
	private SPBezier currentBezier = new SPBezier(null, null, null, null);
	private SPTimedPoint midPoint1 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPTimedPoint midPoint2 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPTimedPoint controlTemp = new SPTimedPoint(0, 0, 0, 0,0);
	private SPTimedPoint lastPoint1 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPTimedPoint lastPoint2 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPControlTimedPoints controlPair1 = new SPControlTimedPoints(lastPoint1, lastPoint2);
	private SPTimedPoint nextPoint1 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPTimedPoint nextPoint2 = new SPTimedPoint(0, 0, 0, 0,0);
	private SPControlTimedPoints controlPair2 = new SPControlTimedPoints(nextPoint1, nextPoint2);
	/**
	 * Multiplier applied to widths when drawing; addBezier resets it to the page scale after each
	 * point, and updateMatrices sets it to pageScale times lastZoom.
	 */
	private float realZoom = 1;
	private SPStrokeTimedPoint currentStroke;
	/**
	 * Loaded on the first down with pen type 1 or 2 and then kept, so later strokes of either type
	 * reuse it.
	 */
	private Bitmap stampBitmap;
	private float[] matrixValues = new float[9];
	private int pointCount;
	/**
	 * ARGB bitmap sized from unzoomedRect; null while off screen or after erasing, saving or
	 * clearing, and bitmapCanvas draws into it.
	 */
	public Bitmap bitmapCache;
	public RectF boundsRect = new RectF();
	private boolean hasStamp = false;
	private ArrayList<AnnotationHolder> annotations = new ArrayList<AnnotationHolder>();
	private float downX, downY;
	/**
	 * Width at the end of the previous curve, used as the start width of the next one so thickness
	 * changes smoothly.
	 */
	private float lastWidth;
	/**
	 * Both matrices are rebuilt and inverted by updateMatrices before each mapping call.
	 */
	private Matrix pageMatrix;
	private Matrix viewMatrix;
	int pageIndex;

	private static final String TAG = "SPPageView";

	/**
	 * The renderer starts with a unit rectangle; the real page rectangle arrives later through
	 * setPageRect, which also must run before ensureBitmap can size the cache.
	 */
	PageHandwritingView(SPView v, int pageIndex, PageConfig config) {

		this.view = v;
		this.pageIndex = pageIndex;

		this.renderer = new PageRenderer(this.view, new RectF(0f, 0f, 1f, 1f),this, 1, null, config);

		// Zero differs from any real zoom, so the first refreshFieldRects while visible always
		// rebuilds the field rectangles.
		lastZoom = 0;
		
		if (this.view.mDocType == SPView.DocType.OFD) {
			// OFD documents draw with a much thinner pen than the default radius of 5.
			strokeRadius = 1;
		}

	}

	/**
	 * unzoomedRect is the page rectangle at zoom 1, and ensureBitmap sizes the cache from it. For
	 * example, a page 1200 px wide at zoom 2 gives a 600 px wide cache. For page 0, left and top
	 * are pinned to 0.
	 */
	void setPageRect(RectF newPageRect) {
		// After the first call previousRect is never null; it equals the new rectangle then.
		previousRect = pageRect;
		pageRect = newPageRect;
		if (previousRect == null)
			previousRect = pageRect;

		if (this.view.getZoom() == 1.0) {
			unzoomedRect = newPageRect;
		} else {
			float left, right, top, bottom;
			left = right = top = bottom = 0f;
			float zoom = this.view.getZoom();
			if (this.pageIndex == 0){	
				right = pageRect.right/zoom;
				bottom = pageRect.bottom/zoom;
				left = 0f;
				top = 0f;	
			} else {
				left = pageRect.left/zoom;
				right = pageRect.right/zoom;
				top = pageRect.top/zoom;
				bottom = pageRect.bottom/zoom;				
			}
			unzoomedRect = new RectF(left, top, right, bottom);
		}
		// The renderer is notified only after unzoomedRect is updated.
		this.renderer.onPageRectChanged();		
	}
	
	public RectF getPageRect() {
		return pageRect;
	}
	
	public RectF getUnzoomedRect() {
		return unzoomedRect;
	}

	/**
	 * For example a page height of 800 with pageScale 0.5 at zoom 2 gives 800.
	 */
	public float getScaledHeight(float zoom) {
		return pageHeight * pageScale * zoom;
	}

	public float getScaledWidth(float zoom) {
		return pageWidth * pageScale * zoom;
	}

	/*
	 * Information from the page that does not depend on the rendering zoom.
	 */

	public int getPixelTop() {
		return Math.round(pageRect.top);
	}

	public int getPixelBottom() {
		return Math.round(pageRect.bottom);
	}

	public int getPixelLeft() {
		return Math.round(pageRect.left);
	}

	public int getPixelRight() {
		return Math.round(pageRect.right);
	}

	/*
	 * Information from the current rendering that keeps changing with zoom.
	 */

	public void drawPage(Canvas canvas) {

		// An off-screen page stops any pending rebuild and gives up its cache bitmap, under the
		// lock a running rebuild holds. The cache is recreated later from strokes, which remain
		// the source of truth.
		if (!isInView()) { 
			if(renderTask != null){
				if(renderTask.getStatus() != AsyncTask.Status.FINISHED){
					renderTask.cancel(false);
				}
			}

			synchronized (this) {
				if(bitmapCache != null){
					bitmapCache.recycle();
					bitmapCanvas = null;
					bitmapCache = null;
					System.gc();
				}
			}
			return;
		}
		
		// Read once so the cache scaling and the search highlights use the same zoom.
		float zoom = this.view.getZoom();
		
		// The white fill goes first so the renderer output and the transparent cache are drawn
		// over it.
		canvas.drawRect(pageRect, whitePaint);
		renderer.draw(canvas);

		if (view.isHighLightField) {
			// Form field boxes are drawn only while the view still lists fields for this page;
			// unsigned signature fields are drawn regardless.
			if (view.mFieldsRect.containsKey(pageIndex)) {
				for (int i = 0; i < fieldRects.size(); i++) {
					canvas.drawRect(fieldRects.get(i), highlightPaint);
				}
			}
			
			for(int i = 0; i < unsignedFieldRects.size(); i++){
				RectF field = unsignedFieldRects.get(i);
				canvas.drawRect(field, highlightPaint);
				// The label is drawn at the field's bottom-left corner, then the same paint
				// outlines the field with a dash pattern.
				canvas.drawText("在此处签名", field.left, field.bottom, textPaint);
				
				float[] intervals = { 5, 5, 5, 5 };
				textPaint.setPathEffect(new DashPathEffect(intervals, 1));
				canvas.drawRect(field, textPaint);
				// textPaint is shared with drawText, so the dash effect is removed right after the
				// outline.
				textPaint.setPathEffect(null);
			}
		}
		
		//Render by zoom and draw stamp annotation image and draw handwriting
		if(bitmapCache != null){
			// The cache holds zoom 1 pixels, so it is scaled by zoom and then moved to the page's
			// corner; at zoom 2 a 600 pixel wide cache covers 1200 view pixels.
			if(zoom != 1.0){
				Matrix md = new Matrix();
				md.setScale(zoom, zoom);
				md.postTranslate(pageRect.left, pageRect.top);
				canvas.drawBitmap(bitmapCache, md, null);
			}else{
				canvas.drawBitmap(bitmapCache, pageRect.left, pageRect.top, null);
			}
			
		}else{
			// Without a cache the strokes are rebuilt off the UI thread, and onPostExecute
			// invalidates the view so the next draw finds the cache.
			if(strokes.size() != 0){
				renderTask = new AsyncTask<Void, Void, Void>(){
	
					@Override
					protected Void doInBackground(Void... params) {
						redrawStrokes();
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						view.invalidate();
					}
					
				};
				
				renderTask.execute();
			}	
		}
		
		//draw search text highlight mask
		drawSearchHighlights(zoom, canvas);
	}
	
	/**
	 * All search hits on this page are filled at alpha 50 and the current hit at alpha 100; a
	 * nonzero view.highLightColor supplies the RGB, otherwise the paints keep their default green.
	 */
	private void drawSearchHighlights(float zoom, Canvas canvas){
		if (view.mSearchTextRect.containsKey(pageIndex)) {

			if (view.highLightColor != 0) {
				int red = Color.red(view.highLightColor);
				int green = Color.green(view.highLightColor);
				int blue = Color.blue(view.highLightColor);
				searchPaint.setARGB(50, red, green, blue);
			}

			ArrayList<RectF> searchRect = view.mSearchTextRect.get(pageIndex);
			int count = searchRect.size();
			for (int i = 0; i < count; i++) {
				canvas.drawRect(searchRect.get(i), searchPaint);
			}
		}

		if (view.mCurrRect != null) {
			if (view.highLightColor != 0) {
				int red = Color.red(view.highLightColor);
				int green = Color.green(view.highLightColor);
				int blue = Color.blue(view.highLightColor);
				currentSearchPaint.setARGB(100, red, green, blue);
			}

			Log.i(TAG, "====searchRect before: " + view.mCurrRect);
			RectF searchRect = view.mCurrRect;

			Log.i(TAG, "====searchRect after: " + searchRect);
			canvas.drawRect(searchRect, currentSearchPaint);
		}
	}
	
	/**
	 * DST_IN with alpha 0 multiplies the destination alpha by zero, so every shape drawn with this
	 * paint clears the cache pixels under it.
	 */
	private Paint createClearPaint(){
		Paint ePaint = new Paint();
		ePaint.setAlpha(0);
		ePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		ePaint.setAntiAlias(true);
		ePaint.setDither(true);
		ePaint.setStyle(Paint.Style.FILL);
		ePaint.setStrokeCap(Paint.Cap.ROUND);
		ePaint.setStrokeWidth(10f);
		
		return ePaint;
	}
	
	/**
	 * Runs during field initialisation, after strokeColor and penType are set, so it starts black
	 * at alpha 255; applyStrokeColor and drawStrokePoint later overwrite colour, filter and alpha.
	 */
	private Paint createStrokePaint(){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		switch(penType){
		case 0:
			paint.setAlpha(255);
			break;
		case 1:
			paint.setAlpha(100);
			break;
		case 2:
			paint.setAlpha(200);
			break;
		case 3:
			paint.setAlpha(200);
			break;
		}
	
		return paint;
	}

	private Paint createCurrentSearchPaint() {
		Paint paint = new Paint();
		paint.setARGB(100, 34, 132, 34);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private Paint createSearchPaint() {
		Paint paint = new Paint();
		paint.setARGB(80, 49, 206, 49);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	private Paint createBackgroundPaint(){
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	private Paint createHighlightPaint() {
		Paint paint = new Paint();
		paint.setARGB(50, 105, 158, 255);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	private Paint createTextPaint(){
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(10f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	public float getPageScale() {
		return pageScale;
	}

	public void setPageScale(float scale) {
		if (pageScale != scale) {
			pageScale = scale;
		}
	}

	float lastZoom;
	
	/**
	 * @return returns true if the page was at least partly in the view.
	 */
	public boolean isInView() {

		// Any overlap with the visible view rectangle counts, even a single pixel row.
		return RectF.intersects(this.view.getViewRect(), pageRect);
	}

	void setPageSize(float width, float height) {
		pageWidth = width;
		pageHeight = height;
	}
	
	public float getPageWidth(){
		return pageWidth;
	}
	
	public float getPageHeight(){
		return pageHeight;
	}

	/**
	 * The renderer is refreshed on every call, but field rectangles are rebuilt only when the page
	 * is visible and the zoom changed since the last rebuild; the list is emptied here and
	 * refilled on a background task that ends with redrawPage.
	 */
	public void refreshFieldRects() {
		renderer.refresh(); 
		if (isInView() && (lastZoom != view.getZoom())) {
			fieldRects.clear();
			lastZoom = view.getZoom();

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					if (view.isHighLightField) {
						
						loadUnsignedFields();
						
						if (view.mFieldsRect.containsKey(pageIndex)) {
							ArrayList<SPRect> srcRects = view.mFieldsRect.get(pageIndex);
							for(int i = 0; i < srcRects.size(); i++){
								SPRect srcRect = srcRects.get(i);
								// PDF user space has y pointing up, so the top-left corner is
								// (llx, ury) and the bottom-right is (urx, lly); converted to view
								// space they give a RectF with top above bottom.
								fieldCoords[0][0] = srcRect.llx;
								fieldCoords[0][1] = srcRect.ury;
								fieldCoords[1][0] = srcRect.urx;
								fieldCoords[1][1] = srcRect.lly;
								view.coordinateUserToView(pageIndex, fieldCoords[0]);
								view.coordinateUserToView(pageIndex, fieldCoords[1]);

								RectF fieldRect = new RectF();
								fieldRect.set(fieldCoords[0][0],
										fieldCoords[0][1], fieldCoords[1][0],
										fieldCoords[1][1]);
								fieldRects.add(fieldRect);
							}
						}
					}

					return null;
				}

				protected void onPostExecute(Void unused) {

					super.onPostExecute(unused);
					redrawPage();
				}

			}.execute();
		}
	}
	
	public void redrawPage() {
		renderer.redraw();
	}
	
	public void onTouchDown(MotionEvent event,float x, float y, float force, int toolType, SPTimedPoint timedPoint) {

		// Resetting the count makes the next addPoint fill the ring from scratch, so no curve
		// joins the previous stroke.
		pointCount = 0;
		float translateX = x - pageRect.left;
		float translateY = y - pageRect.top;
		downX = translateX;
		downY = translateY;
		
		currentStroke = new SPStrokeTimedPoint();
		currentStroke.setStrokeColor(strokeColor);
		currentStroke.setPenType(penType);
		// redrawStrokes may have left another stroke's colour on the paint, so the pen colour is
		// applied again before drawing.
		applyStrokeColor(strokeColor);
		
		Log.i(TAG, "====touch down new evp:" + force);
		// Down points are built with 0 in the fourth argument and move points with 2; addBezier
		// likewise records a stroke's first point with 0 and later points with 2, and
		// saveAsStampAnnotation starts a new subpath at points whose a is 0.
		SPTimedPoint point = new SPTimedPoint(translateX, translateY, force, 0,toolType);
		
		switch(penType) {
		case 1: 
			if(stampBitmap == null) {
				stampBitmap = view.getBitmapByStream("mb");
			}
			break;
		case 2:
			if(stampBitmap == null) {
				stampBitmap = view.getBitmapByStream("qb");
			}
			break;
		default:
			break;
		}
		
		// The first point fills two ring slots, so nothing is drawn until two more points arrive.
		addPoint(point);

		// Seeded only when no strokes are held since the last clear or save, so invalidRect keeps
		// growing across strokes; for x 200 at zoom 2 with radius 5 the box is 90 to 110.
		if(boundsEmpty){
			invalidRect.left = (translateX / view.getZoom()) - strokeRadius * 2; 
			invalidRect.top = (translateY / view.getZoom()) - strokeRadius *2; 
			invalidRect.right = (translateX / view.getZoom()) + strokeRadius * 2; 
			invalidRect.bottom = (translateY / view.getZoom()) + strokeRadius * 2; 
		}
		
		setBoundsEmpty(false);
	
	}

	public void onTouchMove(float x, float y, float force, int toolType, SPTimedPoint timedPoint, MotionEvent event, int offsetX, int offsetY) {

		float translateX = x - pageRect.left;
		float translateY = y - pageRect.top;

		expandInvalidRect(translateX / view.getZoom(),
				translateY / view.getZoom());
		// Historical samples are fed in order before the current one so the curve follows every
		// intermediate position; offsetX and offsetY bring them into the same space as x and y.
		int hisSize = event.getHistorySize();
		Log.i(TAG, "====touch move evP:" + force);
		
		for (int i = 0; i < hisSize; i++) { // 加入中间点
			float hisX = event.getHistoricalX(i) + offsetX;
			float hisY = event.getHistoricalY(i) + offsetY;
			float historyPressure = event.getHistoricalPressure(i);
			
			expandDirtyRect(hisX - pageRect.left, hisY - pageRect.top);
			Log.i(TAG, "====touch move eventHP:" + historyPressure);
			addPoint(new SPTimedPoint(hisX - pageRect.left, hisY
					- pageRect.top, historyPressure, 2,toolType));
		}
		
		addPoint(new SPTimedPoint(translateX, translateY, force, 2,toolType));
	}

	/**
	 * The final point is added before the stroke is stored; currentStroke is then null until the
	 * next onTouchDown.
	 */
	public void onTouchUp(MotionEvent event,float x, float y, float force, int toolType, SPTimedPoint timedPoint) {
		float translateX = x - pageRect.left;
		float translateY = y - pageRect.top;
		expandInvalidRect(translateX / view.getZoom(),
				translateY / view.getZoom());
		SPTimedPoint point = new SPTimedPoint(translateX, translateY, force, 2,toolType);
		Log.i(TAG, "====touch up evp:" + force);
		addPoint(point);
		
		//将这一笔划保存起来
		strokes.add(currentStroke);
		currentStroke = null;
		// Records on the view that this page now holds handwriting.
		view.handwritingPage.add(pageIndex);
	}
	
	/**
	 * With no strokes on a PDF document the touch edits stamp annotations under the finger
	 * instead; otherwise the pixels in the erase box are cleared at once for feedback, while
	 * strokes are removed only on onEraseUp.
	 */
	public void onEraseDown(float x, float y, MotionEvent event){
		if( (strokes == null) || (strokes.size() == 0) )
		{			
			if(this.view.mDocType != SPView.DocType.PDF)
				return;
			
			PointF touchP = new PointF(event.getX(), event.getY());
			SPAnnotation annot = this.view.stampAnnotationOnTouch(touchP);
			if( annot != null && 
					annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()){

				// When view.timeLine is set, only stamps whose creation date passes
				// view.isTimeAfterTimeLine are edited.
				if(!TextUtils.isEmpty(this.view.timeLine)){
					if(view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())){
						handleStampTouch(annot, touchP);
					}
				}else{
					handleStampTouch(annot, touchP);	
				}
			}
			
			return;
		}
		
		float translateX = (x - pageRect.left) / this.view.getZoom();
		float translateY = (y - pageRect.top) / this.view.getZoom();
		// set replaces any earlier region; a touch at (250, 130) with page corner (50, 30) at zoom
		// 2 maps to (100, 50) and gives the square 90..110 by 40..60.
		eraseRegion.set((int) translateX - eraserRadius, (int) translateY
				- eraserRadius, (int) translateX + eraserRadius,
				(int) translateY + eraserRadius);
		
		if (bitmapCanvas != null) {
			// 画擦去的部分
			RegionIterator it = new RegionIterator(eraseRegion);
			Rect r = new Rect();
			while (it.next(r)) {
				r.set(r.left, r.top, r.right, r.bottom);
				bitmapCanvas.drawRect(r, eraserPaint);
			}
		}	
	}

	
	public void onEraseMove(float x, float y, MotionEvent event, float scrollY){
		
		if( (strokes == null) || (strokes.size() == 0) )
		{			
			if(this.view.mDocType != SPView.DocType.PDF)
				return;
			PointF touchP = new PointF(event.getX(), event.getY());
			SPAnnotation annot = this.view.stampAnnotationOnTouch(touchP);
			if( annot != null && 
					annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()){

				if(!TextUtils.isEmpty(this.view.timeLine)){
					if(view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())){
						handleStampTouch(annot, touchP);
					}
				}else{
					handleStampTouch(annot, touchP);	
				}
			}

			return;
		}
		
		float translateX = (x - pageRect.left) / this.view.getZoom();
		float translateY = (y - pageRect.top) / this.view.getZoom();
		// UNION grows the region along the drag, and every rectangle of the whole accumulated
		// region is cleared again on each move.
		eraseRegion.op((int) translateX - eraserRadius, (int) translateY
				- eraserRadius, (int) translateX + eraserRadius,
				(int) translateY + eraserRadius, Region.Op.UNION);

		if (bitmapCanvas != null) {
			// 画擦去的部分
			RegionIterator it = new RegionIterator(eraseRegion);
			Rect r = new Rect();
			while (it.next(r)) {
				r.set(r.left, r.top, r.right, r.bottom);
				bitmapCanvas.drawRect(r, eraserPaint);
			}
		}
	}

	public void onEraseUp(float x, float y, MotionEvent event){
		
		// Same stamp-annotation handling as onEraseDown when there are no strokes to erase.
		if( (strokes == null) || (strokes.size() == 0) )
		{			

		if(this.view.mDocType != SPView.DocType.PDF)
			return;
	
			PointF touchP = new PointF(event.getX(), event.getY());
			SPAnnotation annot = this.view.stampAnnotationOnTouch(touchP);
			if( annot != null && 
					annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()){

				if(!TextUtils.isEmpty(this.view.timeLine)){
					if(view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())){
						handleStampTouch(annot, touchP);
					}
				}else{
					handleStampTouch(annot, touchP);	
				}
			}

			return;
		}
		
		// 计算view坐标系的点间对应page坐标系的点
		float translateX = (x - pageRect.left) / this.view.getZoom();
		float translateY = (y - pageRect.top) / this.view.getZoom();
		eraseRegion.op((int) translateX - eraserRadius, (int) translateY
				- eraserRadius, (int) translateX + eraserRadius,
				(int) translateY + eraserRadius, Region.Op.UNION);
		if (bitmapCanvas != null) {
			RegionIterator it = new RegionIterator(eraseRegion);
			Rect r = new Rect();
			while (it.next(r)) {
				r.set(r.left, r.top, r.right, r.bottom);
				bitmapCanvas.drawRect(r, eraserPaint);
			}
		}

		// 在擦过的区域中搜索是否有stroke被擦
		Iterator<SPStrokeTimedPoint> iterator = strokes.iterator();
		while (iterator.hasNext()){
			SPStrokeTimedPoint  cStroke = iterator.next();
			LinkedList<SPTimedPoint> timeList = cStroke.getTimedPoints();
			boolean erased = false;
			for (SPTimedPoint timedPoint : timeList) {
				if( eraseRegion.contains((int) timedPoint.x, (int) timedPoint.y) ){ // 保证从每一个完整stroke方向开始，逐一判断是否在擦涂区域内
					erased = true;
					break;
				}
			}
					
			if (erased){ // 有某点在擦涂区域内，整个stroke被擦
				iterator.remove();
				view.redoStrokes.add(new SPStrokeInfo(pageIndex, cStroke));
			}
	
        }
		
		// The cache is discarded and rebuilt synchronously, so surviving strokes whose pixels were
		// cleared by the eraser are drawn again in full.
		if(bitmapCache != null){
			bitmapCache.recycle();
			bitmapCache = null;
			bitmapCanvas = null;
		}

		redrawStrokes();
	}
	
    /**
     * A return of 0 means pen points were removed, so the annotation is updated and the page
     * refreshed; -1 from an annotation titled with the current user deletes it outright; any other
     * result leaves it unchanged.
     */
    private void handleStampTouch(SPAnnotation annot, PointF touchP) {
		
        int delRet = this.deleteOwnPenNearPoint(annot, touchP.x, touchP.y, 5);
        if(delRet == 0) {
        	
        	annot.updatePenPoint();
        	
        	this.view.getDocument().refreshPage(pageIndex, false);
    		this.view.refresh(pageIndex);
		} else if(delRet == -1 && annot.getTitle().equalsIgnoreCase(this.view.mUserName)) {
			annot.delete();
			
			this.view.getDocument().refreshPage(pageIndex, false);
    		this.view.refresh(pageIndex);
		}
		
	}
    
	/**
	 * Each new point draws the segment between the two points before it, using control points from
	 * both neighbouring triples. Trace: point A fills slots 0 and 1 (count 2); B goes to slot 2
	 * (count 3); C goes to slot 3, then triples (0,1,2) and (1,2,3) give the curve from slot 1 to
	 * slot 2. The segment ending at the newest point waits for the next point.
	 */
	public void addPoint(SPTimedPoint point){
        if (pointCount == 0) {
            pointBuffer[0] = point;
            pointBuffer[1] = point;
            pointCount += 2;
        } else {
        	
            pointBuffer[pointCount % 4] = point;
            if (pointCount >= 3) {
                SPControlTimedPoints controlPair1 = computeControlPoints(
                        this.controlPair1,
                        pointBuffer[(pointCount - 3) % 4],
                        pointBuffer[(pointCount - 2) % 4],
                        pointBuffer[(pointCount - 1) % 4]);
                
                SPTimedPoint startPoint = controlPair1.c2;
                SPControlTimedPoints controlPair2 = computeControlPoints(
                        this.controlPair2,
                        pointBuffer[(pointCount - 2) % 4],
                        pointBuffer[(pointCount - 1) % 4],
                        pointBuffer[(pointCount) % 4]);
                SPTimedPoint endPoint = controlPair2.c1;
                SPBezier curve = currentBezier;
                curve.update( pointBuffer[(pointCount - 2) % 4], startPoint,
                        endPoint, pointBuffer[(pointCount - 1) % 4]);
                SPTimedPoint bezierEndPoint = curve.endPoint;
                Log.i(TAG, "====touch endPoint p:" + bezierEndPoint.p);
                
                // The end pressure times strokeRadius is the target width, so pressure 0.6 with
                // radius 5 gives 3.
                float newWidth = bezierEndPoint.p * strokeRadius;
                Log.i(TAG, "====touch endPoint width:" + newWidth);
                addBezier(curve, lastWidth, newWidth);
                lastWidth = newWidth;
            }
            pointCount++;
        }
        Log.i(TAG, "====pointCount:" + pointCount);
    }
	
    /**
     * Steps along the curve once per whole unit of curve.length(), drawing and recording each
     * point in cache coordinates with a width interpolated from startWidth to endWidth. With
     * widths 2 to 3 over 4 steps the points get 2, 2.25, 2.5 and 2.75; t never reaches 1, so the
     * end point is drawn as the start of the next curve.
     */
    private void addBezier(SPBezier curve, float startWidth, float endWidth) {
    	System.out.println("====addBezier width last: " + startWidth);
    	System.out.println("====addBezier width new: " + endWidth);
    	ensureBitmap();
    	System.out.println("====addBezier realZoom:" + realZoom);
    	
    	// The paint width is divided by realZoom here and multiplied back at the end, because
    	// drawStrokePoint overwrites it for every point.
    	float originalWidth = strokePaint.getStrokeWidth() / realZoom;
    	
    	float widthDelta = endWidth - startWidth;
    	float drawSteps = (float) Math.floor(curve.length());
    	// The stroke's first recorded point is the curve start with a of 0, which starts a subpath
    	// when saving.
    	if (currentStroke.getTimedPoints().size() <= 0) {
    		realZoom = getPageScale();
    		System.out.println("====addBezier size <= 0");
    		SPTimedPoint timedPoint = new SPTimedPoint(
    				curve.startPoint.x / view.getZoom(),
    				curve.startPoint.y / view.getZoom(), endWidth, 0,2);
    		currentStroke.add(timedPoint);
    	}
    	// A curve too short to be stepped through still leaves its end point
    	if (Float.compare(drawSteps, 0.0f) == 0) {
    		float endX = curve.endPoint.x / view.getZoom();
    		float endY = curve.endPoint.y / view.getZoom();
    		Log.i(TAG, "====addBezier 1 drawPoint endWidth:" + endWidth);
    		Log.i(TAG, "====addBezier 1 drawPoint mRealZoom:" + realZoom);
    		Log.i(TAG, "====addBezier 1 drawPoint width:" + realZoom * endWidth);
    		drawStrokePoint(endX, endY, realZoom * endWidth, penType);
    		System.out.println("====addBezier 0==compare");
    		Log.i(TAG, "====addBezier test addBezier x&y:(" + endX + ", " + endY + ")");
    		realZoom = getPageScale();
    		currentStroke.add(new SPTimedPoint(endX, endY, endWidth, 2, 2));
    		expandDirtyRect(endX, endY);
    	}
        for (int i = 0; i < drawSteps; i++) {
        	
        	System.out.println("====addBezier drawsteps");
        	float t = i / drawSteps;
            float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x, curve.control2.x,
                    curve.endPoint.x);
            float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y, curve.control2.y,
                    curve.endPoint.y);
            x = x / view.getZoom();
            y = y / view.getZoom();
            Log.i(TAG, "====addBezier 2 drawPoint startWidth:" + startWidth);
            Log.i(TAG, "====addBezier 2 drawPoint t:" + t);
            Log.i(TAG, "====addBezier 2 drawPoint widthDelta:" + widthDelta);
            Log.i(TAG, "====addBezier 2 drawPoint mRealZoom:" + realZoom);
            float newSize = startWidth + (t * widthDelta);
            Log.i(TAG, "====addBezier 2 drawPoint width:" + realZoom * newSize);
            drawStrokePoint(x, y, realZoom * newSize, penType);
            realZoom = getPageScale();
            Log.i(TAG, "====addBezier 2 x&y:(" + x + ", " + y + ")");
            if (i == 0) {
            	// The first and last steps keep the a value of the curve's start and end points;
            	// all others get 2.
            	currentStroke.add(new SPTimedPoint(x, y, newSize, curve.startPoint.a,2));
            } else if(i == drawSteps - 1) {
            	currentStroke.add(new SPTimedPoint(x, y, newSize, curve.endPoint.a,2));
            } else {
            	currentStroke.add(new SPTimedPoint(x, y, newSize, 2,2));
            }
            expandDirtyRect(x, y);
        }
        strokePaint.setStrokeWidth(originalWidth * realZoom);
    }
    
    /**
     * Rebuilds the cache from strokes alone: a fresh blank bitmap, each recorded point drawn with
     * its stroke's colour and pen type at width p times the page scale, and invalidRect recomputed
     * from scratch. The lock matches drawPage's cache release, and a cancelled render task stops
     * the loop early, leaving a partly drawn cache.
     */
    public void redrawStrokes()
    {
    	synchronized (this) {
    		
	    	if (bitmapCache != null) {
		    	bitmapCache.recycle();
		    	bitmapCache = null;
		    	System.gc();
		    	Runtime.getRuntime().gc();
	    	}
	    	
	    	ensureBitmap();
	    	invalidRect.setEmpty();
	    	int firstPointer = 1;// true
	    	int strokeSize = strokes.size();
			// With no strokes the bounds are marked empty, so the next onTouchDown seeds
			// invalidRect afresh.
			if(strokeSize == 0){
				setBoundsEmpty(true);
			}

			// Each point's colour is applied to the paint before it is drawn. strokeColor keeps the
			// pen colour, which onTouchDown puts back on the paint.
			for (SPStrokeTimedPoint stroke : strokes) { 
				LinkedList<SPTimedPoint> timePointList = stroke.getTimedPoints();
	    	
	    		for(SPTimedPoint cp : timePointList){
	    			 //cancel process if rendering task has ben canceled
	    		    if(renderTask != null && renderTask.isCancelled())
	    		        return;
	
	    			int penType = stroke.getPenType();
	    			applyStrokeColor(stroke.getStrokeColor());
	    			drawStrokePoint(cp.x, cp.y, cp.p * getPageScale(), penType);
	    			if(firstPointer == 0){
	    				invalidRect.left = Math.min(invalidRect.left, cp.x - strokeRadius * 2);
	    				invalidRect.top = Math.min(invalidRect.top, cp.y - strokeRadius * 2);
	    				invalidRect.right = Math.max(invalidRect.right, cp.x + strokeRadius * 2);
	    				invalidRect.bottom = Math.max(invalidRect.bottom, cp.y + strokeRadius * 2);
	    			}else{
	    				invalidRect.left = cp.x - strokeRadius * 2;
	    				invalidRect.top = cp.y - strokeRadius * 2;
	    				invalidRect.right = cp.x + strokeRadius * 2;
	    				invalidRect.bottom = cp.y + strokeRadius * 2;
	    				firstPointer = 0;
	    			}		
	    		}
	    	}
    	}
	}
    
    /**
     * Needs a live bitmapCanvas, so callers run ensureBitmap first. Pen 0 draws a round-capped
     * point of diameter width; pen 1 scales the stamp bitmap into a square of side 2 times width
     * centred on the point; pens 2 and 3 only set alpha.
     */
    private void drawStrokePoint(float translateX, float translateY,float width, int penType) {
    	switch (penType) {
    		case 0:
    			strokePaint.setStrokeWidth(width);
    			strokePaint.setAlpha(255);
        		bitmapCanvas.drawPoint(translateX, translateY, strokePaint);
    	        	
    			break;

    		case 1:
    			strokePaint.setAlpha(100);
    			if(stampBitmap != null) {
    				int bW = stampBitmap.getWidth();
    				int bH = stampBitmap.getHeight();
    				RectF f = new RectF(translateX - width, translateY - width, translateX + width, translateY + width);
    				Rect r = new Rect(0, 0, bW, bH);
    				bitmapCanvas.drawBitmap(stampBitmap, r, f, strokePaint);
    			}
    			break;

    		case 2:
    			strokePaint.setAlpha(200);
    			break;
    		case 3:
    			strokePaint.setAlpha(200);
    			break;
    		default:
    			break;
    	}
	}

    /**
     * Sizes are truncated to whole pixels from unzoomedRect, so setPageRect must have run.
     */
    public void ensureBitmap(){
		if(bitmapCache == null){
			bitmapCache = Bitmap.createBitmap((int)unzoomedRect.width(), (int)unzoomedRect.height(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmapCache);
		}
	}
		
    public void setStrokeColor(int color) {
		strokeColor = color;
    	applyStrokeColor(color);
	}

	/**
	 * Colour 0 switches the paint to DST_OUT, so drawing removes pixels. Any other colour draws
	 * black tinted through a SRC_ATOP colour filter, which takes on the requested colour with the
	 * paint's alpha.
	 */
	private void applyStrokeColor(int color) {
    	
		if(color == 0){
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			strokePaint.setColor(Color.BLACK);
		}else{
			strokePaint.setXfermode(null);
			strokePaint.setColor(Color.BLACK);		
			strokePaint.setAlpha(100);
			strokePaint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_ATOP));
		}
	}
		
	/**
	 * Matches by annotation object number and returns -1 when no held annotation has it.
	 */
	private int findOwnAnnotationIndex(SPAnnotation annot) {
		int annotObjNum = annot.getObjNumber();
			if (annotations.size() != 0) {
				for (int i = 0; i < annotations.size(); i++) {
					if (annotations.get(i).getAnnotation().getObjNumber() == annotObjNum) {
						return i;
					}
				}
			}
		return -1;
	}

	private void deleteOwnAnnotation(SPAnnotation annot) {
		if(annot.getTitle().equalsIgnoreCase(this.view.mUserName) ) {
			annot.delete();
		}
	}

	/**
	 * Annotations titled with another user always give -1, which handleStampTouch then ignores
	 * because its title check fails.
	 */
	private int deleteOwnPenNearPoint(SPAnnotation annot, float x, float y, int d) {
		if (annot.getTitle().equalsIgnoreCase(this.view.mUserName)) {
			return annot.deletePenNearPoint(x, y, 5);
		}
		return -1;
	}
	
    private void setBoundsEmpty(boolean empty){
		if(boundsEmpty != empty){
			boundsEmpty = empty;
		}		
	}
    
    
    /**
     * dirtyRect is reset to span the down point and this point, while invalidRect only grows by
     * this point padded by 2 times strokeRadius.
     */
    private void expandInvalidRect(float x, float y) {
        dirtyRect.left = Math.min(downX, x);
        dirtyRect.right = Math.max(downX, x);
        dirtyRect.top = Math.min(downY, y);
        dirtyRect.bottom = Math.max(downY, y);
        invalidRect.left = Math.min(invalidRect.left, x - strokeRadius * 2);
        invalidRect.top = Math.min(invalidRect.top, y - strokeRadius * 2);
        invalidRect.right = Math.max(invalidRect.right, x + strokeRadius * 2);
        invalidRect.bottom = Math.max(invalidRect.bottom, y + strokeRadius * 2);
    }

    private void expandDirtyRect(float historicalX, float historicalY) {
        if (historicalX < dirtyRect.left) {
        	dirtyRect.left = historicalX;
        } else if (historicalX > dirtyRect.right) {
        	dirtyRect.right = historicalX;
        }
        if (historicalY < dirtyRect.top) {
        	dirtyRect.top = historicalY;
        } else if (historicalY > dirtyRect.bottom) {
        	dirtyRect.bottom = historicalY;
        }
     }
    
    /**
     * Returns control points so the curve through p1 is smooth. The midpoints of p0p1 and p1p2 are
     * joined, a point on that line is taken at the ratio of the two distances, and both midpoints
     * are shifted so that point lands on p1. For p0 (0,0), p1 (10,0), p2 (10,10): midpoints (5,0)
     * and (10,5), k is 0.5, the split point is (7.5,2.5), the shift is (2.5,-2.5), so c1 is
     * (7.5,-2.5) and c2 is (12.5,2.5).
     */
    public SPControlTimedPoints computeControlPoints(SPControlTimedPoints reusablePair,
            SPTimedPoint p0, SPTimedPoint p1, SPTimedPoint p2) {
        // The pair is written in place and returned; its points stay valid only until the next
        // call with the same pair.
        SPControlTimedPoints pair = reusablePair;

        float dx1 = p0.x - p1.x;
        float dy1 = p0.y - p1.y;
        float dx2 = p1.x - p2.x;
        float dy2 = p1.y - p2.y;

        midPoint1.update((p0.x + p1.x) / 2,
                (p0.y + p1.y) / 2,
                (p0.p + p1.p) / 2,
                (p0.timestamp + p1.timestamp) / 2,2,2);
        midPoint2.update((p1.x + p2.x) / 2,
                (p1.y + p2.y) / 2,
                (p1.p + p2.p) / 2,
                (p1.timestamp + p2.timestamp) / 2,2,2);

        float distance1 = (float) Math.sqrt((dx1 * dx1) + (dy1 * dy1));
        float distance2 = (float) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

        float dx = midPoint1.x - midPoint2.x;
        float dy = midPoint1.y - midPoint2.y;
        float dp = midPoint1.p - midPoint2.p;
        float dt = midPoint1.timestamp - midPoint2.timestamp;

        // On the first curve slots 0 and 1 hold the same point, so distance1 is 0, k is 1 and the
        // shift is zero.
        float k = distance2 / (distance1 + distance2);
        controlTemp.update(
                midPoint2.x + (dx * k),
                midPoint2.y + (dy * k),
                midPoint2.p + (dp * k),
                (long)(midPoint2.timestamp + (dt * k)),2,2);

        float shiftX = p1.x - controlTemp.x;
        float shiftY = p1.y - controlTemp.y;
        float shiftP = p1.p - controlTemp.p;
        float shiftT = p1.timestamp - controlTemp.timestamp;

        pair.c1.update(
                midPoint1.x + shiftX,
                midPoint1.y + shiftY,
                midPoint1.p + shiftP,
                (long)(midPoint1.timestamp + shiftT),2,2);
        pair.c2.update(
                midPoint2.x + shiftX,
                midPoint2.y + shiftY,
                midPoint2.p + shiftP,
                (long)(midPoint2.timestamp + shiftT),2,2);

        return pair;
    }
    /**
     * Writes every stroke as PDF path operators into a stamp annotation, then drops the cache and
     * clears strokes and bounds. It returns false when there are no strokes, on a negative page
     * index, or on OutOfMemoryError, and in those cases nothing is added.
     */
    public boolean saveAsStampAnnotation(String userName) {
    	if (strokes.size() == 0) {
    		return false;
    	}
    	
    	if (pageIndex < 0) {
    		return false;
    	}

		StringBuilder sb = new StringBuilder("");

		float radius = getStrokeRadius();
		float margin = radius * 2f;
		
		// The bounds get another 2 times radius of margin before conversion; left 100, bottom 200
		// with radius 5 give (90, 210).
		PointF point1 = new PointF(invalidRect.left - margin, invalidRect.bottom + margin);
		PointF point2 = new PointF(invalidRect.right + margin, invalidRect.top - margin);
		convertPointToUser(point1);
		convertPointToUser(point2);
		
		// User space flips y, so the corners are swapped until point1 holds the minima.
		if (point1.x > point2.x) {
			float tempX = point1.x;
			point1.x = point2.x;
			point2.x = tempX;
		}
		
		if (point1.y > point2.y) {
			float tempY = point1.y;
			point1.y = point2.y;
			point2.y = tempY;
		}
		String lastSp = "";
		Log.d(TAG, "Save------1");
		try {
			Iterator<SPStrokeTimedPoint> it = strokes.iterator();
	    	boolean first = true;
	    	while (it.hasNext()) {
	    		SPStrokeTimedPoint stroke = it.next();
	    		
	    		// 设置颜色
	    		int color = stroke.getStrokeColor();
	    		// Colour components are scaled to 0..1 for RG (stroke) and rg (fill); red 255
	    		// becomes 1.00. In PDF, 1 j and 1 J select round joins and caps.
	    		float r = Color.red(color) / 255f;
	    		float g = Color.green(color) / 255f;
	    		float b = Color.blue(color) / 255f;
	    		
	    		sb.append("q\n").
	    		append(SPTimedPoint.fastFormat(r, 2)).append(" ").
	    		append(SPTimedPoint.fastFormat(g, 2)).append(" ").
	    		append(SPTimedPoint.fastFormat(b, 2)).append(" RG\n").
	    		
	    		append(SPTimedPoint.fastFormat(r, 2)).append(" ").
	    		append(SPTimedPoint.fastFormat(g, 2)).append(" ").
	    		append(SPTimedPoint.fastFormat(b, 2)).append(" rg\n").
	    		append(" 1 j 1 J\n");
	    		
	    		LinkedList<SPTimedPoint> sptList = stroke.getTimedPoints();
	    		for (SPTimedPoint timedPoint : sptList) {
	    			// Each point's sp string is the line width and scoor its coordinates, appended
	    			// as they are. A point with a equal to 0 starts a subpath; when the width
	    			// changes, the path is stroked and restarted at the same point with the new
	    			// width.
	    			if (timedPoint.a == 0) {
	    				if (!first) {
	    					sb.append("S f\n");
	    				}
	    				sb.append(timedPoint.sp).append(" w\n").append(timedPoint.scoor).append(" m\n");
	    				lastSp = timedPoint.sp;
	    			} else {
	    				if (lastSp.compareTo(timedPoint.sp) != 0) {
	    					sb.append(timedPoint.scoor).append(" l\nS f\n").append(timedPoint.sp).append(" w\n").append(timedPoint.scoor).append(" m\n");
	    					lastSp = timedPoint.sp;
	    				} else
	    					sb.append(timedPoint.scoor).append(" l\n");
	    			}
	    			first = false;
	    		}	

	    	}
		}catch(OutOfMemoryError err) {
			err.printStackTrace();
			return false;
		}
	    	
		sb.append("S f\nQ");
		Log.d(TAG, "Save------2");
		
		SPPage page = this.view.getDocument().getPages().getPage(pageIndex);
		if (page != null) {
			SPAnnotation annot = page
					.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

			annot.setBlendMode("Multiply");

			annot.setTitle(userName);

			// The creation date uses the device's local time; onEraseDown compares it against
			// view.timeLine.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			annot.setCreationDate(df.format(new Date()));

			annot.setFormApByAbsoluteCoordinate(point1.x, point1.y, point2.x, point2.y, sb.toString().getBytes());
			page.free();
			this.view.getDocument().refreshPage(pageIndex, false);
		}
		Log.d(TAG, "Save------3");
		
		if(bitmapCache != null){
			bitmapCache.recycle();
			bitmapCanvas = null;
			bitmapCache = null;
			System.gc();
		}
		
		if(strokes.size() != 0){
			strokes.clear();
			invalidRect.setEmpty();
			setBoundsEmpty(true);
		}
		return true;
	}

	/**
	 * Crops the cache to invalidRect, composites it on white, writes a JPEG and returns the file
	 * name with the crop rectangle in cache coordinates. Without a cache it rebuilds one, crops it
	 * and releases it again. It returns null when there are no strokes, when the old file could
	 * not be removed, or when writing fails.
	 */
	public SPHandwritingImageInfo saveStrokesAsImage(final String mapFilename) {
		
		Bitmap handwritingBitmap = null;
		RectF bitmapRectF = null;
		if(strokes.size() != 0 && bitmapCache != null){	
			bitmapRectF=  getInvalidRectInCache();
			Log.i(TAG, "====saveBitmap1: x: " + bitmapRectF.left + "y: " + bitmapRectF.top + 
					"width: " + bitmapRectF.width() + "height: " + bitmapRectF.height());
			handwritingBitmap = Bitmap.createBitmap(bitmapCache, (int)bitmapRectF.left, (int)bitmapRectF.top, 
					(int)bitmapRectF.width(), (int)bitmapRectF.height());
		}else if(strokes.size() != 0){
			redrawStrokes();
			if(bitmapCache != null){
				bitmapRectF=  getInvalidRectInCache();
				handwritingBitmap = Bitmap.createBitmap(bitmapCache, (int)bitmapRectF.left, (int)bitmapRectF.top, 
						(int)bitmapRectF.width(), (int)bitmapRectF.height());
				bitmapCache.recycle();
				bitmapCache = null;
			}
		}
			
		if(handwritingBitmap != null) {
			File mFile = new File(mapFilename);
			if( mFile.exists() ){
				mFile.delete();
			}

			// JPEG has no alpha channel, so the strokes are drawn over a white-filled copy before
			// compression.
			Bitmap  background = handwritingBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(background);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(handwritingBitmap, 0, 0, null); 
			  
			if (!mFile.exists()) {
				try {
					FileOutputStream fos = new FileOutputStream(mFile);
					if (background != null) {
						background.compress(Bitmap.CompressFormat.JPEG, 75, fos);
						background.recycle();
					
					} else {
						handwritingBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
						handwritingBitmap.recycle();
					}
					
					fos.close();
					return new SPHandwritingImageInfo( mapFilename, bitmapRectF);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

		}
		
		return null;
	}
    
    public void setPenType(int type){
    	this.penType = type;
    }
    
    public void setStrokeRadius(float radius){
    	this.strokeRadius = radius;
    }
    
    /**
     * Clamps invalidRect to the cache size, so Bitmap.createBitmap never reads outside the cache.
     */
    private RectF getInvalidRectInCache() {
    	RectF bitmapRectF = new RectF();
		bitmapRectF.left = Math.max(0, invalidRect.left);
		bitmapRectF.top = Math.max(0, invalidRect.top);
		bitmapRectF.right = Math.min(bitmapCache.getWidth(), invalidRect.right);
		bitmapRectF.bottom = Math.min(bitmapCache.getHeight(), invalidRect.bottom);
		return bitmapRectF;
	}
	
		
	/**
	 * Empties each stroke's points as well as the list; lastWidth restarts at the middle of
	 * minWidth and strokeRadius, 2.5 for 0 and 5.
	 */
	public void clearStrokes() {
		for(SPStrokeTimedPoint strokePoint : strokes) {
			strokePoint.clear();
		}
		strokes.clear();
		lastWidth = (minWidth + strokeRadius) / 2;
		if(bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache= null;
		}
		invalidRect.setEmpty();
		setBoundsEmpty(true);
	}
	

	/**
	 * Keeps each point's x, y and p and passes the user-space coordinates to update alongside
	 * them.
	 */
	public void convertStrokesToUser() {
		for (SPStrokeTimedPoint strokePoint : strokes) {
			LinkedList<SPTimedPoint> list = strokePoint.getTimedPoints();
			for (int i = 0; i < list.size(); i++) {
				SPTimedPoint point = list.get(i);
				PointF newPoint = new PointF(point.x, point.y);
				convertPointToUser(newPoint);
				point.update(point.x, point.y, point.p, newPoint.x, newPoint.y, point.a, point.tool);
			}
		}
		
	}
	
	/**
	 * The device-to-page step uses the page scale as its zoom, so it takes cache coordinates; when
	 * page.load() fails the point is left unchanged.
	 */
	private void convertPointToUser(PointF newPoint) {
		float zoom = 1.0f * getPageScale();
		float[] ptPagef = new float[] { newPoint.x, newPoint.y };
		SPPage page = this.view.getDocument().getPages().getPage(pageIndex);
		if (page.load()) {
			page.transformDevToPage(zoom, 0L, ptPagef);
			page.transformPointPageToUser(ptPagef);
			newPoint.set(ptPagef[0],  ptPagef[1]);
		}	
	}

	
	/**
	 * pageMatrix is built from the crop box rotated and flipped in y, and viewMatrix from the page
	 * size scaled by pageScale times lastZoom; both are inverted, so they map back toward page
	 * space. This also overwrites realZoom.
	 */
	private void updateMatrices() {
		SPRect pageBoundsf = this.view.getDocument().getPageBounds(pageIndex, SPBoxEnum.CROP);
		int rotation = this.view.getDocument().getPageRotate(pageIndex);
		RectF pageBounds = new RectF(pageBoundsf.llx, pageBoundsf.lly, pageBoundsf.urx, pageBoundsf.ury);
		pageMatrix = buildTransform(pageBounds, 1f, -1f, -rotation);
		
		realZoom = getPageScale() * lastZoom;
		pageBounds.set(0, 0, pageRect.width(), pageRect.height());
		viewMatrix = buildTransform(pageBounds, realZoom, realZoom, 0);
		
		pageMatrix.invert(pageMatrix);
		viewMatrix.invert(viewMatrix);
	}
	

	/**
	 * Rotates, scales, and then translates so the mapped rectangle's top-left becomes the origin;
	 * mapRect changes targetRect in place. For box (0,0,612,792) with scale (1,-1), PDF point
	 * (100,700) maps to (100,92).
	 */
	Matrix buildTransform(RectF targetRect, float scaleX, float scaleY, int rotation){
		Matrix m = new Matrix();
        Matrix tempMatrix = new Matrix();
        m.postRotate(rotation);
        tempMatrix.postScale(scaleX, scaleY);
        m.postConcat(tempMatrix);
        m.mapRect(targetRect);
        tempMatrix.reset();
        tempMatrix.postTranslate(-targetRect.left, -targetRect.top);
        m.postConcat(tempMatrix);
        tempMatrix.reset();
        tempMatrix.postScale(1.0f, 1.0f);
        m.postConcat(tempMatrix);
        return m;
	}

	/**
	 * Applies the view mapping and then the page mapping, rebuilding both matrices on each step,
	 * and always returns true.
	 */
	public boolean mapPoint(PointF localProcessPoint){
		mapToView(localProcessPoint);
		
		mapToPage(localProcessPoint);
		return true;
	}
	
	
	/**
	 * Applies only the affine part of the 3 by 3 matrix, ignoring perspective, and writes the
	 * result into point.
	 */
	public void applyMatrix(Matrix matrix, PointF point, float t, float t2) {
		matrix.getValues(matrixValues);
        point.x = matrixValues[Matrix.MSCALE_X] * t
                + matrixValues[Matrix.MSKEW_X] * t2
                + matrixValues[Matrix.MTRANS_X];
        point.y = matrixValues[Matrix.MSKEW_Y] * t
                + matrixValues[Matrix.MSCALE_Y] * t2
                + matrixValues[Matrix.MTRANS_Y];
	}
	
	public void mapToView(PointF pageScalePoint) {
		updateMatrices();
		applyMatrix(viewMatrix, pageScalePoint, pageScalePoint.x, pageScalePoint.y);
	}

    public void mapToPage(PointF localPoint) {
    	updateMatrices();
    	applyMatrix(pageMatrix, localPoint, localPoint.x, localPoint.y);
	}
    
    public int getPenType(){
    	return penType;
    }
    
    public int getStrokeColor() {
    	return strokeColor;
    }
    
    public float getStrokeRadius() {
    	return strokeRadius;
    }
    
    /**
     * PDF only. Rebuilds the view-space rectangles of this page's unsigned signature fields; the
     * local fieldRects here is the document's list, not the member of the same name.
     */
    public void loadUnsignedFields(){
    	if(view.mDocType == SPView.DocType.PDF){
    		unsignedFieldRects.clear();
    		
        	TreeMap<Integer, ArrayList<SPRect>> unsignedFields = view.getDocument().getFields().getUnsignedFieldsRects(false);

        	if (unsignedFields.containsKey(pageIndex)) {
        		ArrayList<SPRect> fieldRects = unsignedFields.get(pageIndex);
        		 		
				for (int i = 0; i < fieldRects.size(); i++) {
					SPRect srcRect = fieldRects.get(i);
					fieldCoords[0][0] = srcRect.llx;
					fieldCoords[0][1] = srcRect.ury;
					fieldCoords[1][0] = srcRect.urx;
					fieldCoords[1][1] = srcRect.lly;
					view.coordinateUserToView(pageIndex, fieldCoords[0]);
					view.coordinateUserToView(pageIndex, fieldCoords[1]);
					 
					RectF fieldRect = new RectF();
					fieldRect.set(fieldCoords[0][0], fieldCoords[0][1],
							fieldCoords[1][0], fieldCoords[1][1]);
					unsignedFieldRects.add(fieldRect);
				}
        	}
    	}
    }
    
    private String encodeBitmapBase64(Bitmap bitmap) {
		StringBuffer buffer = new StringBuffer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.flush();
			baos.close();

			buffer.append(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}
    
	/**
	 * Returns the live list, so changes by callers affect the rebuilds and saves.
	 */
	public LinkedList<SPStrokeTimedPoint> getStrokes(){
		return strokes;
	}    
}
