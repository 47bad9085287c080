package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;

import com.elnovex.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.ireader.core.KgOfdAnnotation;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 阅读器
 */

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String TAG = "IAppPDFView";

    private boolean enabled;
    private View handwriteLayout;// 手写View
    private boolean refreshAfterSave = true;
    private ArrayList<OutlineLink> outlineLinks;
    /**
     * -1 is the value restored whenever the handwrite info layer is closed.
     */
    private int pendingPageIndex = -1;

    // 保存手写信息
    private SparseArray<Bitmap> getPennableLayoutBitmap() {
        // 1. Get PennableLayout rawRender to the rectangle,

        Matrix origMatrix = new Matrix();
        // The current view transform is saved here and restored once export finishes, so the
        // user's zoom and scroll on the ink layer come back afterwards.
        mPennableLayout.getTransform().getViewTransform(origMatrix);

        // Export runs under identity transforms so that strokes line up with the page rectangles
        // from getPageView1fBounds, not with the current zoom.
        mPennableLayout.setTransform(new Matrix());
        mPennableLayout.getTransform().setExportTransform(new Matrix());

        Matrix xform = new Matrix();
        float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        xform.setValues(values);
        mPennableLayout.setTransform(xform);
        int pageNumber = 0;
        if (mDocType == SPView.DocType.PDF) {
            pageNumber = (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            pageNumber = ofdDoc.countPages();
        }

        SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
        for (int i = 0; i < pageNumber; i++) {
            RectF rect = pdfView.getPageView1fBounds(i);
            Rect _rect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

            // Pages with no intersecting strokes get no bitmap, so the returned array is sparse
            // and keyed by page index.
            if (mPennableLayout.select(rect, PennableLayout.SelectMode.INTERSECT).length != 0) {
                Bitmap bitmap = mPennableLayout.export(_rect, _rect.width(), _rect.height());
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
     * and return SparseArray<String>( pageIndex => image path)
     *
     * @param bitmaps
     * @return
     */
    private SparseArray<String> saveHandwriteBitmaps(SparseArray<Bitmap> bitmaps) {
        SparseArray<String> pngPaths = new SparseArray<String>();
        String dirPath = FILEDIR_PATH + "/tempsignatures/";
        // One timestamp is taken for the whole batch, so all pages share the file name prefix and
        // the annotation date. The page index suffix keeps the names unique.
        long time = System.currentTimeMillis();
        for (int i = 0; i < bitmaps.size(); i++) {
            int pageIndex = bitmaps.keyAt(i);
            Bitmap bitmap = bitmaps.valueAt(i);
            String bitmap_path = "";
            if (mDocType == SPView.DocType.PDF) {
                // PDF images are written as JPEG with no file extension. OFD images get ".png" and
                // are first scaled to 1080 px wide.
                bitmap_path = DateFormat.format("yyyyMMddkkmmss", time).toString() + "_" + pageIndex;
                saveBitmap2File(dirPath + bitmap_path, bitmap, Bitmap.CompressFormat.JPEG, true);
                bitmap.recycle();
                System.gc();

            } else if (mDocType == SPView.DocType.OFD) {
                bitmap_path = DateFormat.format("yyyyMMddkkmmss", time).toString() + "_" + pageIndex + ".png";
                // scaleBitmap recycles its argument, so bitmap must not be drawn after this call.
                Bitmap scaledBitmap = scaleBitmap(bitmap, 1080);
                saveBitmap2File(dirPath + bitmap_path, scaledBitmap, Bitmap.CompressFormat.PNG, true);
                scaledBitmap.recycle();
                bitmap.recycle();
                System.out.println("====handwrite bitmap recycle.");
                System.gc();
            }
            pngPaths.put(pageIndex, dirPath + bitmap_path);

        }
        // This empties the caller's array. The bitmaps were recycled above, so these entries are
        // no longer usable.
        bitmaps.clear();
        for (int i = 0; i < pngPaths.size(); i++) {
            int page_index = pngPaths.keyAt(i);
            String path = pngPaths.valueAt(i);
            float width = 0;
            float height = 0;
            if (mDocType == SPView.DocType.PDF) {
                // PDF page size comes from the crop box in page units.
                SPRect bounds = pdfDoc.getPageBounds(page_index, SPBoxEnum.CROP);
                width = bounds.width();
                height = bounds.height();
            } else if (mDocType == SPView.DocType.OFD) {
                // OFD size is found by mapping both corners of the page's view bounds into page
                // coordinates and taking the difference.
                RectF rectF1 = pdfView.getPageViewBounds(page_index);
                PointF pageSize1 = new PointF(rectF1.left, rectF1.top);
                PointF pageSize2 = new PointF(rectF1.right, rectF1.bottom);
                pdfView.coordinateViewToPage(page_index, pageSize1);
                pdfView.coordinateViewToPage(page_index, pageSize2);
                width = pageSize2.x - pageSize1.x;
                height = pageSize2.y - pageSize1.y;
            }
            // The image annotation spans the whole page from its origin, so the exported
            // page-sized bitmap is stretched over the full page.
            float[] rectF = {0, 0, width, height};
            String curDateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
            insertImageAnnot(path, SPAnnotation.Image_Type.JPEG, rectF, page_index, getUserName(), curDateTime, false, null, mUniqueName, null);
        }

        return pngPaths;
    }

    /**
     * Returns how many pages had ink. 0 means nothing is written and no task is started. Either
     * way the ink layer has already been cleared by getPennableLayoutBitmap.
     */
    private int saveHandwritePages() {
        SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();
        AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>> asyncTask = new AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>>() {
            ProgressDialog progressDialog;
            @Override
            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                SparseArray<String> pngPaths = saveHandwriteBitmaps(params[0]);
                return pngPaths;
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
        int widht = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleValue = (float) scaleWidth / widht;
        Bitmap resizeBmp = null;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleValue, scaleValue);
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, widht, height, matrix, true);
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
        // JPEG has no alpha channel. Transparent pixels are composited over white on a mutable
        // copy so they don't come out black. The caller's bitmap and the copy are not recycled
        // here.
        if (format == Bitmap.CompressFormat.JPEG) {
            mbitmap = bm.copy(config, true);
            Canvas canvas = new Canvas(mbitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0.0F, 0.0F, null);
        } else if (format == Bitmap.CompressFormat.PNG) {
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
        // This overload always uses ARGB_8888 and quality 75. On success it recycles bm, so
        // callers must not touch the bitmap afterwards. On an exception bm is left alive.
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

    public void doCloseHandwriteInfo(View handwriteirDelete, PDFHandWriteView handWriteView) {

        if (handwriteLayout != null) {

            handWriteView.doClearHandwriteInfo();

            rootLayout.removeView(handwriteLayout);

            handwriteLayout = null;
        }
        // Reset even when no handwrite layer was open.
        pendingPageIndex = -1;

    }

    /**
     * Deletes sound annotation from page
     *
     * @param ann        Annotation
     * @param audioPath  Path to audio file
     */
    public void doDeleteSoundAnnot(Annotation ann, String audioPath) {
        if (mDocType == SPView.DocType.PDF) {
            // The audio file is deleted before the lookup, even if no annotation is found at the
            // point.
            File file = new File(audioPath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            // The page number and point are parsed from the Annotation's strings and throw
            // NumberFormatException if they are not numeric. The annotation is found by
            // hit-testing that point, so it is whichever annotation annotationFromPoint returns
            // there.
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);

            if (annotation != null) {
                annotation.delete();
                // The document page is refreshed before the view so the view redraws the changed
                // content. Non-PDF documents are left untouched.
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);
            }

        }

    }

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

    public void doUpdateTextAnnotation(Annotation ann) {

        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                annotation.setContents(ann.getAnnoContent());
                // The creation date is overwritten with the Annotation's current time on every
                // edit.
                annotation.setCreationDate(ann.getCurDateTime());
                annotation.updateAppearance();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);

            }

        }
    }

    public void doUpdateFreeTextAnnotation(Annotation ann) {

        if (mDocType == SPView.DocType.PDF) {
            int pageno = Integer.parseInt(ann.getPageNo());

            PointF coordinatePoint = new PointF(Float.parseFloat(ann.getX()), Float.parseFloat(ann.getY()));

            SPAnnotation annotation = pdfDoc.getPages().getPage(pageno).annotationFromPoint(coordinatePoint.x, coordinatePoint.y);
            if (annotation != null) {
                annotation.setContents(ann.getAnnoContent());
                annotation.setCreationDate(ann.getCurDateTime());
                int color = ann.getAnnotFontColor();
                // Android packs color as 0-255 per channel, while setFontColor takes 0-1. For
                // example, 0xFF8000 gives R=1.0, G≈0.502, B=0. Alpha is dropped.
                float R = ((float) Color.red(color) / 255.0f);
                float G = ((float) Color.green(color) / 255.0f);
                float B = ((float) Color.blue(color) / 255.0f);
                annotation.setFontColor(R, G, B);
                annotation.setFontSize(ann.getAnnotFontSize());
                annotation.updateAppearance();
                pdfDoc.refreshPage(pageno, false);
                pdfView.refresh(pageno);

            }

        }
    }


    /**
     * markNoteType codes are 1 stamp, 2 text, 4 sound and 5 free text. Code 3, any other code and
     * any OFD document keep type -1. Non-empty content searches; null or empty content lists by
     * type.
     */
    public ArrayList<Annotation> getAnnotationNewList(String content, int markNoteType) {
        int type = -1;

        if (mDocType == SPView.DocType.PDF) {
            if (markNoteType == 1) {
                // Subtypes are compared by enum ordinal, so the SPAnnotSubtype order must match
                // the values getType returns.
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
     * Returns null, not an empty list, for non-PDF documents.
     */
    public ArrayList<Annotation> getAnnotationList(byte flags) {

        if (mDocType == SPView.DocType.PDF) {
            return getAnnotationsByFlags(flags);
        }
        return null;

    }

    /**
     * Each caller code is mapped to a subtype ordinal position by position. A null array gives
     * null.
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
     * Each page's annotations form a chain walked through getNext.
     */
    private ArrayList<Annotation> getAnnotationsByType(int type) {

        ArrayList<Annotation> list = new ArrayList<Annotation>();
        if (mDocType == SPView.DocType.PDF) {

            int pageSize = (int) pdfDoc.getPages().getCount();
            for (int idx = 0; idx < pageSize; idx++) {
                SPAnnotation annotation = pdfDoc.getPages().getPage(idx).loadAnnotation();
                while (annotation != null) {
                    if (annotation.getType() == type) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                    annotation = annotation.getNext();
                }
            }
        } else if (mDocType == SPView.DocType.OFD) {

            // For OFD every annotation is listed whatever the type, with only date, author, page
            // and rect filled in.
            int pageSize = (int) ofdDoc.getPages().getCount();
            for (int idx = 0; idx < pageSize; idx++) {
                KgOfdAnnotation annotation = ofdDoc.getPages().getPage(idx).loadAnnotation();
                while (annotation != null) {
                    Annotation annot = new Annotation();
                    annot.setCreateTime(annotation.getCreationDate());
                    annot.setAuthorName(annotation.getTitle());
                    annot.setPageNo(String.valueOf(annotation.getPageIndex()));
                    // The rect is read as {x1, y1, x2, y2}. For example, {10, 20, 110, 70} gives
                    // width 100 and height 50.
                    float[] annotRect = annotation.getAnnotRect();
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
                if ((flags & 1) == 1) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                }
                if ((flags & 2) == 2) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                }
                if ((flags & 4) == 4) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                }
                if ((flags & 8) == 8) {
                    if (annotation.getType() == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                }
                annotation = annotation.getNext();
            }
        }

        return list;
    }

    private ArrayList<Annotation> getAnnotationsByTypes(int arrayTypes[]) {
        ArrayList<Annotation> list = new ArrayList<Annotation>();

        int pageSize = (int) pdfDoc.getPages().getCount();
        for (int idx = 0; idx < pageSize; idx++) {
            SPAnnotation annotation = pdfDoc.getPages().getPage(idx).loadAnnotation();
            while (annotation != null) {
                // An annotation is added once per matching entry, so a type repeated in arrayTypes
                // yields duplicates.
                for (int i = 0; i < arrayTypes.length; i++) {
                    if (annotation.getType() == arrayTypes[i]) {
                        list.add(spAnnot2Annotaion(annotation));
                    }
                }
                annotation = annotation.getNext();
            }
        }

        return list;
    }
}
