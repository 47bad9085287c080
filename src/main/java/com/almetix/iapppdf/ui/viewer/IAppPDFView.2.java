package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdPage;
import java.io.File;
import java.util.ArrayList;

/**
 * PDF documents support every insert below. OFD documents support only image insertion, and the
 * other operations show a notice instead.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String TAG = "IAppPDFView";
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private boolean isCustomSignMode;
    private boolean enabled;
    //手写层
    private View handwriteLayout;
    private ImageView imageView;
    private ArrayList<OutlineLink> outlineLinks;
    private RectF locateRect;
    private boolean refreshAfterSave = true;

    private void insertImageAnnot(String imagePath, SPAnnotation.Image_Type imageType, float[] coords, int page,
                                  String title, String createTime, boolean refresh, String annotId,
                                  String uniqueName, String annotInfo) {
        Log.d(TAG, "insertImgAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            SPPage ppage = pdfDoc.getPages().getPage(page);
            // The page is loaded before the annotation is added and freed before the document page
            // is refreshed.
            ppage.load();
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

            // With no annotInfo supplied, a Stamp description is built from the title and the
            // image path.
            if (annotInfo != null && !annotInfo.equals("")) {
                annot.setAnnotInfo(annotInfo);
            } else {
                annotInfo = annotInfo2Json("Stamp", title, imagePath, null);
                annot.setAnnotInfo(annotInfo);
            }
            annot.setAnnotID(annotId);

            // An empty or null uniqueName falls back to mUniqueName.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.setBlendMode("Multiply");
            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imageType, imagePath);
            annot.updateAppearance();
            ppage.free();
            pdfDoc.refreshPage(page, false);
        }else if(mDocType == SPView.DocType.OFD){
            KgOfdPage ofdPage = ofdDoc.getPages().getPage(page);
            ofdPage.load();
            byte[] sign = readFileBytes(new File(imagePath));
            // The OFD image gets integer width and height. coords[0] and coords[1] give its
            // position.
            int width = (int) (coords[2] - coords[0]);
            int height = (int) (coords[3] - coords[1]);
            Log.i(TAG, "====insertImg data:" + sign.length);
            long annot_handle = ofdDoc.insertImage(ofdPage.getPageHandle(),sign,width,height,(int)coords[0],(int)coords[1],title);
            Log.i(TAG, "====insertImg ret:" + annot_handle);
            KgOfdAnnotation kgOfdAnnotation = new KgOfdAnnotation(annot_handle,ofdPage);
            Log.i(TAG, "====insertImg createTime:" + createTime);
            kgOfdAnnotation.setCreationDate(createTime);
        }
        // Callers in this class pass false and refresh the view themselves.
        if (refresh) {
            pdfView.refresh(page);
        }
    }

    public void insertSignatureInField(String imagePath, String filedName, int annotType, float width) {
        Log.d(TAG, "insertSignatureInField(): called");
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(filedName);
            // Every field with this name gets its own JPEG stamp sized to the field rect.
            for (int i = 0; i < fields.size(); i++) {
                SPField field = fields.get(i);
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
            // Only the first search hit is used.
            RectF recta = (RectF) pdfView.searchText(searchText, 0).get(0);
            int page = pdfView.pageIndexFromPoint(new PointF(recta.left, recta.top));
            // The view's bottom-left and top-right corners of the match are converted to page user
            // space and become the rect's lower-left and upper-right.
            PointF pointa = new PointF(recta.left, recta.bottom);
            PointF pointc = new PointF(recta.right, recta.top);
            pdfView.coordinateViewToUser(page, pointa);
            pdfView.coordinateViewToUser(page, pointc);
            SPRect rect = new SPRect(pointa.x, pointa.y, pointc.x, pointc.y);
            float insertImgPointX = (rect.width()) / 2;
            float insertImgPointY = (rect.height()) / 2;
            float[] point = new float[]{rect.llx + insertImgPointX, rect.lly
                    + insertImgPointY}; // 计算插入原点

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the image dimensions are read; no bitmap is allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            int imgWidth = opts.outWidth;
            int imgHeigth = opts.outHeight;

            // 图片缩小率
            float[] coords = new float[]{(float) (point[0] - (imgWidth * 0.75) / 2), // 左坐标
                    (float) (point[1] - (imgHeigth * 0.75) / 2), // 底边坐标
                    (float) (point[0] + (imgWidth * 0.75) / 2), // 右坐标
                    (float) (point[1] + (imgHeigth * 0.75) / 2) // 顶部坐标
            };
            insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, coords, page, mUserName, null, false,
                    null, null, null);
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档文本定位插入图片功能。");
        }
    }

    public void doSaveSignByFieldName(final PDFHandWriteView view, String filedName) {
        // Empty handwriting saves nothing and does not notify the listener.
        if (view.isEmpty()) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(filedName);
            if (fields.size() == 0) {
                return;
            }
            // Only the first field with this name receives the handwriting. When no field matches,
            // the method returns without saving or calling the listener.
            SPField field = fields.get(0);
            final SPRect sprect = field.getRect();
            final int page = field.getPageIndex();
            // Strokes are stored as vector data only when one of the two flags is set and the pen
            // type is 0. Every other case rasterises them to a JPEG.
            if ((isCustomSignMode || enabled) && view.getPenType() == 0) {
                insertHandwriteAsVector(view, sprect, page);
            } else {
                insertHandwriteAsImage(view, sprect, page);
            }
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    private void insertHandwriteAsImage(final PDFHandWriteView view, final SPRect sprect, final int page) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg0) {
                // This runs off the UI thread, while the dialog and the page refresh stay on the
                // UI thread in onPreExecute and onPostExecute.
                RectF rectF = view.getAdjustiveCoordinatesRect(1);
                Bitmap signBitmap = view.exportToBitmapArea(rectF);
                long time = System.currentTimeMillis();
                String dirPath = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
                // The name has one-second resolution, so two saves in the same second write to the
                // same path.
                String filename = DateFormat.format("yyyyMMddkkmmss", time).toString();
                // The annotation is added only if the file was written. The dialog is still
                // dismissed and the listener still called either way.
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
                progressDialog.dismiss();
                pdfView.refresh(page);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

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
                // Each ratio is the exported stroke area converted from view pixels to page units,
                // divided by the field size. For example, 300px × 595 / 1190px = 150 units over a
                // 100-unit field gives 1.5. The larger of the two ratios is passed on, so one
                // factor serves both axes.
                float scale1 = (float) exportRF.width() * pageRect.width() / pdfView.getWidth()
                        / cropWidth;
                float scale2 = (float) exportRF.height() * pageRect.height() / pdfView.getHeight()
                        / cropHeight;
                // Rotation is reduced modulo 360 before the int cast.
                long rotate = pdfDoc.getPageRotate(page) % 360;
                String vertorInfo = view.getVertorInfo(pdfView.getWidth(), pageScale,
                        pdfView.getZoom(), pageRect.width(), (float) exportRF.left,
                        (float) exportRF.bottom, 0, 0, Math.max(scale1, scale2), (int) rotate);
                SPPage ppage = pdfDoc.getPages().getPage(page);
                if (ppage != null) {
                    SPAnnotation annot = ppage
                            .addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    annot.setBlendMode("Multiply");
                    annot.setTitle(getUserName());
                    annot.setRect(new float[]{sprect.llx, sprect.lly, sprect.urx,
                            sprect.ury});
                    annot.setVertorData(sprect.llx, sprect.lly, sprect.urx,
                            sprect.ury, vertorInfo);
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

    public void insertPhotoIntoPDF(String imagePath, String filedName) {
        Log.d(TAG, "insertPhotoIntoPDF(): called");
        if (mDocType == SPView.DocType.PDF) {
            // The photo is placed through the field signature path, so it is always tagged as
            // JPEG.
            insertSignatureInField(imagePath, filedName, -1, 1);
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    public void insertSoundAnnotation(String path, int page, float topX, float topY, String title,
                                      byte[] soundDate, int dataOffset, int dataLen, int samples, String createTime) {
        Log.d(TAG, "insertSoundAnnotation(): called");
        if (mDocType == SPView.DocType.PDF) {
            SPPage ppage = pdfDoc.getPages().getPage(page);
            SPAnnotation annot = ppage.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
            String annotInfo = annotInfo2Json("Sound", title, path, null);
            annot.setAnnotInfo(annotInfo);

            // The icon is 20×18 in a 595-unit-wide reference, scaled to this page's width. A page
            // 1190 wide gives scale 0.5 and a 40×36 rect. topY is used as the bottom edge.
            float annotMediaWidth = 595.0F;
            float scale = annotMediaWidth / ppage.getWidth();
            annot.setRect(new float[]{topX, topY, topX + Math.round(20f / scale), topY
                    + Math.round(18f / scale)});
            annot.setRotation(ppage.getRotation() % 360);
            annot.setAnnotSound(soundDate, dataOffset, dataLen, samples);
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
                // Data starting with 'q' is stored through setVertorData, and anything else
                // becomes the stamp appearance. An empty string throws here from charAt.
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

    public void openHandWriteAnnotation(View hand, PDFHandWriteView handwrite) {
        Log.d(TAG, "openHandWriteAnnotation(): called");
        // This runs before the null check, so it happens even when handwrite is null.
        super.onBackPressed();
        if (handwrite == null) {
            return;
        }
        // Only one handwriting layout is attached at a time, and the previous one is removed
        // first.
        if (handwriteLayout != null) {
            rootLayout.removeView(handwriteLayout);
            handwriteLayout = null;
        }
        handwriteLayout = hand;
        restorePenSettings(handwrite);
        rootLayout.addView(hand);

    }

    public void setKgHandwriteViewEraserAnnot(PDFHandWriteView kgHandwriteView) {
        if (kgHandwriteView != null) {
            kgHandwriteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Events reach pdfView only while erasing. Returning false leaves the event to
                    // the handwriting view's own handling.
                    if (((PDFHandWriteView) v).getEarseState()) {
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

    public void openTextAnnotation() {
        Log.d(TAG, "openTextAnnotation(): called");
        isAnnotation = true;
        ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
    }

    public void openSoundAnnotation() {
        Log.d(TAG, "openSoundAnnotation(): called");
        isSound = true;
        ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
    }

    public LocateSignatureView openLocateSignature(Bitmap bitmap, float scale, int pageNum) {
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
        // intersect changes visibleRect in place, which is why it was built as a copy and viewRect
        // is kept for the comparisons below. When the page and view do not overlap, visibleRect is
        // left as the whole view.
        visibleRect.intersect(pageViewBounds);
        Log.i(TAG, "====locate visibleRect after:(" + visibleRect.left
                + ", " + visibleRect .top + ", " + visibleRect.right
                + ", " + visibleRect.bottom + ")");

        // 计算locateRect的left,top,right,bottom
        int topPaddin = 0;
        // Three placements are used. If the visible area starts at the view origin, it begins at
        // 0. If the page's own top-left is visible, the page top is shifted by the scroll offset.
        // Otherwise the area is taken as flush with this view's bottom edge.
        if (visibleRect.left == viewRect.left && visibleRect.top == viewRect.top) {
            topPaddin = 0;
            locateRect = new RectF(0,
                    topPaddin,
                    visibleRect.width(),
                    topPaddin + visibleRect.height());
        } else if (visibleRect.left == pageViewBounds.left && visibleRect.top == pageViewBounds.top) {
            // The page top is offset by the current scroll to place it within this view.
            int scrollY = pdfView.getScrollY();
            topPaddin = (int)pageViewBounds.top - scrollY;
            locateRect = new RectF(pageViewBounds.left,
                    topPaddin,
                    visibleRect.width(),
                    topPaddin + visibleRect.height());
        } else {
            topPaddin = (this.getHeight() - (int)visibleRect.height());
            locateRect = new RectF(0,
                    topPaddin,
                    visibleRect.width(),
                    topPaddin + visibleRect.height());
        }

        int w = (int) visibleRect.width();
        int h = (int) visibleRect.height();
        System.out.println("====locate w&h:(" + w + ", " + h + ")");
        // 签名区域位于可见区域上方三分之二内
        int signAreaHeight = h * 2 / 3;
        // The signature box is a square whose side is the visible width divided by scale. It is
        // centred horizontally and centred vertically within the top two thirds. For example,
        // w=600, h=900 and scale=3 give signAreaHeight=600 and a side of 200, so the box is
        // 200,200 to 400,400 shifted down by topPaddin. With scale 0 the float division gives
        // Infinity, but that case is replaced below.
        float left = w / scale;
        float signleft = (w - left) / 2;
        float signTop = (signAreaHeight - left) / 2;
        signTop = signTop + topPaddin;
        float signRight = signleft + left;
        float signBottom = signTop + left;
        //截屏状态，输入图片
        if (scale == 0 || scale == 1) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            //左右居中
            signleft = (w - bitmapWidth) / 2;
            //上下居中
            signTop = (signAreaHeight - bitmapHeight) / 2 + topPaddin;
            signRight = signleft + bitmapWidth;
            signBottom = signTop + bitmapHeight;
            Log.i(TAG, "====locate rect:(" + signleft
                    + ", " + signTop + ", " + signRight
                    + ", " + signTop + ")");
            Log.i(TAG, "====signatureBitmap width & height:("
                    + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        return showLocateSignature(bitmap, new RectF(signleft, signTop, signRight, signBottom),pageNum, false);
    }
}
