package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String TAG = "IAppPDFView";

    //==============================自定义广播开始=============================================

    /**
     * 广播识别码(用于保存文件)。
     */
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";

    //==============================自定义广播结束=============================================

    //==============================书签相关类定义开始===========================================

    /**
     * 书签对象列表。
     */
    private ArrayList<OutlineLink> outlineLinks;

    //==============================书签相关类定义结束===========================================

    //==============================注释相关类定义开始========================================

    private ImageView imageView;

    private boolean refreshAfterSave = true;

    /**
     * 正在保存手写矢量批注的页码，未保存时为-1。
     */
    private int pendingPageIndex = -1;

    //==============================注释相关类定义结束========================================

    //==============================手写签名相关类定义开始========================================

    /**
     * 手写视图布局。
     */
    private View handwriteLayout;

    /**
     * 与enabled之一为真且为钢笔时，手写以矢量批注保存。
     */
    private boolean isCustomSignMode;

    /**
     * 与isCustomSignMode之一为真且为钢笔时，手写以矢量批注保存。
     */
    private boolean enabled;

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

            protected Void doSaveImage(Void... params) {
                long curTime = System.currentTimeMillis();
                String filePath = "" + FILEDIR_PATH + "/tempsignatures/";
                String fileName = "";
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // The page is taken from the target's top-left corner, and both corners are
                // converted against that page even if the target crosses a page edge.
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = handwriteView.getAdjustiveCoordinatesRect(1f);
                Bitmap bmp = handwriteView.exportToBitmapArea(writeRectF);
                if (mDocType == SPView.DocType.PDF) {
                    // Names have one-second resolution, so two saves in the same second give the
                    // same path. PDF names get no extension, while OFD names end in ".png".
                    fileName = DateFormat.format("yyyyMMddkkmmss", curTime).toString();
                    format = Bitmap.CompressFormat.JPEG;
                } else if (mDocType == SPView.DocType.OFD) {
                    fileName = DateFormat.format("yyyyMMddkkmmss", curTime).toString() + ".png";
                    format = Bitmap.CompressFormat.PNG;
                }
                boolean isOk = saveBitmap2File(filePath + fileName, bmp, format, true);
                // If the bitmap cannot be written, no annotation is added, but finishSaveImage
                // still dismisses the dialog, clears the handwriting and calls the listener.
                if (isOk) {
                    if (mDocType == SPView.DocType.PDF) {
                        System.out.println("====writeRectF:(" + writeRectF.left + ", " + writeRectF.top + ", " + writeRectF.right + ", " + writeRectF.bottom + ")");
                        System.out.println("====areaRectF:(" + areaRectF.left + ", " + areaRectF.top + ", " + areaRectF.right + ", " + areaRectF.bottom + ")");
                        PointF lb = new PointF(areaRectF.left, areaRectF.bottom);
                        PointF rt = new PointF(areaRectF.right, areaRectF.top);
                        pdfView.coordinateViewToUser(pageIndex, lb);
                        pdfView.coordinateViewToUser(pageIndex, rt);
                        // User space may run its y axis opposite to the view, so the corners are
                        // reordered to give [minX, minY, maxX, maxY] for the image rect.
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

                        PointF lb = new PointF();
                        PointF rt = new PointF();
                        float scale = 1f;
                        // Fits the exported bitmap inside the target area, keeping its aspect
                        // ratio and never enlarging it, since scale starts at 1. Example: a
                        // 400x100 write area into a 200x100 target gives scale 0.5, so 200x50.
                        scale = Math.min(scale, areaRectF.width() / writeRectF.width());
                        scale = Math.min(scale, areaRectF.height() / writeRectF.height());
                        float width = writeRectF.width() * scale;
                        float height = writeRectF.height() * scale;
                        // Centers the fitted image in the target. For the 200x50 example, lb.y is
                        // the target top plus (100 - 50) / 2 = 25. The max with 0 keeps it from
                        // starting left of or above the target.
                        lb.x = Math.max(((areaRectF.width() - width) / 2), 0) + areaRectF.left;
                        lb.y = Math.max(((areaRectF.height() - height) / 2), 0) + areaRectF.top;
                        rt.x = lb.x + width;
                        rt.y = lb.y + height;
                        // This branch converts to page space and does no corner swap, so the rect
                        // keeps the converted top-left and bottom-right order.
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

            protected void finishSaveImage(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // pageIndex was assigned in doInBackground before the save, so it is set here even
                // when the save failed.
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
        Log.d(TAG, "doSaveSoundAnnot(): called");
        String createDate = annotation.getCurDateTime();
        byte[] byteArray = annotation.getSoundData();
        String mSoundPath = annotation.getUnType();
        int bitsPerSample = (int) annotation.getSoundBitspersample();
        int samplesPerSec = (int) annotation.getSoundRate();
        int channels = (int) annotation.getSoundChannels();
        String author = annotation.getAuthorName();
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        PointF pointF = new PointF(x, y);
        pdfView.coordinateViewToUser(pageIndex, pointF);
        // The page number stored on the annotation is the same index used for the insert, written
        // as a string.
        annotation.setPageNo(String.valueOf(pageIndex));
        insertSoundAnnotation(mSoundPath, pageIndex, pointF.x, pointF.y, author, byteArray, samplesPerSec, channels, bitsPerSample,
                createDate);

    }

    /**
     * 插入文本注释。
     */
    public void doSaveTextAnnot(Annotation annotation, float x, float y) {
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
            // Sizes the icon relative to the page width. Example: a 1190-wide page gives scale
            // 0.5, so half sizes 10 / 0.5 = 20 and 9 / 0.5 = 18, a 40x36 rect centered on the tap.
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
            // The page is freed after the appearance is built and before the document page is
            // refreshed; annot is not used after free.
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入文本注释功能。");
        }

    }

    public void doSaveTextAnnot(Annotation annotation, float x, float y, int screenWid) {
        Log.d(TAG, "doSaveTextAnnot(): called");
        // Unlike the three-argument version, this does not check mDocType.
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
        // screenWid is added to both half sizes before scaling. Example: screenWid 5 on a 595-wide
        // page gives a 30x28 rect.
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
        Log.d(TAG, "doSaveFreeTextAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            // The page is not freed, and refreshPageNotFree is used, because the new annotation is
            // returned for further use. This variant also sets no unique name.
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
            // The box starts at the tap point and grows 12 units in +x and +y of user space, not
            // centered on the tap.
            rect[0] = pointF.x;
            rect[1] = pointF.y;
            rect[2] = pointF.x + 12;
            rect[3] = pointF.y + 12;
            annot.setRect(rect);// 批注的位置
            // Maps 0..255 color channels to the 0..1 range. Example: 0xFFFF8000 gives (1, about
            // 0.5, 0).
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
        Log.d(TAG, "doSaveFreeTextAnnot(): called");
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // 插入freetext批注
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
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
        Log.d(TAG, "doSaveHandwriteInfo(): called");
        // The vector path is taken only with pen type 0 and either flag set. Every other case,
        // including other pen types, goes to the image path.
        if ((isCustomSignMode || enabled) && handwriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                // isSaveDoc is passed as the vector saver's refresh flag; isRefresh is used only
                // by the image path.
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
                // Set in the background and read in finishSaveVector; AsyncTask makes this write
                // visible in onPostExecute. It is reset to -1 only after the refresh.
                pendingPageIndex = page;
                long pageRotate = pdfDoc.getPageRotate(page);
                // Reduces the rotation to one turn so the 90/270 test matches. Example: 450
                // becomes 90. A negative rotation stays negative and matches neither case.
                pageRotate = pageRotate % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                SPRect pageRect = pdfDoc.getPageBounds(page, SPBoxEnum.CROP);
                float pageScale = 1f;
                // For a page turned 90 or 270 degrees, pageScale is the crop-box aspect ratio.
                // Example: a 595x842 crop box gives about 0.707. Other rotations keep 1.
                if (pageRotate == 90 || pageRotate == 270) {
                    pageScale = pageRect.width() / pageRect.height();
                }

                float scale = 1f;
                if (areaRectF != null) {
                    // With a target area, scale is the larger of the two shrink ratios so the
                    // strokes fit both ways. Example: a 300x100 write area into a 150x100 target
                    // gives max(2, 1) = 2.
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
                pdfView.coordinateViewToUser(page, lb);
                pdfView.coordinateViewToUser(page, rt);
                // Converting view points to user space can flip an axis, so the corners are
                // swapped to keep the rect as [minX, minY, maxX, maxY].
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
                // getVertorInfo gets the raw view-space write bounds plus the scale and rotation,
                // so the stroke mapping is done from view coordinates.
                String vertor = handwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(), pageRect.width(), writeRectF.left, writeRectF.bottom, writeRectF.right, writeRectF.top, scale, (int) pageRotate);
                SPPage page1 = pdfDoc.getPages().getPage(page);
                // If the page cannot be fetched, nothing is inserted, yet 1 is still returned and
                // the finish step clears the handwriting as if it had been saved.
                if (page1 != null) {
                    SPAnnotation annot = page1.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    // Multiply blending makes white parts of the stamp leave the page content
                    // beneath it unchanged.
                    annot.setBlendMode("Multiply");
                    String userName = getUserName();
                    annot.setTitle(userName);
                    annot.setAnnotInfo(annotInfo2Json("Stamp", userName, "", null));
                    annot.setUniqueName(mUniqueName);
                    annot.setRect(new float[]{lb.x, lb.y, rt.x, rt.y});
                    annot.setVertorData(lb.x, lb.y, rt.x, rt.y, vertor);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    // The page is freed only after updateAppearance and before refreshPage; annot
                    // is not touched after free.
                    page1.free();
                    pdfDoc.refreshPage(page, false);
                }
                return 1;
            }

            protected void finishSaveVector(Integer integer) {
                super.onPostExecute(integer);
                progressDialog.dismiss();
                Log.i(TAG, "====dosavehandwriteInfo onPostExecute 1");
                if (refresh) {
                    Log.i(TAG, "====dosavehandwriteInfo onPostExecute 2");
                    pdfView.refresh(pendingPageIndex);
                }
                // handwriteLayout is set to null after removal, so a later finish does not remove
                // it from rootLayout a second time.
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

}
