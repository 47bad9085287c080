/*
 * Shows every page of a PDF or OFD document as an Android view, either stacked vertically (serial)
 * or placed side by side horizontally (single), and scrolls, flings, snaps and zooms over them.
 * Each page is a PageHandwritingView held in mPageViews; layoutPages gives each one a rectangle in
 * document pixels, onDraw asks each to draw itself, and onTouchEvent routes input to erasing,
 * stylus handwriting, the pinch-zoom helper or scrolling. Coordinate helpers convert between view
 * touches, page pixels and PDF user space, and annotation and field hit-tests, text search and
 * destinations are built on them. showDocument must run first, because it posts the page creation
 * that nearly every other method relies on. Zoom arrives through SPZoomListener: zoomChanged lays
 * the pages out again and rescales, and commitZoom re-renders.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPStrokeInfo;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.viewer.zoom.SPMultiTouchZoom;
import com.sydanor.pdf.viewer.zoom.SPZoomListener;
import com.sydanor.pdf.viewer.zoom.SPZoomModel;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class SPView
		extends View
		implements SPZoomListener
{
	private static final String TAG = "SPView";
	/**
	 * Set once the page views exist; layoutPages, goToPage and the init methods check it, and
	 * reLoadView clears it to force a fresh build.
	 */
	private boolean mInitialized = false;
	/**
	 * Keyed by 0-based page index. The init methods insert keys 0..count-1 in order, which is why
	 * loops everywhere can pair size() with get(i).
	 */
	private final SparseArray<PageHandwritingView> mPageViews = new SparseArray<PageHandwritingView>();
	/**
	 * Holds the user zoom, which layoutPages multiplies on top of each page's own fit scale.
	 */
	private final SPZoomModel mZoomModel;
	private TouchState mTouchState = TouchState.IDLE;
	/**
	 * Stays null when the implementation class cannot be loaded, and then pinch zoom is simply not
	 * available; every use checks for null.
	 */
	private SPMultiTouchZoom mZoomHelper;
	/**
	 * Drives flings and animated scrolls; computeScroll reads a position from it on each frame.
	 */
	private final Scroller mScroller;
	/**
	 * Event time of the last ACTION_DOWN that did not count as a double click.
	 */
	private long mLastClickTime;
	/**
	 * Milliseconds, compared with MotionEvent event times.
	 */
	private static final int DOUBLE_CLICK_INTERVAL = 500;
	private float mLastX;
	private float mLastY;
	/**
	 * Per page index, the field rectangles read from the PDF when field highlighting is on.
	 */
	public TreeMap<Integer, ArrayList<SPRect>> mFieldsRect = new TreeMap<Integer, ArrayList<SPRect>>();
	private OnPageChangeListener mPageChangeListener;
	private OnPageLoadFinishListener mPageLoadFinishListener;
	private OnSingleViewSaveListener mSingleViewSaveListener;
	private OnSPViewMovedListener mSPViewMovedListener;
	private OnViewMovedListener mViewMovedListener;
	/**
	 * SERIAL stacks the pages vertically at full view width; SINGLE puts them side by side
	 * horizontally, each scaled to fit entirely inside the view.
	 */
	public enum ReadMode
	{
		SERIAL,
		SINGLE
	}
	/**
	 * Whether in serial read or single read
	 */
	private ReadMode mReadMode = ReadMode.SERIAL;
	private SPDocument mPdfDocument;
    private KgOfdDocument mOfdDocument;
	public enum DocType
	{
		PDF, OFD
	}
	/**
	 * Decides whether showDocument builds pages from the PDF document or from the OFD document.
	 */
	public DocType mDocType = DocType.PDF;
	private boolean mHandwritingMode = false;
	private boolean mEraserMode = false;
	private boolean mCanEraser = false;
	/**
	 * Set by goToPage so that onScrollChanged skips its direction-based page tracking during the
	 * jump; scrollToPage clears it after its scrollTo, which calls onScrollChanged synchronously.
	 */
	private boolean mSkipScrollUpdate = false;
	private Context mContext;
	/**
	 * Search hits per page index in document pixels; the RectF objects are shared with mRectLists
	 * and rescaled in place after each zoom.
	 */
	public HashMap<Integer, ArrayList<RectF>> mSearchTextRect = new HashMap<>();
	private PageConfig mPageConfig = new PageConfig();
	/**
	 * Last page reported to the page change listener. It starts at -1 so that the first page is
	 * always reported, and upward scroll tracking measures from it.
	 */
	private int mLastReportedPage = -1;
	/**
	 * Scroll position at the previous tracked callback, used to tell scrolling down from scrolling
	 * up.
	 */
	private int mLastScrollY = 0;
	int mUnusedIndex = 0;
	public boolean isHighLightField = false;
	private boolean mZoomEnabled = true;
	private boolean mAnnotLocked = false;
	/**
	 * Gap between pages in unzoomed pixels; layoutPages multiplies it by the zoom.
	 */
	private static final int PAGE_GAP = 5;
	/**
	 * Last ratio of new to old zoom passed to the moved listener.
	 */
	private float mZoomScale = 1;
	/**
	 * Undo stack with one page index per stroke; undoHandwriting pops the last entry to find which
	 * page loses its newest stroke.
	 */
	public LinkedList<Integer> handwritingPage = new LinkedList<Integer>();
	/**
	 * Strokes removed by undo, newest last, with the page each one came from.
	 */
	public LinkedList<SPStrokeInfo> redoStrokes = new LinkedList<SPStrokeInfo>();
	/**
	 * View width at the first layout after initialization; mScreenRotate compares later widths
	 * with it.
	 */
	private int mInitWidth;
	private int mViewWidth;
	private float mScreenRotate;
	/**
	 * PDF constructor; mOfdDocument stays null, so only the PDF code paths may be used with this
	 * instance.
	 */
	public SPView(final Context context, SPDocument pdfDocument, String userName)
	{
        super(context);
        System.out.println("====pdf new SPView");
		mContext = context;
		mZoomModel = new SPZoomModel();
		this.mPdfDocument = pdfDocument;
		this.mUserName = userName;
		mScroller = new Scroller(getContext());
		setKeepScreenOn(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(Color.LTGRAY);
		initZoomHelper(mZoomModel);
		mZoomModel.addEventListener(this);
	}

    /**
     * OFD constructor; mPdfDocument stays null, so the PDF-only calls such as annotationOnTouch
     * and searchText would fail on this instance.
     */
    public SPView(final Context context, KgOfdDocument ofdDocument, String userName)
    {
        super(context);
        System.out.println("====ofd new SPView");
        mContext = context;
        mZoomModel = new SPZoomModel();
        this.mOfdDocument = ofdDocument;
        this.mUserName = userName;
        mScroller = new Scroller(getContext());
        setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.LTGRAY);
        initZoomHelper(mZoomModel);
        mZoomModel.addEventListener(this);
    }
	
	/**
	 * Loads the multi-touch zoom implementation by reflection. Any failure is only printed and
	 * leaves mZoomHelper null.
	 */
	private void initZoomHelper(SPZoomModel zoomModel)
	{
		try
		{
			Class<?> cls = Class.forName("com.sydanor.pdf.viewer.zoom.SPMultiTouchZoomImpl");
			mZoomHelper = (SPMultiTouchZoom) cls.getConstructor(SPZoomModel.class).newInstance(zoomModel);
		}
		catch (Exception e)
		{
			System.out.println("Multi touch zoom is not available: " + e);
		}
	}
	
	// Cached visible rect of the view, reset on every scroll
	private RectF mViewRect;
	// The width and height of all laid-out pages at current zoom
	private float mDocWidth;
	private float mDocHeight;
	/**
	 * Reference time string stored by setTimeLine.
	 */
	public String timeLine;
	/**
	 * Stays 0 until searchText receives a non-zero colour; initPdfPages resets it to 0.
	 */
	public int highLightColor;
	/**
	 * 0-based index of the current page; page tracking, snapping, page flings, goToPage and search
	 * results update it.
	 */
	private int mCurrentPage;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/**
	 * The order matters: the scroll ratio is read from the old page rectangles before layoutPages
	 * replaces them, then the scroll is rescaled with it, and finally commitZoom re-renders every
	 * page at the new size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{

        Log.i(TAG,"====onLayout called");
		super.onLayout(changed, left, top, right, bottom);
		float scale = getScrollScaleRatio();
		layoutPages();
		adjustScrollAfterLayout(scale);
		commitZoom();
	}

	public SPDocument getDocument()
	{
		return mPdfDocument;
	}

    public KgOfdDocument getOFDDocument()
    {
        return mOfdDocument;
    }
	/**
	 * Get the scale ratio of current scroll position, for offseting
	 * @return
	 */
	private float getScrollScaleRatio()
	{
		PageHandwritingView pageView1 = mPageViews.get(0);
	    if(pageView1 == null || pageView1.pageRect == null)
	    	return 0f;
		float zoom = mZoomModel.getZoom();
		float scale = 0;
		if(mReadMode == ReadMode.SERIAL)
        {
            // In serial mode the old rectangle width is the old view width times the zoom, so this
            // becomes newWidth / oldWidth; for example, rotating from 1080 to 1920 px wide gives
            // about 1.78.
            scale = getWidth() * zoom / pageView1.pageRect.width();
            return scale;
        }
        else if(mReadMode == ReadMode.SINGLE)
        {
            // In single mode the ratio is the new view height times the zoom, divided by page 0's
            // old height plus its vertical centering margins.
            Point point = subScreenSizeOffset((int)pageView1.pageRect.width(), (int)pageView1.pageRect.height());
            int screenheight = getHeight();
			float height = pageView1.pageRect.height() + point.y * 2;
			scale = screenheight * zoom / height;
			return scale;
        }
		return 0f;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// While zooming, page tracking is skipped; commitZoom clears mZooming afterwards.
		if (mZooming)
			return;
		if (mReadMode == ReadMode.SERIAL)
		{
			if (!mSkipScrollUpdate)
			{
				// Track the current page by the page crossing the middle of the view
				int halfHeight = getHeight() / 2;
				if (getScrollY() > mLastScrollY)
				{
					if (mCurrentPage + 1 < mPageViews.size())
					{
						float nextTop = mPageViews.get(mCurrentPage + 1).getPageRect().top;
						if (getScrollY() + halfHeight >= nextTop)
							mCurrentPage++;
					}
				}
				else if (getScrollY() < mLastScrollY && mLastReportedPage < mPageViews.size())
				{
					// When scrolling up, the current page becomes the previous one once the middle
					// line rises above the top of the last reported page.
					float top = mPageViews.get(mLastReportedPage).getPageRect().top;
					if (getScrollY() + halfHeight < top)
						mCurrentPage = mLastReportedPage - 1;
					else
						mCurrentPage = mLastReportedPage;
				}
				mLastScrollY = getScrollY();
			}
			if (mLastReportedPage != mCurrentPage)
			{
				mLastReportedPage = mCurrentPage;
				if (mPageChangeListener != null)
					mPageChangeListener.onPageChange(String.valueOf(mCurrentPage));
			}
		}
		// Posted so that the field rectangles are refreshed after the scroll has been applied, not
		// during the callback.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateVisiblePages();
			}
		});
	}

	private int getLeftLimit()
	{
		return 0;
	}

	private int getTopLimit()
	{
		return 0;
	}
	
	/**
	 * Get the bottom limit of scroll position
	 * @return
	 */
	private int getBottomLimit()
	{
		if(mReadMode == ReadMode.SINGLE) {
			float height = getPageViewBounds(mCurrentPage).height();
			if(height < getHeight())
				return 0;
			return Math.round(height) - getHeight();
		} else {
			return Math.round(mDocHeight) - getHeight();
		}
	}

	/**
	 * Get the right limit of scroll position
	 * @return
	 */
	private int getRightLimit()
	{
		// In serial mode mDocWidth is the view width times the zoom, so at zoom 2 in a 1000 px
		// view the page can scroll 1000 px sideways.
		return Math.round(mDocWidth) - getWidth();
	}
	
	/**
	 * When zoomed in single mode, the scroll x that brings the current page's right edge to the
	 * view's right edge; for a page spanning 1085..3245 in a 1080 px view, that is 2165.
	 */
	private int getZoomRightLimit()
	{
		RectF rect = null;
		if(mReadMode == ReadMode.SINGLE && getZoom() > 1.f)
		{
			rect = getPageViewBounds(mCurrentPage);
			float right = rect.right;
			if(right < getWidth())
				return 0;
			return Math.round(right) - getWidth();
		}
		return Math.round(mDocWidth) - getWidth();
	}
	
	/**
	 * When zoomed in single mode, the current page's left edge if it lies at least a view width
	 * from the origin, otherwise 0; in other cases 0.
	 */
	private int getZoomLeftLimit()
	{
		RectF rect = null;
		if(mReadMode == ReadMode.SINGLE && getZoom() > 1.f)
		{
			rect = getPageViewBounds(mCurrentPage);
			float left = rect.left;
			if(left < getWidth())
				return 0;
			return Math.round(left);
		}
		return 0;
	}
	/**
	 * Clamps to the scroll limits first, so the listeners get the distance actually moved. Every
	 * scroll path in this class, including flings through computeScroll, passes through here.
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		x = Math.min(Math.max(x, getLeftLimit()), getRightLimit());
		y = Math.min(Math.max(y, getTopLimit()), getBottomLimit());
		int moveX = x-getScrollX();
		int moveY = y-getScrollY();
		if(mSPViewMovedListener != null)
			mSPViewMovedListener.onSPViewMoved(moveX, moveY);
		if(mViewMovedListener != null)
			mViewMovedListener.onViewMoved(moveX, moveY);
		super.scrollTo(x, y);
		// Drops the cached view rectangle so that getViewRect rebuilds it from the new scroll
		// position.
		mViewRect = null;
	}
	public RectF getViewRect()
	{
		// Built lazily in document pixels and reused until the next scrollTo.
		if(mViewRect == null)
		{
			mViewRect = new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		}
		return mViewRect;
	}
	@Override
	public void computeScroll()
	{
		// Each animation step goes through scrollTo, so clamping and listeners apply; invalidate
		// asks for another frame until the scroller finishes.
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();
		}
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int size = mPageViews.size();
		// Every page is asked to draw in index order; skipping pages that are off screen is left
		// to PageHandwritingView.
		for (int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.drawPage(canvas);
		}
	}
	
	@Override
	public boolean performClick()
	{
		// Called by onTouchEvent for every event, so click listeners and accessibility see each
		// touch.
		super.performClick();
		return true;
	}
	
	private VelocityTracker mVelocityTracker;
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		performClick();
		// Eraser mode captures any tool, including fingers; a hardware eraser end is captured only
		// when setCanEraser allowed it.
		if((event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER && mCanEraser) || mEraserMode)
		{
			eraserEvent(event);
			return true;
		}
		// Handwriting
		else if(mHandwritingMode && event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			handleHandwritingTouch(event);
			return true;
		}
		
		// With two or more pointers in single mode, the gesture goes to the save listener whenever
		// it reports that it can save, before any zoom handling.
		if(event.getPointerCount() >= 2 && mSingleViewSaveListener != null && mReadMode == ReadMode.SINGLE && mSingleViewSaveListener.canSave())
		{
			mSingleViewSaveListener.onSingleViewSave();
			return true;
		}
		if (mZoomHelper != null && mZoomEnabled)
		{
			// After a zoom the helper can ask for the last point to be reset, so the next move
			// does not jump by the distance the fingers travelled while zooming.
			if (mZoomHelper.onTouchEvent(event))
			{
				mTouchState = TouchState.ZOOM;
				return true;
			}
			else if (mZoomHelper.isResetLastPointAfterZoom())
			{
				setLastPosition(event);
				mZoomHelper.setResetLastPointAfterZoom(false);
			}
		}
		if(mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		// getAction is not masked here, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match no case
		// and only end in invalidate.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				stopScroll();
				setLastPosition(event);
				// A second down within 500 ms sets DBCLICK, which blocks move-scrolling for that
				// gesture; mLastClickTime keeps the first tap's time.
				if(event.getEventTime() - mLastClickTime < DOUBLE_CLICK_INTERVAL)
				{

					mTouchState = TouchState.DBCLICK;
				}
				else
				{
					mLastClickTime = event.getEventTime();
					mTouchState = TouchState.MOVE;
				}
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				if (mTouchState == TouchState.MOVE)
				{
					// The finger delta is inverted, because content follows the finger; scrollBy
					// goes through the clamping in scrollTo.
					scrollBy((int) (mLastX - event.getX()), (int) (mLastY - event.getY()));
					setLastPosition(event);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// Velocities in pixels per second; if neither axis exceeds 10 the release counts
				// as a slow lift rather than a fling.
				mVelocityTracker.computeCurrentVelocity(1000);
				if(!(Math.abs(mVelocityTracker.getXVelocity()) > 10) && !(Math.abs(mVelocityTracker.getYVelocity()) > 10))
				{
					if(mTouchState == TouchState.MOVE)
					{
						if(mReadMode == ReadMode.SINGLE)
						{
							if(getZoom() > 1.f && getScrollX() >= getZoomRightLimit()) {
							   snapToNearestPage();
							}
							snapToNearestPage();
						}	
					}
				}
				else if(mReadMode == ReadMode.SERIAL)
				{
					mScroller.fling(getScrollX(), getScrollY(), (int) -mVelocityTracker.getXVelocity(),
							(int) -mVelocityTracker.getYVelocity(), getLeftLimit(), getRightLimit(), getTopLimit(),
							getBottomLimit());
				}
				else if(mReadMode == ReadMode.SINGLE)
				{
					if(getZoom() > 1.f && getScrollX() < getZoomRightLimit() && mVelocityTracker.getXVelocity() < 0)
					{
						mScroller.fling(getScrollX(), getScrollY(), (int) -mVelocityTracker.getXVelocity(),
								(int) -mVelocityTracker.getYVelocity(), getZoomLeftLimit(), getZoomRightLimit(), getTopLimit(),
								getBottomLimit());
					}
					else if(getZoom() > 1.f && getScrollX() > getZoomLeftLimit() && mVelocityTracker.getXVelocity() > 0)
					{
						mScroller.fling(getScrollX(), getScrollY(), (int) -mVelocityTracker.getXVelocity(),
								(int) -mVelocityTracker.getYVelocity(), getZoomLeftLimit(), getZoomRightLimit(), getTopLimit(),
								getBottomLimit());
					}
					else if(Math.abs(mVelocityTracker.getXVelocity()) > 1000.f)
					{
						flingToAdjacentPage();
					}
					else if(Math.abs(mVelocityTracker.getXVelocity()) < 1000.f)
					{
						if(mTouchState == TouchState.MOVE)
							snapToNearestPage();
					}
				}
	            // The tracker belongs to one gesture; it is released here and obtained again on
	            // the next event.
	            mVelocityTracker.recycle();
	            mVelocityTracker = null;
	            mTouchState = TouchState.IDLE;
				break;
			}
		}
		invalidate();
		return true;
	}
	
	private void setLastPosition(MotionEvent event)
	{
		mLastX = event.getX();
		mLastY = event.getY();
	}
	
	/**
	 * Scrolls so that the neighbouring page is centred, leaving the vertical position unchanged. A
	 * negative x velocity moves to the next page and a positive one to the previous page; at
	 * either end of the document the missing neighbour's rectangle is null and nothing happens.
	 * mCurrentPage changes at once, before the animation ends.
	 */
	private void flingToAdjacentPage()
	{
		RectF rect1 = getPageViewBounds(mCurrentPage+1);
		RectF rect2 = getPageViewBounds(mCurrentPage-1);
		Point point1 = null;
		Point point2 = null;
		if(rect1 != null)
			point1 = subScreenSizeOffset((int)rect1.width(), (int)rect1.height());
		if(rect2 != null)
			point2 = subScreenSizeOffset((int)rect2.width(), (int)rect2.height());
		if(mVelocityTracker.getXVelocity() < 0 && rect1 != null)
		{
			// For example, the next page at left 1105 and 900 px wide in a 1000 px view has a 50
			// px margin, so the target scroll x is 1055.
			int targetX = (int)rect1.left - point1.x;
			mScroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0);
			mCurrentPage += 1;
		}
		else if(mVelocityTracker.getXVelocity() > 0 && rect2 != null)
		{
			int targetX = (int)rect2.left - point2.x;
			mScroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), 0);
			mCurrentPage -= 1;
		}
	}

	/**
	 * Checks the cases in order: more than half a view into the next page goes to the next page,
	 * likewise for the previous page, and otherwise any exposed right or left edge of the current
	 * page is pulled back into place. Only the first matching case runs.
	 */
	private void snapToNearestPage()
	{
		RectF rect1 = getPageViewBounds(mCurrentPage+1);
		RectF rect2 = getPageViewBounds(mCurrentPage-1);
		RectF rectCurrent = getPageViewBounds(mCurrentPage);
		Point point1 = null;
		Point point2 = null;
		Point point3 = null;
		if(rect1 != null)
			point1 = subScreenSizeOffset((int)rect1.width(), (int)rect1.height());
		if(rect2 != null)
			point2 = subScreenSizeOffset((int)rect2.width(), (int)rect2.height());
		if(rectCurrent != null)
			point3 = subScreenSizeOffset((int)rectCurrent.width(), (int)rectCurrent.height());
		// For example, with a 1000 px view and the next page at left 1105, this fires once the
		// scroll x passes 605.
		if(rect1 != null && getScrollX() + getWidth() > rect1.left + getWidth()/2)
		{
			int left = (int)rect1.left - point1.x;
			int downX = Math.min(Math.max(left, getLeftLimit()), getRightLimit());
			int downY = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
			scrollTo(downX, downY);
			mCurrentPage += 1;
		}
		else if(rect2 != null && getScrollX() < rect2.right + point2.x - getWidth()/2)
		{
			int left = (int)rect2.left - point2.x;
			int downX = Math.min(Math.max(left, getLeftLimit()), getRightLimit());
			int downY = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
			scrollTo(downX, downY);
			mCurrentPage -= 1;
		}
		else if(rectCurrent != null && getScrollX() + getWidth() > rectCurrent.right + point3.x)
		{
			int right = (int)rectCurrent.right + point3.x;
			int downX = Math.min(Math.max(right - getWidth(), getLeftLimit()), getRightLimit());
			int downY = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
			scrollTo(downX, downY);
		}
		else if(rectCurrent != null && getScrollX() < rectCurrent.left - point3.x)
		{
			int downX = Math.min(Math.max((int)rectCurrent.left - point3.x, getLeftLimit()), getRightLimit());
			int downY = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
			scrollTo(downX, downY);
		}
	}
	
	public int getGap()
	{
		return PAGE_GAP;
	}
	
	/**
	 * Margins that centre a box of this size in the view, never negative; for a 1080x1920 view and
	 * a 1080x1400 page this is (0, 260), and a larger box gets (0, 0).
	 */
	public Point subScreenSizeOffset(int width, int height)
	{
		int offsetX = Math.max((getWidth() - width) / 2, 0);
		int offsetY = Math.max((getHeight() - height) / 2, 0);
		return new Point(offsetX, offsetY);
	}
	private void updateVisiblePages()
	{
		// atLeastOne only limits the log line to the first visible page; field rectangles are
		// refreshed on every page.
		boolean atLeastOne = false;
		for (int i = 0; i < mPageViews.size(); i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			if (!atLeastOne && pageView.isInView())
			{
				if(mReadMode == ReadMode.SERIAL)
				{
					System.out.println("====updateVisible mCurrentPage: " + mCurrentPage);
				}
				atLeastOne = true;
			}
			pageView.refreshFieldRects();
		}
	}
	/**
	 * Serial mode puts the page's top at the top of the view; single mode scrolls so the page sits
	 * centred horizontally, with its centering margin on its left.
	 */
	private void scrollToPage(int page)
	{
		PageHandwritingView pageView = mPageViews.get(page);
		if(mReadMode == ReadMode.SERIAL)
		{
			scrollTo(0, pageView.getPixelTop());
		}
		else if(mReadMode == ReadMode.SINGLE)
		{
			Point point = subScreenSizeOffset((int)pageView.getPageRect().width(), (int)pageView.getPageRect().height());
			scrollTo(pageView.getPixelLeft() - point.x, 0);
		}
		mSkipScrollUpdate = false;
	}
	/**
	 * Go to specified page
	 *
	 * @param page
	 *            0-based page index of target page
	 */
	public void goToPage(int page)
	{
		if(!mInitialized || page < 0 || page >= mPageViews.size())
			return;
		mCurrentPage = page;
		mSkipScrollUpdate = true;
		scrollToPage(page);
	}
	/**
	 * Get the current page of the document
	 * 
	 * @return 0-based page index
	 */
	public int getCurrentPage()
	{
		return mCurrentPage;
	}
	/**
	 * Runs once, from the task posted by showDocument, because the fit scale needs the view's
	 * width and height. mCurrentPage is kept, so after reLoadView the same page is shown again
	 * unless a reset was requested.
	 */
	private void initPdfPages()
	{
		if (mInitialized)
			return;
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		long totalPageCount = mPdfDocument.getPages().getCount();
		System.out.println("====pdf init count:" + totalPageCount);
		for (int i = 0; i < totalPageCount; i++)
		{
			PageHandwritingView pageView = new PageHandwritingView(this, i, mPageConfig);
			mPageViews.put(i, pageView);
			SPRect rect = mPdfDocument.getPageBounds(i, SPBoxEnum.CROP);
			// An empty crop box falls back to the media box.
			if (rect.width() == 0 || rect.height() == 0)
			{
				rect = mPdfDocument.getPageBounds(i, SPBoxEnum.MEDIA);
			}
			float pageWidth, pageHeight;
			// A page rotated by 90 or 270 degrees swaps its width and height, so a 612x792 box is
			// laid out as 792x612.
			if(mPdfDocument.getPageRotate(i) % 360 == 90 || mPdfDocument.getPageRotate(i) % 360 == 270)
	        {
				pageWidth = rect.height();
	            pageHeight = rect.width();
	        }
			else
			{
				pageWidth = rect.width();
	            pageHeight = rect.height();
			}

			pageView.setPageSize(pageWidth, pageHeight);
			pageView.setPageScale(computeFitScale(viewWidth, pageWidth, viewHeight, pageHeight));
		}
		mInitialized = true;
		layoutPages();
		scrollToPage(mCurrentPage);
		if(isHighLightField)
			mFieldsRect = mPdfDocument.getFields().getFieldsRects();

		highLightColor = 0;
		System.out.println("====pdf init end");
	}
	/**
	 * Compute the max-fit scale to fill full screen based on read mode
	 * @param viewWidth
	 * @param pageWidth
	 * @param viewHeight
	 * @param pageHeight
	 * @return
	 */
	private float computeFitScale(int viewWidth, float pageWidth, int viewHeight, float pageHeight)
	{
		float fitZoom = 0;
		if(mReadMode == ReadMode.SERIAL)
        {
            fitZoom = viewWidth / pageWidth;
        }
        else if(mReadMode == ReadMode.SINGLE)
        {
            float scale1 = viewWidth / pageWidth;
            float scale2 = viewHeight / pageHeight;
            fitZoom = scale1 < scale2 ? scale1 : scale2;
        }
		return fitZoom;
	}
    /**
     * OFD counterpart of initPdfPages: no crop or media fallback and no rotation handling, and it
     * logs before its guard.
     */
    private void initOfdPages()
    {
        System.out.println("====ofd init start");
        if (mInitialized)
            return;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int totalPageCount = mOfdDocument.countPages();
        mOfdDocument.setDpi(1.0f, 0);
        System.out.println("====ofd initOFD count:" + totalPageCount);
        for (int i = 0; i < totalPageCount; i++)
        {
            PageHandwritingView pageView = new PageHandwritingView(this, i, mPageConfig);
            mPageViews.put(i, pageView);
            float pageWidth = 0, pageHeight = 0;
            float[] rect = mOfdDocument.getPageBounds(i);
            // Elements 2 and 3 of the bounds array are taken as the page width and height.
            pageWidth = rect[2];
            pageHeight = rect[3];
            pageView.setPageSize(pageWidth, pageHeight);

            pageView.setPageScale(computeFitScale(viewWidth, pageWidth, viewHeight, pageHeight));
        }
        mInitialized = true;
        layoutPages();
        scrollToPage(mCurrentPage);
        System.out.println("====ofd init end");
    }
	/**
	 * Recomputes every page rectangle in document pixels from the fit scale and the current zoom,
	 * refreshing each fit scale first if the view size has changed. The results feed the scroll
	 * limits, hit-testing and coordinate conversion.
	 */
	private void layoutPages()
	{
		if (!mInitialized)
			return;
		int width = getWidth();
		mViewWidth = width;
		if(mInitWidth == 0)
		{
			mInitWidth = mViewWidth;
		}
		int height = getHeight();
		float zoom = getZoom();
		if(mReadMode == ReadMode.SERIAL)
        {
			mDocWidth = width * zoom;
            float origin = 0;
        	// The gap grows with zoom, so it keeps its share of the layout at every zoom level.
        	float paddingBottom = PAGE_GAP * 1f * zoom;
    		for (int i = 0; i < mPageViews.size(); i++)
    		{
    			PageHandwritingView pageView = mPageViews.get(i);
    			float oldFitZoom = pageView.getPageScale();
    			float fitZoomForView = computeFitScale(width, pageView.getPageWidth(), height, pageView.getPageHeight());
    			if(pageView.getPageScale() == 0 || oldFitZoom != fitZoomForView)
    			{
    				pageView.setPageScale(fitZoomForView);
    			}
    			float scaleHeight = pageView.getScaledHeight(zoom);
    			RectF bounds = new RectF(0, origin, mDocWidth, origin + scaleHeight);
    			pageView.setPageRect(bounds);
    			System.out.println("====invalidatePageSize page " + i + " bounds:(" + 0 + ", " + origin + ", " + mDocWidth + ", " + (origin + scaleHeight) + ")");
    			origin += scaleHeight;
    			origin += paddingBottom;
    		}
    		// The trailing gap after the last page is removed from the document height.
    		mDocHeight = origin - paddingBottom;
    		// A document shorter than the view is centred vertically: two 700 px pages at zoom 1
    		// in a 1920 px view total 1405 px, so they start at 257.5 and 962.5, and mDocHeight
    		// becomes 1920.
    		if(height > mDocHeight)
    		{
    			float paddingTop = (height - mDocHeight) / 2;
    			origin = paddingTop;
    			for(int i = 0; i < mPageViews.size(); i++)
    			{
    				PageHandwritingView pageView = mPageViews.get(i);
    				float scaleHeight = pageView.getScaledHeight(zoom);
    				RectF bounds = new RectF(0, origin, mDocWidth, origin + scaleHeight);
    				pageView.setPageRect(bounds);
    				origin += scaleHeight;
    				origin += paddingBottom;
    			}
    			mDocHeight = height;
    		}
        }
		else if(mReadMode == ReadMode.SINGLE)
        {
            // Each page gets a slot as wide as the page plus twice its horizontal margin, so a
            // narrow page is centred in a view-wide slot; slots are joined by the gap.
            float left = 0f;
            float paddingRight = PAGE_GAP * 1f * zoom;
            for(int i = 0; i < mPageViews.size(); i++)
            {
            	PageHandwritingView pageView = mPageViews.get(i);
            	float oldFitZoom = pageView.getPageScale();
                float fitZoomForView = computeFitScale(width, pageView.getPageWidth(), height, pageView.getPageHeight());
                if(pageView.getPageScale() == 0 || oldFitZoom != fitZoomForView)
                {
                	pageView.setPageScale(fitZoomForView);
                }
                // 获取页面缩放后的宽
                float scaleWidth = pageView.getScaledWidth(zoom);
                // 获取页面缩放后的高
                float scaleHeight = pageView.getScaledHeight(zoom);
                int offsetX = 0;
                int offsetY = 0;
                // 如果缩放后的高小于屏幕的高，说明需要上下居中
                if(scaleHeight < height)
                {
                    offsetY = (height - (int)scaleHeight) / 2; 
                }
                // 如果缩放后的宽小于屏幕的宽，说明需要左右居中
                if(scaleWidth < width)
                {
                    offsetX = (width - (int)scaleWidth) / 2;
                }
                // Ends as the last page's height, which getBottomLimit does not use in single
                // mode, because it measures the current page instead.
                mDocHeight = scaleHeight;
                RectF bounds = new RectF(left + offsetX, offsetY, left + offsetX + scaleWidth, offsetY + scaleHeight);
                pageView.setPageRect(bounds);
                System.out.println("====invalidatePageSize pageView " + i + " bounds:(" + (left+offsetX) + ", " + offsetY + ", " + (left+offsetX + scaleWidth) + ", " + (offsetY + scaleHeight) + ")");
                // For example, a page scaled to 1080x1397 in a 1080x1920 view gets offsetY 261 and
                // offsetX 0, and the next slot starts at 1080 + 5 = 1085.
                left += offsetX*2 + scaleWidth;
                left += paddingRight;
            }
            mDocWidth = left - paddingRight;
        }
	}
	/**
	 * Called after layoutPages in onLayout. It reports the width ratio to the listener, rescales
	 * the scroll position by the ratio taken before the layout, and in single mode recentres the
	 * current page.
	 */
	private void adjustScrollAfterLayout(float scale)
	{
		if(!mInitialized)
			return;
		if(mSPViewMovedListener != null)
		{
			float rotate = 1;
			if(mInitWidth != 0)
			{
				mScreenRotate = (float)mViewWidth / mInitWidth;
				rotate = mScreenRotate;
			}
			mSPViewMovedListener.onSPViewSizeChanged(rotate);
		}
		stopScroll();
		// Nothing to adjust until page 0 has a rectangle.
		PageHandwritingView pageView1 = mPageViews.get(0);
		if(pageView1 == null || pageView1.pageRect == null)
			return;
    	scrollTo((int)(getScrollX() * scale), (int)(getScrollY() * scale));
		if (mReadMode == ReadMode.SINGLE)
        {
			RectF rect = null;
			rect = getPageViewBounds(mCurrentPage);
			Point point = subScreenSizeOffset((int)rect.width(), (int)rect.height());
    		int left = (int) rect.left - point.x;
			// A page wider than the view is centred on its middle: a page at left 1085 that is
			// 2160 wide in a 1080 px view gives 1085 + 540 = 1625.
			left = Math.min(Math.max((rect.width() > getWidth()) ? left + (int)(rect.width() - getWidth()) / 2 : left, getLeftLimit()), getRightLimit());
			int top = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
			scrollTo(left, top);
        }
	}
	private void stopScroll()
	{
		if (!mScroller.isFinished())
		{
			mScroller.abortAnimation();
		}
	}
	public float getZoom()
	{
		return mZoomModel.getZoom();
	}
	/**
	 * Only updates the model; nothing here lays out or redraws the pages.
	 */
	public void setZoom(float zoom)
	{
		mZoomModel.setZoom(zoom);
	}
	/**
	 * Lays out again at the new zoom before rescaling the search rectangles and scrolling, so that
	 * the scroll limits already reflect the new document size. mZooming stays set until
	 * commitZoom.
	 */
	@Override
	public void zoomChanged(float newZoom, float oldZoom)
	{
		mZooming = true;
		stopScroll();
		float ratio = newZoom / oldZoom;
		layoutPages();
	    refreshSearchTextRect(newZoom, oldZoom, ratio);
		if(mSPViewMovedListener != null)
		{
            mZoomScale = ratio;
		    // Both arguments carry the same ratio of new zoom to old zoom.
		    mSPViewMovedListener.onSPViewZoomChanged(ratio, ratio);
		}
		if(mViewMovedListener != null)
			mViewMovedListener.onViewZoomChanged(newZoom, oldZoom);
		
        // Keeps the view's centre fixed in the document: with a 1000 px wide view at scroll 0,
        // going from zoom 1 to 2 gives (0 + 500) * 2 - 500 = 500.
        scrollTo((int)((getScrollX() + getWidth() / 2) * ratio - getWidth() / 2), (int)((getScrollY() + getHeight() / 2) * ratio - getHeight() / 2));
        // Single mode then overrides x so the current page is centred again, as
        // adjustScrollAfterLayout does.
        if(mReadMode == ReadMode.SINGLE)
        {
            RectF bounds = getPageViewBounds(mCurrentPage);
            Point rectPoint = subScreenSizeOffset((int)bounds.width(), (int)bounds.height());
            int left = (int) bounds.left - rectPoint.x;
            left = Math.min(Math.max((bounds.width() > getWidth()) ? left + (int)(bounds.width() - getWidth()) / 2 : left, getLeftLimit()), getRightLimit());
            int top = Math.min(Math.max(getScrollY(), getTopLimit()), getBottomLimit());
            scrollTo(left, top);
        }
		Log.d(TAG, "zoomChanged + " + newZoom);
	}
	// Set while zooming; onScrollChanged skips page tracking meanwhile
	private boolean mZooming;
	/**
	 * Call it when zoom gesture ends and the rendering can be started
	 */
	@Override
	public void commitZoom()
	{
		
		for (int i = 0; i < mPageViews.size(); i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.redrawPage();
			pageView.refreshFieldRects();
		}
		mZooming = false;
		invalidate();
		Log.d(TAG, "zoomChanged - commitZoom");
	}
	/**
	 * Call it to re-render an already rendered part
	 * 
	 * @param page
	 *            the 0-based page index of page to refresh
	 */
	public void refresh(int page)
	{
		// An out-of-range index finds no page view and only triggers a redraw.
		PageHandwritingView pageView = mPageViews.get(page);
		if(pageView != null)
			pageView.redrawPage();
		invalidate();
	}

	/**
	 * Stores the mode and type, then posts the page creation, since the init methods read getWidth
	 * and getHeight for the fit scales. The load-finish listener runs after the pages exist and
	 * the visible pages are refreshed.
	 */
	public void showDocument(ReadMode readMode, DocType docType)
	{
		Log.d(TAG, "showDocument");
		mReadMode = readMode;
		mDocType = docType;
		
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if(mDocType == DocType.PDF)
					initPdfPages();
				else if(mDocType == DocType.OFD)
					initOfdPages();
				updateVisiblePages();
				if(mPageLoadFinishListener != null)
					mPageLoadFinishListener.onPageLoadFinish();
			}
		});
	}
	/**
	 * pointF comes in as a view touch point and is overwritten with PDF user coordinates. Returns
	 * null when no page is under the point or the document is rendering.
	 */
	public SPAnnotation annotationOnTouch(PointF pointF)
	{
		int pageIndex = pageIndexFromPoint(pointF);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if(mPdfDocument.isRendering())
        {
        	return null;
        }
		coordinateViewToUser(pageIndex, pointF);
		SPPage page = mPdfDocument.getPages().getPage(pageIndex);
		return page.annotationFromPoint(pointF.x, pointF.y);
	}

    /**
     * Converts to unzoomed page units, then truncates to whole numbers for the OFD hit-test;
     * pointF is modified in place.
     */
    public KgOfdAnnotation ofdAnnotationOnTouch(PointF pointF)
    {
        int pageIndex = pageIndexFromPoint(pointF);
        Log.d(TAG, "pageIndex is " + pageIndex);
        if (pageIndex < 0)
            return null;
        if(mOfdDocument.isRendering())
        {
            return null;
        }
        coordinateViewToPage(pageIndex, pointF);
        return mOfdDocument.getPages().getPage(pageIndex).annotationFromPoint((int)pointF.x, (int)pointF.y);
    }

	/**
	 * Same flow as annotationOnTouch, but hit-tests stamp annotations only.
	 */
	public SPAnnotation stampAnnotationOnTouch(PointF pointF)
	{
		int pageIndex = pageIndexFromPoint(pointF);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if(mPdfDocument.isRendering())
		{
			return null;
		}
		coordinateViewToUser(pageIndex, pointF);
		SPPage page = mPdfDocument.getPages().getPage(pageIndex);
		SPAnnotation annotation = page.stampAnnotationFromPoint(pointF.x, pointF.y);
        if(annotation != null)
        {
        	System.out.println("====stampAnnot type: " + annotation.getType());
        }
		return annotation;
	}

	/**
	 * Converts the touch to user space, then walks the linked list of fields from the root.
	 */
	public SPField fieldOnTouch(PointF pointF)
	{
		int pageIndex = pageIndexFromPoint(pointF);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if(mPdfDocument.isRendering())
		{
			return null;
		}
		coordinateViewToUser(pageIndex, pointF);
		SPField rootField = null;
		rootField = mPdfDocument.getFields().getRootField();
		SPField field = null;
		SPRect currentFieldRect = null;
		// Pick the innermost visible field of the touched page containing the point
		while (rootField != null)
		{
			if (rootField.isInvisible() || rootField.getPageIndex() != pageIndex)
			{
				rootField = rootField.getNext();
				continue;
			}
			SPRect fieldRect = rootField.getRect();
			// Edges count as inside.
			if (pointF.x >= fieldRect.llx && pointF.x <= fieldRect.urx && pointF.y >= fieldRect.lly && pointF.y <= fieldRect.ury)
			{
				// The first containing field wins; a later one replaces it only when it lies
				// strictly inside it on all four sides, so overlapping but not nested fields keep
				// the earlier one.
				if (field == null || (fieldRect.llx > currentFieldRect.llx && fieldRect.urx < currentFieldRect.urx && fieldRect.lly > currentFieldRect.lly && fieldRect.ury < currentFieldRect.ury))
				{
					field = rootField;
					currentFieldRect = fieldRect;
				}
			}
			rootField = rootField.getNext();
		}
		return field;
	}
	/**
	 * Adds the scroll offset to turn a view point into document pixels, then returns the first
	 * page whose rectangle contains it, or -1 for the gaps and margins.
	 */
	public int pageIndexFromPoint(PointF pointF)
	{
		float viewX = getScrollX();
		float viewY = getScrollY();
		PointF pt = new PointF(pointF.x + viewX, pointF.y + viewY);
		int ret = -1;
		for (int i = 0; i < mPageViews.size(); i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			if (pageView.getPageRect().contains(pt.x, pt.y))
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	public int pageIndexFromPoint(float x, float y)
	{
		float viewX = getScrollX();
		float viewY = getScrollY();
		PointF pt = new PointF(x + viewX, y + viewY);
		int ret = -1;
		for (int i = 0; i < mPageViews.size(); i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			RectF rect = pageView.getPageRect();
			Rect rect1 = new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
			// A point inside the integer-truncated rectangle still counts even when the float one
			// misses it; for example, with a page top of 257.5, a y of 257.2 matches through the
			// second test.
			if (rect.contains(pt.x, pt.y))
			{
				ret = i;
				break;
			}
			else if(rect1.contains((int)pt.x, (int)pt.y))
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
    /**
     * Same search, but x and y are already in document pixels, so the scroll is not added.
     */
    public int pageIndexFromPagePoint(float x, float y)
    {
        int ret = -1;
        for (int i = 0; i < mPageViews.size(); i++)
        {
            PageHandwritingView pageView = mPageViews.get(i);
            RectF rect = pageView.getPageRect();
            Rect rect1 = new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
            if (rect.contains(x, y))
            {
                ret = i;
                break;
            }
            else if(rect1.contains((int)x, (int)y))
            {
                ret = i;
                break;
            }
        }
        return ret;
    }

	/**
	 * Turns a view point into unzoomed page units by removing the scroll and the page origin, then
	 * dividing by the page's fit scale times the zoom. With a page at top 257.5, scale 1.7647,
	 * zoom 1 and no scroll, the touch (176.47, 433.97) becomes (100, 100). An invalid index leaves
	 * pointF unchanged.
	 */
	public void coordinateViewToPage(int pageIndex, PointF pointF)
	{
        if (pageIndex < 0 || pageIndex >= mPageViews.size())
            return;
        float viewX = getScrollX();
        float viewY = getScrollY();
        PointF pt = new PointF(pointF.x + viewX, pointF.y + viewY);
        PageHandwritingView pageView = mPageViews.get(pageIndex);
        RectF rect = pageView.getPageRect();
        float docRelX =  pt.x - rect.left;
        float docRelY = pt.y - rect.top;
        float zoom = pageView.getPageScale() * getZoom();

        pointF.set(docRelX / zoom, docRelY / zoom);

	}

    /**
     * Inverse of coordinateViewToPage, but the result stays in document pixels because the scroll
     * is not subtracted; there is no range check on the index.
     */
    public void coordinatePageToView(int pageIndex, float[] xy)
    {
        PageHandwritingView pageView = mPageViews.get(pageIndex);
        RectF rect = pageView.getPageRect();
        float zoom = pageView.getPageScale() * getZoom();
        xy[0] *= zoom;
        xy[1] *= zoom;
        xy[0] += rect.left;
        xy[1] += rect.top;
    }

    /**
     * Page-relative device pixels go through the PDF page's own transforms, with the combined
     * scale and a rotation argument of 0, into user space. If the page does not load, pointF is
     * left as the view point.
     */
    public void coordinateViewToUser(int pageIndex, PointF pointF)
    {
        
		if (pageIndex < 0 || pageIndex >= mPageViews.size())
			return;
		float viewX = getScrollX();
		float viewY = getScrollY();
		PointF pt = new PointF(pointF.x + viewX, pointF.y + viewY);
		PageHandwritingView pageView = mPageViews.get(pageIndex);
		RectF rect = pageView.getPageRect();
		float docRelX =  pt.x - rect.left;
		float docRelY = pt.y - rect.top;
		float zoom = pageView.getPageScale() * getZoom();
		float[] xy = new float[] { docRelX, docRelY };
		SPPage page = mPdfDocument.getPages().getPage(pageIndex);
		if (page.load())
		{
			page.transformDevToPage(zoom, 0, xy);
			page.transformPointPageToUser(xy);
			pointF.set(xy[0], xy[1]);
		}
	}
	/**
	 * Unlike coordinateViewToUser, pointF must already be relative to the page's top-left corner
	 * in page pixels at zoom 1, as SPHandwritingImageInfo gives them, not to the view.
	 */
	public void coordinatePagePixelsToUser(int pageIndex, PointF pointF)
	{
        
		if (pageIndex < 0 || pageIndex >= mPageViews.size())
			return;
		float docRelX =  pointF.x;
		float docRelY = pointF.y;
		PageHandwritingView pageView = mPageViews.get(pageIndex);
		// The fit scale without the user zoom, matching the zoom-1 pixels that callers supply.
		float zoom = pageView.getPageScale();
		float[] xy = new float[] { docRelX, docRelY };
		SPPage page = mPdfDocument.getPages().getPage(pageIndex);
		if (page.load())
		{
			page.transformDevToPage(zoom, 0, xy);
			page.transformPointPageToUser(xy);
			pointF.set(xy[0], xy[1]);
		}
	}
    /**
     * Array form of the conversion; the result is written back into the same array.
     */
    public void coordinateViewToUser(int pageIndex, float[] xy)
    {
        PointF pointF = new PointF(xy[0], xy[1]);

        coordinateViewToUser(pageIndex, pointF);
        xy[0] = pointF.x;
        xy[1] = pointF.y;
    }
    /**
     * Each corner is converted on its own, so the result is simply the two converted points,
     * whatever their order.
     */
    public void coordinateViewToUser(int pageIndex, RectF rect)
    {
        PointF tlPointF = new PointF(rect.left, rect.top);
        PointF brPointF = new PointF(rect.right, rect.bottom);


        coordinateViewToUser(pageIndex, tlPointF);
        coordinateViewToUser(pageIndex, brPointF);
        rect.set(tlPointF.x, tlPointF.y, brPointF.x, brPointF.y);
    }

	/**
	 * Converts user space to document pixels, not view pixels, because the scroll is not removed.
	 * Without a PDF document, or when the page fails to load, only the page origin is added to xy.
	 */
	public void coordinateUserToView(int pageIndex, float[] xy)
	{
		PageHandwritingView pageView = mPageViews.get(pageIndex);
		RectF rect = pageView.getPageRect();
		float zoom = pageView.getPageScale() * getZoom();
		SPDocument doc = mPdfDocument;
		if (doc != null)
		{
			SPPage page = doc.getPages().getPage(pageIndex);
			if (page.load())
			{
				page.transformPointUserToPage(xy);
				page.transformPageToDev(zoom, 0, xy);
			}
		}
		xy[0] +=  rect.left;
		xy[1] += rect.top;
	}
	/*************************************************************************/
	/** Quick coordinate transformation **************************************/
	/*************************************************************************/
	/**
	 * Get the zoom value for certain page
	 * 
	 * @param page
	 *            the 0-based page index to query
	 * @return the zoomed multiple
	 */
	public float getPageRealZoom(int page)
	{
		PageHandwritingView pageView = mPageViews.get(page);
		return pageView.getPageScale() * getZoom();
	}
	/**
	 * Get bounds of certain page in the view
	 * 
	 * @param page
	 *            the 0-based page index of page to query
	 * @return the bounds, or null if the index is out of range
	 */
	public RectF getPageViewBounds(int page)
	{
		if(page < 0 || page >= mPageViews.size())
			return null;
		return mPageViews.get(page).getPageRect();
	}
	/**
	 * @param page
	 *            the 0-based page index of page to query
	 * @return
	 */
	public RectF getPageView1fBounds(int page)
	{
		PageHandwritingView pageView = mPageViews.get(page);
		return pageView.getUnzoomedRect();
	}
	
	/**
	 * Reloads the page's unsigned fields and re-renders it; there is no range check on the index.
	 */
	public void refreshUnsignedRect(int page)
	{
		PageHandwritingView pageView = mPageViews.get(page);
		pageView.loadUnsignedFields();
		pageView.redrawPage();
	}
	
	/**
	 * Throws away every page view, together with any strokes they hold, and rebuilds them through
	 * showDocument with the current document type. The current page is kept unless resetPage is
	 * set, and the init methods scroll back to it.
	 */
	public void reLoadView(ReadMode readMode, boolean resetPage)
	{
		mReadMode = readMode;
		mPageViews.clear();
		mInitialized = false;
		if (resetPage)
			mCurrentPage = 0;
		showDocument(mReadMode, mDocType);
	}
	
	public void reLoadFieldRects()
    {
        mFieldsRect.clear();
        // Replaces the map with a fresh one read from the document.
        mFieldsRect = mPdfDocument.getFields().getFieldsRects();
    }
	
	/**
	 * Drops the samples gathered so far, so the next release computes its velocity only from later
	 * movement.
	 */
	public void stopVelocity()
	{
		if(mVelocityTracker != null)
			mVelocityTracker.clear();
	}

	/**
	 * Only GOTO destinations are handled. A destination whose four coordinates are all defaults
	 * just opens the page; otherwise the defaults are filled in, negative values are raised to 0,
	 * and the view animates to the destination's top-left corner.
	 */
	public void gotoDestination(SPDestination destination)
	{
		if(destination == null)
			return;
		if(destination.getType() != SPDestination.DestinationType.GOTO.ordinal())
			return;
		int pageIndex = destination.getGotoPageIndex();
		SPRect rect = destination.getGotoPageRect();
		if(pageIndex < 0 || pageIndex >= mPdfDocument.getPages().getCount())
			return;
		if(rect.llx == SPDestination.DEST_USE_DEFAULT &&
				rect.lly == SPDestination.DEST_USE_DEFAULT &&
				rect.urx == SPDestination.DEST_USE_DEFAULT &&
				rect.ury == SPDestination.DEST_USE_DEFAULT)
			goToPage(pageIndex);
		else
		{
			if(rect.llx == SPDestination.DEST_USE_DEFAULT)
				rect.llx = 0;
			if(rect.lly == SPDestination.DEST_USE_DEFAULT)
				rect.lly = 0;
			// A missing right or top edge copies the left or bottom one, so the destination
			// collapses to a point.
			if(rect.urx == SPDestination.DEST_USE_DEFAULT)
				rect.urx = rect.llx;
			if(rect.ury == SPDestination.DEST_USE_DEFAULT)
				rect.ury = rect.lly;
			if(rect.llx < 0)
				rect.llx = 0;
			if(rect.lly < 0)
				rect.lly = 0;
			if(rect.urx < 0)
				rect.urx = 0;
			if(rect.ury < 0)
				rect.ury = 0;
			// (llx, ury) is the top-left corner in PDF user space, where y grows upward.
			float [] point = new float[]{rect.llx, rect.ury};
			coordinateUserToView(pageIndex, point);
			// Pulls the target up so the view's middle line stays 3 px above the next page, which
			// keeps onScrollChanged's tracking on this page; for example, with a 960 px half
			// height, next top 3000 and target y 2500, y becomes 2037 and 2037 + 960 = 2997.
			if(pageIndex + 1 < mPageViews.size())
			{
				int offset = getHeight() / 2;
				float nextTop = mPageViews.get(pageIndex+1).getPageRect().top;
				float top = point[1] + offset;
				if(top >= nextTop)
					point[1] -= top - nextTop + 3f;
			}
			mCurrentPage = pageIndex;
			// The animation starts from (0, 0) with the target as its delta, so it ends at the
			// target, clamped by scrollTo.
			mScroller.startScroll(0, 0, (int)point[0], (int)point[1]);
			invalidate();
		}
	}
	/**
	 * Every hit in page order; the same RectF objects are stored in mSearchTextRect, so zoom
	 * rescaling moves these as well.
	 */
	public ArrayList<RectF> mRectLists;
	public RectF mCurrRect;
	/**
	 * Index into mRectLists of the highlighted hit.
	 */
	private int mCurrSearchIndex;
	/**
	 * Collects the hits page by page with the PDF page search, converts each hit's corners from
	 * user space to document pixels, and scrolls to the first hit. It returns null when nothing
	 * matched; a colour of 0 keeps the previous highlight colour.
	 */
	public ArrayList<RectF> searchText(String text, int highLightColor)
	{
        if(highLightColor != 0)
		    this.highLightColor = highLightColor;
		mRectLists = new ArrayList<>();
		if(mSearchTextRect.size() != 0)
			mSearchTextRect.clear();
		if(mCurrRect != null)
		{
			mCurrRect = null;
			mCurrSearchIndex = 0;
		}
		float[][] cornerPoint = new float[2][2];
		for(int i = 0; i < mPdfDocument.getPages().getCount(); i++)
		{			
			ArrayList<RectF> tempList = new ArrayList<RectF>();
			mPdfDocument.getPages().getPage(i).searchFirst(text, false, false);
			while(mPdfDocument.getPages().getPage(i).searchNext())
			{
			    SPRect spRect = mPdfDocument.getPages().getPage(i).searchResultRect();
	            // Row 0 takes the top-left corner (llx, ury) and row 1 the bottom-right corner
	            // (urx, lly), so the RectF has top above bottom in pixels.
	            cornerPoint[0][0] = spRect.llx;
	            cornerPoint[0][1] = spRect.ury;
	            cornerPoint[1][0] = spRect.urx;
	            cornerPoint[1][1] = spRect.lly;
			    coordinateUserToView(i, cornerPoint[0]);
			    coordinateUserToView(i, cornerPoint[1]);
			    tempList.add(new RectF(cornerPoint[0][0], cornerPoint[0][1], cornerPoint[1][0], cornerPoint[1][1]));
			}
			if(tempList.size() != 0)
			{
				mSearchTextRect.put(i, tempList);
				mRectLists.addAll(tempList);
			}
		}
		if(mSearchTextRect.size() == 0 || mRectLists.size() == 0)
			mRectLists = null;
		else
		{
		    mCurrRect = mRectLists.get(0);
		    mCurrSearchIndex  = 0;
		    scrollToSearchResult();
		}
		invalidate();
		return mRectLists;
	}
	/**
	 * Moves to the next hit, or wraps to the first one when loopback is set. At the last hit
	 * without loopback it stays put and returns the same index. Returns -1 when there are no hits.
	 */
	public int searchTextNext(boolean loopback) {
		if (mRectLists == null || mRectLists.size() == 0) {
			return -1;
		}
		if (mCurrRect == null) {
			mCurrRect = new RectF();
		}
		if (mCurrSearchIndex + 1 < mRectLists.size()) {
			mCurrSearchIndex = mCurrSearchIndex + 1;
			mCurrRect = mRectLists.get(mCurrSearchIndex);
			scrollToSearchResult();
			invalidate();
		} else if (loopback &&  mCurrSearchIndex + 1 >= mRectLists.size()) {
			mCurrSearchIndex = 0;
			mCurrRect = mRectLists.get(mCurrSearchIndex);
			scrollToSearchResult();
			invalidate();
		}
		return mCurrSearchIndex;
	}

	/**
	 * Mirror of searchTextNext: at the first hit, loopback wraps to the last one.
	 */
	public int searchTextPrevious(boolean loopback) {
		if (mRectLists == null || mRectLists.size() == 0) {
			return -1;
		}
		if (mCurrSearchIndex - 1 >= 0) {
			mCurrSearchIndex = mCurrSearchIndex - 1;
			mCurrRect = mRectLists.get(mCurrSearchIndex);
			scrollToSearchResult();
			invalidate();
		} else if (loopback &&  mCurrSearchIndex - 1 < 0) {
			mCurrSearchIndex = mRectLists.size() - 1;
			mCurrRect = mRectLists.get(mCurrSearchIndex);
			scrollToSearchResult();
			invalidate();
		}
		return mCurrSearchIndex;
	}

    public ReadMode getReadMode() {
        return mReadMode;
    }
    public void setHighlightField(boolean isHighLightField) {
        this.isHighLightField = isHighLightField;
    }

    /**
     * Serial mode centres the hit's top-left corner in the view, subject to scrollTo's clamping.
     * Single mode finds the page holding the hit and keeps the scroll inside that page's slot so
     * neighbours stay hidden, then makes that page current.
     */
    private void scrollToSearchResult()
    {
        if(mReadMode == ReadMode.SERIAL)
        {
            int curleft = Math.round(mCurrRect.left-getWidth() / 2);
            int curtop = (Math.round(mCurrRect.top)- getHeight() / 2);
            scrollTo(curleft,curtop);
        }
        else if(mReadMode == ReadMode.SINGLE)
        {
            int page = pageIndexFromPagePoint(mCurrRect.left, mCurrRect.top);
            RectF rectF = getPageViewBounds(page);
            Point point = subScreenSizeOffset((int)rectF.width(), (int)rectF.height());
            int curleft = Math.round(mCurrRect.left-getWidth() / 2);
            int minleft = (int)rectF.left - point.x;
            int curtop = (Math.round(mCurrRect.top)- getHeight() / 2);
            int maxleft = (int)rectF.right + point.x -getWidth();
            // For example, a hit at x 1500 in a 1080 px view wants 960, but the slot from 1085 to
            // 2165 raises it to 1085.
            int left = Math.min(Math.max(curleft, minleft), maxleft);
            int top = Math.min(Math.max(curtop, getTopLimit()), getBottomLimit());

            scrollTo(left, top);
            mCurrentPage = page;
        }
    }

	
	public void setSPViewMovedListener(OnSPViewMovedListener scrollListener)
	{
		this.mSPViewMovedListener = scrollListener;
	}
	
	/**
	 * Also passed to the zoom helper when it exists, so pinch gestures can trigger the save as
	 * well.
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener saveListener)
	{
		this.mSingleViewSaveListener = saveListener;
		if(mZoomHelper != null)
			mZoomHelper.setSingleViewSaveListener(saveListener);
	}
	
	/**
	 * The fit scale alone, without the user zoom.
	 */
	public float getPageScale(int page)
	{
		PageHandwritingView pageView = mPageViews.get(page);
		return pageView.getPageScale();
	}
	/**
	 * Set page change listener to listen to page changes
	 * 
	 * @param listener
	 *            the OnPageChangeListener instance
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		this.mPageChangeListener = listener;
	}
	
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener listener)
	{
		this.mPageLoadFinishListener = listener;
	}
	public void setOnViewMovedListener(OnViewMovedListener listener)
	{
		this.mViewMovedListener = listener;
	}
	
	/**
	 * Only stylus input is treated as handwriting; fingers still scroll.
	 */
	public void setHandwritingStatus(boolean status)
	{
		this.mHandwritingMode = status;
	}
	
	public void setEraserStatus(boolean status)
	{
		this.mEraserMode = status;
	}
	
	public boolean getEraserStatus()
	{
		return mEraserMode;
	}
	
	/**
	 * Lets a stylus eraser end erase even when eraser mode is off.
	 */
	public void setCanEraser(boolean eraser)
	{
		this.mCanEraser = eraser;
	}
	
	/**
	 * Page that received the down event of the current pen or eraser gesture; the move and up
	 * events go to it even after the pointer leaves the page.
	 */
	private PageHandwritingView mActivePage;
	/**
	 * Passes document-pixel coordinates to the page, while the page itself is looked up from view
	 * coordinates.
	 */
	public void eraserEvent(MotionEvent event)
	{
    	float downX = event.getX() + getScrollX();
		float downY = event.getY() + getScrollY();
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			int pageIndex = pageIndexFromPoint(event.getX(), event.getY());
        	if(pageIndex != -1)
        	{
                mActivePage = mPageViews.get(pageIndex);
				mActivePage.onEraseDown(downX, downY, event);
        	}
			invalidate();
		}
		break;
		case MotionEvent.ACTION_MOVE:
		{
			if(mActivePage != null)
				mActivePage.onEraseMove(downX, downY, event, getScrollY());
			invalidate();
		}
		break;
		case MotionEvent.ACTION_UP:
		{
			if(mActivePage != null)
				mActivePage.onEraseUp(downX, downY, event);
			invalidate();
		}
		break;
		}
	}
	
	/**
	 * Same routing as eraserEvent for stylus strokes; a down outside every page clears
	 * mActivePage, so the rest of that gesture is dropped.
	 */
	private void handleHandwritingTouch(MotionEvent event)
	{
		int scrollX = getScrollX();
		int scrollY = getScrollY();
    	float downX = event.getX() + scrollX;
		float downY = event.getY() + scrollY;
		float pressure = event.getPressure();
		int toolType = event.getToolType(event.getActionIndex());
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				int pageIndex = pageIndexFromPoint(event.getX(), event.getY());
				if(pageIndex == -1)
				{
					mActivePage = null;
					return;
				}
				mActivePage = mPageViews.get(pageIndex);
				mActivePage.onTouchDown(event, downX, downY, pressure, toolType, null);
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				if(mActivePage != null)
					mActivePage.onTouchMove(downX, downY, pressure, toolType, null, event, scrollX, scrollY);
			}
			break;
			case MotionEvent.ACTION_UP:
			{
				if(mActivePage != null)
					mActivePage.onTouchUp(event, downX, downY, pressure, toolType, null);
			}
			break;
		}
		invalidate();
	}
	
	/**
	 * Converts each page's strokes to user space, then saves them as a stamp annotation in the
	 * named layer. Returns the indexes of the pages saved, or null when none was saved.
	 */
	public ArrayList<Integer> saveHandwriting(String layerName)
	{
		ArrayList<Integer> pageIndexList = new ArrayList<Integer>();
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.convertStrokesToUser();
			if(pageView.saveAsStampAnnotation(layerName))
				pageIndexList.add(i);
		}
		if(pageIndexList.size() != 0)
			return pageIndexList;
		return null;
	}
	
	public boolean isHaveHandwriting()
	{
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			// Reads the page views' stroke lists directly.
			if(pageView.strokes.size() != 0)
				return true;
		}
		return false;
	}
	
	public void clearHandwriting(boolean invalidate)
	{
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.clearStrokes();
		}
		if(invalidate)
			invalidate();
	}
	
	/**
	 * Creates only the last directory level, since mkdir is used. The file name is a timestamp to
	 * the second, an underscore and the page index, joined to fullPath with no separator, so
	 * fullPath must end with one. Pages that produce no image are left out.
	 */
	public SparseArray<SPHandwritingImageInfo> saveHandwritingImages(String fullPath)
	{
		int size = mPageViews.size();
		File file = new File(fullPath);
		if(!file.exists())
			file.mkdir();
		SparseArray<SPHandwritingImageInfo> imageArray = new SparseArray<SPHandwritingImageInfo>();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			String name = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString() + "_" + i;
			SPHandwritingImageInfo imageInfo = pageView.saveStrokesAsImage(fullPath+name);
			if(imageInfo != null)
			{
				imageInfo.setImageName(name);
				imageArray.put(i, imageInfo);
			}
		}
		return imageArray;
	}
	/**
	 * Applied to each existing page view; this and the next two setters do not touch pages created
	 * later by reLoadView.
	 */
	public void setPenColor(int penColor)
	{
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.setStrokeColor(penColor);
		}
	}
	public void setPenWidth(float penWidth)
	{
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.setStrokeRadius(penWidth);
		}
	}
	public void setPenType(int penType)
	{
		int size = mPageViews.size();
		for(int i = 0; i < size; i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			pageView.setPenType(penType);
		}
	}
	/**
	 * Reads an image from the app's assets; returns null if opening or reading fails.
	 */
	public Bitmap getBitmapByStream(String fileName)
	{
		Bitmap bitmap = null;
        InputStream stream = null;
        try
        {
            stream = mContext.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
		return bitmap;
	}
	
	/**
	 * When off, touches skip the zoom helper and go straight to scrolling.
	 */
	public void setZoomState(boolean zoomEnabled)
	{
		mZoomEnabled = zoomEnabled;
	}
	
	/**
	 * Only stored and returned here.
	 */
	public void setAnnotLock(boolean annotLocked)
	{
		mAnnotLocked = annotLocked;
	}
	
	public boolean getAnnotLock()
	{
		return mAnnotLocked;
	}
	
	/**
	 * Has no effect when the zoom helper could not be loaded.
	 */
	public void setMaxZoom(float maxZoom)
	{
		if(mZoomHelper != null)
		{
			mZoomHelper.setMaxZoom(maxZoom);
		}
	}
	/**
	 * Pops the page of the newest stroke and moves that page's last stroke onto the redo stack.
	 * The page index is consumed even if the page has no strokes. A visible page invalidates its
	 * dirty rectangle widened by twice the stroke radius, or the whole view when that rectangle is
	 * empty.
	 */
	public void undoHandwriting()
	{
		if(handwritingPage.size() > 0)
		{
			int pageIndex = handwritingPage.removeLast();
			PageHandwritingView pageView = mPageViews.get(pageIndex);
			LinkedList<SPStrokeTimedPoint> strokeList = pageView.getStrokes();
			if(strokeList.size() > 0)
			{
				SPStrokeTimedPoint stroke = strokeList.removeLast();
				redoStrokes.add(new SPStrokeInfo(pageIndex, stroke));
				pageView.redrawStrokes();
				if(pageView.isInView())
				{
					// invalidate rect region
					if(pageView.dirtyRect.isEmpty())
					{
						invalidate();
					}
					else
					{
						invalidate((int)(pageView.dirtyRect.left - pageView.strokeRadius*2), (int)(pageView.dirtyRect.top - pageView.strokeRadius*2), 
										(int)(pageView.dirtyRect.right + pageView.strokeRadius*2), (int)(pageView.dirtyRect.bottom + pageView.strokeRadius*2));
					}
				}
			}
		}
	}
	/**
	 * Puts the newest undone stroke back on its page and pushes the page onto the undo stack, then
	 * redraws as undo does.
	 */
	public void redoHandwriting()
	{
		if(redoStrokes.size() > 0)
		{
			SPStrokeInfo strokeInfo = redoStrokes.removeLast();
			int pageIndex = strokeInfo.getPageIndex();
			SPStrokeTimedPoint stroke = strokeInfo.getStroke();
			PageHandwritingView pageView = mPageViews.get(pageIndex);
			pageView.getStrokes().add(stroke);
			handwritingPage.add(pageIndex);
			pageView.redrawStrokes();
			if(pageView.isInView())
			{
				// invalidate rect region
				if(pageView.dirtyRect.isEmpty())
            	{
            		invalidate();
            	}
            	else
            	{
            		invalidate((int)(pageView.dirtyRect.left - pageView.strokeRadius*2), (int)(pageView.dirtyRect.top - pageView.strokeRadius*2), 
            						(int)(pageView.dirtyRect.right + pageView.strokeRadius*2), (int)(pageView.dirtyRect.bottom + pageView.strokeRadius*2));
            	}
			}
		}
	}
	/**
	 * Based on whether any page still holds strokes, not on the size of handwritingPage.
	 */
	public boolean canUndo()
	{
		boolean result = false;
		for(int i = 0; i < mPageViews.size(); i++)
		{
			PageHandwritingView pageView = mPageViews.get(i);
			if(pageView.getStrokes().size() > 0)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	public boolean canRedo()
	{
		boolean result = false;
		if(redoStrokes.size() > 0)
			result = true;
		return result;
	}
	public String mUserName;
	/**
	 * Width ratio stored by adjustScrollAfterLayout; it stays 0 until a layout runs with a moved
	 * listener set.
	 */
	public float getScreenRotate()
	{
		return mScreenRotate;
	}
	public void setTimeLine(String timeLine)
	{
		this.timeLine = timeLine;
	}
	/**
	 * True only when both strings parse as yyyy-MM-dd HH:mm:ss and annotTime is strictly later
	 * than the timeLine argument; equal times, empty strings and parse failures give false. The
	 * timeLine parameter hides the field of the same name.
	 */
	public boolean isTimeAfterTimeLine(String timeLine,String annotTime){
	    boolean result = false;
	    try{
	    	Log.i(TAG, "====isTimeAfterTimeLine timeLine:" + timeLine);
	    	Log.i(TAG, "====isTimeAfterTimeLine annotTime:" + annotTime);
	        if(TextUtils.isEmpty(annotTime)||TextUtils.isEmpty(timeLine)){
	            result = false;
				Log.i(TAG,"====isTimeAfterTimeLine second result:" + result);
	            return result;
	        }
	        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date annotDate=sdf.parse(annotTime);
	        Date timeLineDate=sdf.parse(timeLine);
			Log.i(TAG, "====isTimeAfterTimeLine date1:" + annotDate);
			Log.i(TAG, "====isTimeAfterTimeLine curDate:" + timeLineDate);
	        result = timeLineDate.before(annotDate);
			Log.i(TAG,"====isTimeAfterTimeLine first result:" + result);
	    }catch (ParseException e)
	    {
	        e.printStackTrace();
			Log.i(TAG,"====isTimeAfterTimeLine execption result:" + result);
	    }
		return result;
	}
	/**
	 * Rescales the stored search rectangles after a zoom so they stay over their text; a ratio of
	 * 1 leaves them unchanged. Serial mode scales every coordinate by the ratio. Single mode
	 * removes the old centering margins, scales the rest, then adds the new margins.
	 */
	public void refreshSearchTextRect(float newZoom, float oldZoom, float ratio) {
		for (Map.Entry<Integer, ArrayList<RectF>> entry : mSearchTextRect.entrySet()) {
			int pageIndex = entry.getKey();
			ArrayList<RectF> rectF = entry.getValue();
			int size = rectF.size();
			for (int i = 0; i < size; i++) {
				RectF pageRect = rectF.get(i);
				if (ratio == 1) {
					continue;
				}
				if (getReadMode() == ReadMode.SERIAL) {
					pageRect.set(pageRect.left * ratio, pageRect.top * ratio, pageRect.right * ratio, pageRect.bottom * ratio);
				}else if (getReadMode() == ReadMode.SINGLE) {
					PageHandwritingView pageView = mPageViews.get(pageIndex);
					// The scaled width and height, as layoutPages places the pages in single mode,
					// so these offsets match the ones the pages were placed with.
					Point rectPoint = subScreenSizeOffset((int) pageView.getScaledWidth(oldZoom), (int) pageView.getScaledHeight(oldZoom));
					int rectGapX = rectPoint.x * 2;
					Point currentPoint = subScreenSizeOffset((int) pageView.getScaledWidth(newZoom), (int) pageView.getScaledHeight(newZoom));
					int currentGapX = currentPoint.x * 2;
					// Pages after the first also carry the side offsets of all pages before them
					float left;
					if(pageIndex == 0) {
						left = pageRect.left * ratio - rectPoint.x * ratio
								+ currentPoint.x;
					}else {
						left = pageRect.left * ratio - rectGapX * pageIndex * ratio - rectPoint.x * ratio
								+ currentGapX * pageIndex + currentPoint.x;
					}
					// For example, in a 1080x1920 view a page at 900x1165 (margins 90 and 377)
					// that becomes 1800x2330 at zoom 2 (margins 0) moves a hit at (200, 500) on
					// page 0 to (400 - 180, 1000 - 754) = (220, 246).
					float top = pageRect.top * ratio - rectPoint.y * ratio + currentPoint.y;
					float right = left + pageRect.width() * ratio;
					float bottom = top + pageRect.height() * ratio;
					pageRect.set(left, top, right, bottom);
				}
			}
		}
    }
	
	

    /**
     * Told about scrolls by scrollTo, about layout changes by adjustScrollAfterLayout and about
     * zoom changes by zoomChanged, which passes the same new-to-old ratio as both zoom arguments.
     */
    public static interface OnSPViewMovedListener
	{
		/**
		 * Invoke when the view is scrolled
		 * 
		 * @param moveX horizontal move distance, in pixel
		 * @param moveY vertical move distance, in pixel
		 */
		void onSPViewMoved(int moveX, int moveY);
		/**
		 * Invoke when the view is laid out again
		 * 
		 * @param rotate the ratio of the current view width to the initial view width
		 */
		void onSPViewSizeChanged(float rotate);
		/**
		 * Invoke when the zoom value changed
		 * 
		 * @param newZoom the zoom ratio
		 * 
		 * @param oldZoom the zoom ratio
		 */
		void onSPViewZoomChanged(float newZoom, float oldZoom);
	}
	
	/**
	 * ZOOM is set while the zoom helper consumes events, DBCLICK blocks move-scrolling for the
	 * rest of that gesture, and every release resets the state to IDLE.
	 */
	private enum TouchState
	{
		IDLE, MOVE, ZOOM, DBCLICK
	}
}
