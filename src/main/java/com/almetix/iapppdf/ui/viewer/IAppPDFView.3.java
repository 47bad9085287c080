package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.ToastUtils;
import java.util.ArrayList;

/**
 * Reader view that adds overlays for placing a signature bitmap and for choosing a handwriting
 * area. It reports placements in page user coordinates.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant{

    private LocateSignatureView locateSignatureView;
    private ImageView imageView;
    private PopupWindow mPopupWindow;
    private RectF locateRect;
    private OnClickLocateViewOkBtnListener locateOkListener;
    private AreaView areaView;
    private static final String TAG = "IAppPDFView";
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private boolean isCustomSignMode;
    private View handwriteLayout;
    private boolean refreshAfterSave = true;
    private boolean enabled;
    private ArrayList<OutlineLink> outlineLinks;
    public LocateSignatureView openLocateSignature(final Bitmap signatureBitmap,
                                            final float scale, int signatureType, boolean clickVisiable) {
        //定位区域
        int currentPageNo = getCurrentPageNo();
        final RectF bounds = pdfView.getPageViewBounds(currentPageNo);
        Log.i(TAG, "====locate bounds:" + bounds);

        RectF viewRect = pdfView.getViewRect();    //整个文档的矩形，包含不可见部分
        RectF visibleRect = new RectF(pdfView.getViewRect());
        Log.i(TAG, "====locate visibleRect:" + visibleRect);
        // RectF.intersect leaves visibleRect unchanged and returns false when the page and the
        // view do not overlap. In that case the first branch below handles it as if the whole view
        // rect were visible.
        visibleRect.intersect(bounds);
        Log.i(TAG, "====locate visibleRect after:" + visibleRect);

        int top = 0;
        // There are three cases. The visible part may start at the view rect's top-left corner, so
        // locateRect starts at 0,0. The page's own top-left corner may be visible, so the area
        // starts at the page top shifted by the current scroll. Otherwise the visible part is
        // taken to end at the bottom of this view.
        if(visibleRect.left == viewRect.left && visibleRect.top == viewRect.top){   //可见部分在整个文档的最上方
            top = 0;
            locateRect = new RectF(0, 0,
                    visibleRect.width(),
                    visibleRect.height());
        }else if(visibleRect.left == bounds.left && visibleRect.top == bounds.top){
            int scrollY = pdfView.getScrollY();
            top = (int) bounds.top - scrollY;
            locateRect = new RectF(bounds.left, top,
                    visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");

        // The box is square, with side locateW / scale, centred horizontally. For example, locateW
        // 900 and scale 3 give a side of 300 and l = 300.
        float imGageWidth = locateW / scale;
        float l = (locateW - imGageWidth) / 2;
        // Integer two thirds of the locate height. The box is centred vertically inside that upper
        // band. For example, locateH 1200 gives byH 800, and with a side of 300, t = 250 + top.
        int byH = locateH * 2 / 3;
        float t = (byH - imGageWidth) / 2 + top;
        float r = l + imGageWidth;
        float b = t + imGageWidth;

        // 比例为0或1时按签名图片原始大小居中
        if(scale == 0 || scale == 1){
            int sw = signatureBitmap.getWidth();
            int sh = signatureBitmap.getHeight();
            l = (locateW - sw) / 2;
            t = (byH - sh) / 2 + top;
            r = l + sw;
            b = t + sh;
            Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");
            Log.i(TAG, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", "+ signatureBitmap.getHeight() + ")");
        }

        LocateSignatureView locateSignatureView = showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signatureType, clickVisiable);
        return locateSignatureView;
    }

    /**
     * Same placement as the scale overload, but the box uses the caller's width and height. This
     * overload never shows the save and cancel popup.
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
            locateRect = new RectF(bounds.left, top,
                    visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");
        System.out.println("====outside w&h:(" + signWidth + ", "+ signHeight + ")");

        float l = (locateW - signWidth) / 2;
        int byH = locateH * 2 / 3;
        float t = (byH - signHeight) / 2 + top;
        float r = l + signWidth;
        float b = t + signHeight;
        Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");

        LocateSignatureView locateSignatureView = showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signType, false);
        return locateSignatureView;
    }
    /**
     * Same as the previous overload, except the caller decides whether the popup is shown.
     */
    public LocateSignatureView openLocateSignature(final Bitmap signatureBitmap, float signWidth, float signHeight, int signType, boolean clickVisiable){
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
            locateRect = new RectF(bounds.left, top,
                    visibleRect.width(), top + visibleRect.height());
        }else{
            top = this.getHeight() - (int) visibleRect.height();
            locateRect = new RectF(0, top,
                    visibleRect.width(), top + visibleRect.height());
        }
        final int locateW = (int) visibleRect.width();
        final int locateH = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + locateW + ", "+ locateH + ")");
        System.out.println("====outside w&h:(" + signWidth + ", "+ signHeight + ")");

        float l = (locateW - signWidth) / 2;
        int byH = locateH * 2 / 3;
        float t = (byH - signHeight) / 2 + top;
        float r = l + signWidth;
        float b = t + signHeight;
        Log.i(TAG, "====locate rect:(" + l + ", "+ t + ", " + r + ", "+ t + ")");

        LocateSignatureView locateSignatureView = showLocateSignature(signatureBitmap, new RectF(l, t, r, b),
                signType, clickVisiable);
        return locateSignatureView;
    }

    private LocateSignatureView showLocateSignature(final Bitmap signatureBitmap,
                                                    RectF defaultRect,
                                                    final int signatureType, final boolean clickVisiable) {
        // Any earlier overlay and image are removed, so only one locate session is on screen at a
        // time.
        if (locateSignatureView != null) {
            rootLayout.removeView(locateSignatureView);
        }
        if (imageView != null) {
            rootLayout.removeView(imageView);
        }
        locateSignatureView = new LocateSignatureView(mContext, this,
                this.getWidth(), this.getHeight(), defaultRect, this, clickVisiable, locateRect);
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(signatureBitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int) defaultRect.width(),
                (int) defaultRect.height());
        lp.leftMargin = (int) defaultRect.left;
        lp.topMargin = (int) defaultRect.top;
        // The image is added before the overlay, so the overlay is drawn on top and gets touches
        // first.
        rootLayout.addView(imageView, lp);
        rootLayout.addView(locateSignatureView);
        if(clickVisiable){
            showBtnPopup(imageView, defaultRect, Gravity.NO_GRAVITY, signatureType);
            if(mPopupWindow != null){
                View popView = mPopupWindow.getContentView();
                // A measure with spec 0 (UNSPECIFIED) gives the popup's wrap-content size before
                // it is laid out.
                popView.measure(0, 0);
                int popWidth = popView.getMeasuredWidth();
                System.out.println("====popWidth:" + popWidth);
                locateSignatureView.setMinScaleWidth(popWidth);
            }
        }
        locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {
            @Override
            public void setLocatePosition(RectF rect, int code) {
                // Code 2 only moves and resizes the image to the overlay's frame. Code 1 does the
                // same and, when buttons are enabled, also moves the popup to the new frame.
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
                    if(clickVisiable)
                        showBtnPopup(imageView, rect,
                                Gravity.NO_GRAVITY, signatureType);
                }
            }
        });
        locateSignatureView
                .setOnClickViewBtnListener(new LocateSignatureView.ClickViewBtnListener() {
                    @Override
                    public void onClickViewBtn(RectF rect, int btnType) {
                        // 64 is treated as cancel and 128 as save. Both remove the overlay and
                        // image, then report the frame.
                        if (btnType == 64) {
                            rootLayout.removeView(locateSignatureView);
                            rootLayout.removeView(imageView);
                            dismissPopWindow();
                            notifyLocateResult(false, rect);
                        } else if (btnType == 128) {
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
    public void showBtnPopup(final View showFlag, RectF rect, int gravity,
                             int btnType) {
        // The popup is built once and then reused. Its buttons read the locateSignatureView and
        // imageView fields when clicked, so they act on whichever overlay is current.
        if (mPopupWindow != null) {
            View menuView = mPopupWindow.getContentView();
            int[] menuPosition = computeMenuPosition(rect, menuView);
            int[] viewLocations = new int[2];
            this.getLocationOnScreen(viewLocations);
            // showAtLocation uses the anchor only for its window. The position is given in
            // absolute screen coordinates. A null showFlag falls back to imageView.
            if(showFlag == null)
                mPopupWindow.showAtLocation(imageView,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
            else
                mPopupWindow.showAtLocation(showFlag,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
        } else {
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
            // The save button is added first, so it sits above cancel in the vertical column.
            btnContainer.addView(okBtn);
            btnContainer.addView(cancelBtn);

            mPopupWindow = new PopupWindow(btnContainer, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 载入背景
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // A non-focusable popup leaves key focus with the window underneath.
            mPopupWindow.setFocusable(false);
            View menuView = mPopupWindow.getContentView();
            int[] menuPosition = computeMenuPosition(rect, menuView);
            int[] viewLocations = new int[2];
            this.getLocationOnScreen(viewLocations);
            if(showFlag == null)
                mPopupWindow.showAtLocation(imageView,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
            else
                mPopupWindow.showAtLocation(showFlag,
                        // 要在哪个控件下弹出
                        Gravity.NO_GRAVITY, menuPosition[0]
                                        + viewLocations[0],
                        menuPosition[1] + viewLocations[1]);
        }
    }

    private void notifyLocateResult(boolean isOk, RectF rect) {
        // The page is looked up from the frame's bottom-left corner first. If that point is on no
        // page (-1), the top-left corner is tried instead.
        int pageNo = pageIndexFromPoint(rect.left, rect.bottom);
        if (pageNo == -1) {
            pageNo = pageIndexFromPoint(rect.left, rect.top);
        }
        // Crop width divided by view width, then divided by zoom, converts view pixels to page
        // units. For example, a crop width of 612, a view width of 1080 and zoom 1 turn a 300 px
        // frame into about 170 units.
        SPRect spRect = pdfDoc.getPages().getPage(pageNo).getBounds(SPBoxEnum.CROP);
        float rectScale = (float) spRect.width() / this.getWidth();

        float signWidth = rect.width() * rectScale / pdfView.getZoom();
        float signHeight = rect.height() * rectScale / pdfView.getZoom();
        // The bottom-left corner is the point reported to the listener, after conversion to page
        // user space.
        PointF pf = new PointF(rect.left, rect.bottom);
        coordinateViewToUser(pageNo, pf);
        // The conversion above still runs without a listener. Only the callback is skipped.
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

    private int[] computeMenuPosition(RectF rect, View menuView) {
        int offset = 0;
        int[] menuLocation = new int[2];
        int signHeight = (int) (rect.bottom - rect.top);
        int measuredHeight = 0;
        int residueHeight = (int) this.getHeight();

        menuView.measure(0, 0);
        measuredHeight = menuView.getMeasuredHeight();
        // 下方空间不足时菜单显示在签名框上方
        boolean upBarShow = residueHeight - rect.top - signHeight < measuredHeight;
        if (upBarShow) {
            float density = SPLayoutUtil.dip2px(mContext, 13);
            offset = (int) (density);
            // The position is relative to this view. showBtnPopup adds this view's screen location
            // before showing.
            menuLocation[0] = (int) rect.left;
            menuLocation[1] = (int) rect.top - measuredHeight - offset;
        } else {
            menuLocation[0] = (int) rect.left;
            menuLocation[1] = (int) rect.top + signHeight;
        }
        return menuLocation;
    }

    /**
     * Any existing area overlay is replaced, so at most one is attached.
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

    public void closeAreaHandwrite() {
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
    }

    public void closeAreaHandwrite(final PDFHandWriteView handwriteView, final boolean isOk) {
        if(areaView == null) return;
        // Vector annotations are written only in custom sign mode or when enabled is true, with
        // pen type 0, on a PDF document. OFD documents get a toast and nothing is saved. Every
        // other case saves a bitmap.
        if(isCustomSignMode || enabled){
            if(handwriteView.getPenType() == 0){
                if(mDocType == SPView.DocType.PDF)
                    saveHandwriteAnnotation(handwriteView, isOk, areaView.getFloatFrameRect());
                else if(mDocType == SPView.DocType.OFD){
                    ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
                }
            }else
                saveHandwriteBitmap(handwriteView, isOk, areaView.getFloatFrameRect());
        }else{
            saveHandwriteBitmap(handwriteView, isOk, areaView.getFloatFrameRect());
        }
        // The frame rect has already been read above, so the overlay can be removed here whichever
        // path ran.
        rootLayout.removeView(areaView);
        areaView = null;
    }

    private void saveHandwriteAnnotation(final PDFHandWriteView handwriteView, final boolean isOk, final RectF frectRect){
        new AsyncTask(){
            private ProgressDialog progressDialog;
            private int pageIndex;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog is shown on the UI thread before the background save starts,
                // and dismissed in finishSaveImage.
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }
            @Override
            protected Object doInBackground(Object... params) {
               // Runs off the UI thread. params is the Void[] passed to execute, so execute must
               // keep receiving a Void[] or this cast throws.
               return doSaveImage((Void[])params);
            }

            @Override
            protected void onPostExecute(Object o) {
                finishSaveImage((Void)o);
            }

            protected  Void doSaveImage(Void... params){
                pageIndex = pdfView.pageIndexFromPoint(frectRect.left, frectRect.top);
                RectF annotFrame = handwriteView
                        .getAdjustiveCoordinatesRect(1);
                int viewWidth = pdfView.getWidth();
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex,
                        SPBoxEnum.CROP);
                float density = pageRect.width() / (float) viewWidth;
                float annotWidth = frectRect.width() * density;
                float annotHeight = frectRect.height() * density;
                DisplayMetrics dm = new DisplayMetrics();
                float dmDensity = getResources().getDisplayMetrics().density;
                float markWidth = annotFrame.right - annotFrame.left;
                float markHeight = annotFrame.bottom - annotFrame.top;
                // Taking the larger of the two ratios makes the scaled strokes cover the frame in
                // both directions.
                float scale = Math.max(annotWidth / (float) markWidth,
                        annotHeight / (float) markHeight);
                float offsetX = 0;
                float offsetY = 0;
                // The page rotation is reduced modulo 360 before being passed on as an int.
                long rotation = pdfDoc.getPageRotate(pageIndex) % 360;
                String strVector = handwriteView.getVertorInfo(viewWidth,
                        dmDensity, pdfView.getZoom(), pageRect.width(),
                        annotFrame.left, annotFrame.bottom, offsetX,
                        offsetY, scale, (int) rotation);
                PointF lbPointF = new PointF(frectRect.left, frectRect.bottom);
                PointF rtPointF = new PointF(frectRect.right, frectRect.top);
                pdfView.coordinateViewToUser(pageIndex, lbPointF);
                pdfView.coordinateViewToUser(pageIndex, rtPointF);
                // After conversion to user space, a y-flip or page rotation can swap the corners.
                // Sorting them makes lbPointF the minimum and rtPointF the maximum, which is the
                // order the annotation rect array is given in.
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
                // When the page is null nothing is added. finishSaveImage still refreshes the
                // page, clears the handwriting and notifies the listener.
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
                    // The page is freed after the annotation's appearance has been updated. The
                    // page is then refreshed in the document.
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }

                return null;
            }

            // Called from onPostExecute on the UI thread, so the dialog, refresh and listener
            // calls run there.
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

}
