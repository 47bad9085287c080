package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.iapppdf.util.imagecut.ImagePiece;
import com.almetix.iapppdf.util.imagecut.ImageSplitter;
import com.almetix.signatureserver.SignatureInfo;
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

/**
 * A reader view that adds seal and signature insertion, text search and screen-coordinate mapping.
 * Signing and search work on PDF only, and OFD shows a toast.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    private static final String TAG = "IAppPDFView";
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private boolean enabled;
    private boolean isCustomSignMode;
    private View handwriteLayout;
    private ArrayList<OutlineLink> outlineLinks;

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
                // The dialog is created on the UI thread before the background work starts and is
                // dismissed in the result handler.
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
            }

            protected Integer doSaveImage(Void... params) {
                // Result codes: 0 is success, 3001 is a bad page range, 3002 is missing rects and
                // 3003 is a rect count mismatch. The caller receives the same code.
                if (start < 1 || end > getPageCount() || start > end) {
                    return 3001;
                }
                if (pdfPositions == null) {
                    return 3002;
                }
                // One rect is needed per page in the inclusive range. For example, pages 2 to 4
                // need exactly 3 rects.
                if (pdfPositions.length != end - start + 1) {
                    return 3003;
                }

                String uniqueName = new File(filePath).getName();

                long time = System.currentTimeMillis();
                int sealIndex = countSeals(pdfDoc);
                // dstParam, uniqueName and formatedTime are built once, so every annotation in the
                // series shares the same parameters and time.
                String dstParam = buildSealParams(info, strMd5, time, sealIndex);

                String formatedTime = DateFormat.format("yyyyMMddHHmmss", time).toString();

                for (int i = 0; i < 6; i++) {
                    // bit is an int from 48 to 83, so += appends its two decimal digits rather
                    // than a character. Six rounds add 12 digits: the 14-digit time stamp plus 12
                    // digits plus "D" gives 27 characters.
                    int bit = new Random().nextInt(36) + 48;
                    formatedTime += bit;
                }
                formatedTime += "D"; // 时间加6个随机数，末尾加D

                // UTF-16LE is a charset every Java platform must support, so the catch is not
                // expected to run. If it did, both arrays would stay null.
                String encoding = "UTF-16LE";
                // The caller passes only the certificate body. The PEM header and footer lines are
                // added here.
                String strCert = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
                byte[] bytCert = null;
                byte[] bytSealTemplate = null;
                try {
                    bytCert = strCert.getBytes(encoding);
                    bytSealTemplate = sealTemplate.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                for (int pageNum = start - 1; pageNum < end; pageNum++) {
                    int index = pageNum + 1;
                    // pageNum is 0-based and index is 1-based, so index - start maps each page to
                    // its rect. With start = 2, pageNum 1 gives index 2 and reads pdfPositions[0].
                    RectF pdfPosition = pdfPositions[index - start];
                    float[] rect = new float[4];
                    rect[0] = pdfPosition.left;
                    rect[1] = pdfPosition.top;
                    // Two corners are stored: left/top, and left+width / top+height, which equal
                    // right/bottom for a RectF.
                    rect[2] = pdfPosition.left + pdfPosition.width();
                    rect[3] = pdfPosition.top + pdfPosition.height();

                    SPPage page = pdfDoc.getPages().getPage(pageNum);
                    SPAnnotation ann = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                    ann.insertKGSeal(dstParam, bytCert, bytSealTemplate, formatedTime);
                    ann.setRotation(page.getRotation());
                    ann.setRect(rect);
                    ann.setUniqueName(uniqueName);
                    ann.setTitle(mUserName);
                    ann.setBlendMode("Multiply");

                    ann.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, filePath);
                    ann.setKGSealTag();

                    // The document page is refreshed in the background, and the visible view pages
                    // are refreshed later on the UI thread.
                    pdfDoc.refreshPage(pageNum, false);
                }

                return 0;
            }

            protected void handleSealInsertResult(Integer result) {
                super.onPostExecute((Integer) result);
                progressDialog.dismiss();
                boolean bResult = (Integer) result == 0;

                if (bResult) {
                    // The view refresh uses 0-based indices, start - 1 through end - 1, and runs
                    // only on success.
                    for (int i = start - 1; i < end; i++) {
                        pdfView.refresh(i);
                    }
                }

                if (callBack != null)
                    callBack.onResult(bResult, (Integer) result);
            }
        };

        // For any document type other than PDF or OFD nothing runs and the callback is never
        // called. OFD shows a toast and likewise skips the callback.
        if (mDocType == SPView.DocType.PDF)
            asyncTask.execute();
        else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * The branch follows the globally chosen sign type. A digital signature only adds a field and
     * ignores cert, info and callback, and any other sign type does nothing.
     */
    public void doSaveSignature(final String cert, final String sealTemplate, final String strMd5, String signName, float pointX, float pointY, float signWidth, float signHeight, int pageIndex, SignatureInfo info, OnInsertKGSealCompleteListener callback) {
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF)
                addSignatureField(signWidth, signHeight, pointX, pointY, pageIndex, signName);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF)
                doSaveKGSeal(cert, sealTemplate, strMd5, signName, pointX, pointY, signWidth, signHeight, pageIndex, info, callback);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * This matches doSaveSignature, except the seal branch updates an existing seal and passes the
     * hash listener on.
     */
    private void dispatchSignature(String signName,
                                   float pointX,
                                   float pointY,
                                   float signWidth,
                                   float signHeight,
                                   int pageIndex,
                                   SignatureInfo info,
                                   OnInsertKGSealCompleteListener callback,
                                   OnKGSealGetNewHashListener listener) {
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF)
                addSignatureField(signWidth, signHeight, pointX, pointY, pageIndex, signName);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF)
                doUpdateKGSeal(signName, pointX, pointY, signWidth, signHeight, pageIndex, info, callback, listener);
            else if (mDocType == SPView.DocType.OFD)
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    public ArrayList<SearchTextInfo> getSearchTextInfo(String txtSearch, int pageNo) {
        ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<SearchTextInfo>();
        if (mDocType == SPView.DocType.PDF) {
            int pos = pageNo - 1;
            // pageNo is 1-based. Any value outside 1..count searches every page instead.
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

                            // location is the centre of the hit. For example, llx 100 with width
                            // 50 gives x 125.
                            location[0] = rt.llx + rt.width() / 2.0F;
                            location[1] = rt.lly + rt.height() / 2.0F;

                            // The page stored in the result is 0-based.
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
     * PDF user space has y pointing up, so the top-left corner is (llx, ury) and the bottom-right
     * is (urx, lly). Both corners are mapped to view coordinates, then the current scroll is
     * subtracted to make them relative to what is on screen.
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
                // A seam seal needs a page on each side, so one-page documents are rejected with
                // 3008.
                if (pageCount < 2) {
                    Log.e(TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
                    return 3008;
                }

                // At least two pieces are read back from the split. Their files must exist on
                // disk, because the appearance is loaded from the path.
                List<ImagePiece> signaturePieces = ImageSplitter.split(signatureBitmap, 2, 1,
                        FILEDIR_PATH + "/tempsignatures/" + mUserName + "_");
                Bitmap firstBitmap = signaturePieces.get(0).getBitmap();
                Bitmap secondBitmap = signaturePieces.get(1).getBitmap();

                String signatureFirstPath = signaturePieces.get(0).getFilePath();
                String signatureSecondPath = signaturePieces.get(1).getFilePath();

                boolean bSuccess = new File(signatureFirstPath).exists()
                        && new File(signatureSecondPath).exists();
                // 3007 means a split image file is missing, and nothing is written to the document
                // in that case.
                if (!bSuccess) {
                    Log.e(TAG, "骑缝章图片路径不存在！");
                    return 3007;
                }

                String uniqueName = new File(signatureFirstPath).getName();

                long time = System.currentTimeMillis();
                int sealIndex = countSeals(pdfDoc);
                // Here the seal index passed on is the existing count plus one.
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
                    // Width comes from each page's crop box, so pages of different sizes each get
                    // their own right edge.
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

                    // The first page gets only the first piece, on its right edge. The last page
                    // gets only the second piece, on its left edge. Middle pages get both. So a
                    // 4-page document ends up with 6 annotations, and each page's right piece
                    // meets the next page's left piece.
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

                // The split bitmaps are recycled only after every page is annotated, and must not
                // be drawn afterwards.
                firstBitmap.recycle();
                secondBitmap.recycle();
                return 0;
            }

            protected void finishSaveVector(Integer result) {
                super.onPostExecute((Integer) result);
                progressDialog.dismiss();
                boolean bResult = (Integer) result == 0;
                if (bResult) {
                    // The whole document is refreshed because annotations were added on every
                    // page.
                    refreshDocument();
                }

                if (callBack != null)
                    callBack.onResult(bResult, (Integer) result);
            }
        };

        if (mDocType == SPView.DocType.PDF)
            asyncTask.execute();
        else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
        }
    }

    /**
     * This adds one seal annotation on a 0-based page, in page units from (x, y) to (x+width,
     * y+height), with a JPEG appearance read from filePath, then refreshes that page.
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
     * When info is null the six keys are still put with null values, so the key set is the same
     * either way. HashMap iteration order is unspecified.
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

        paramsMap.put("sealIndex", String.valueOf(sealIndex)); // 第几枚章
        paramsMap.put("bProtectDoc", "1");
        paramsMap.put("bEffect", "1");
        paramsMap.put("bCertSign", "0");
        paramsMap.put("AppName", "iAppPDF(V4.0)");
        paramsMap.put("UserName", mUserName);
        // The same time value feeds CreateTime and the caller's stamp string, so both describe one
        // instant.
        paramsMap.put("CreateTime", DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString()); // 年-月-日 时:分:秒
        paramsMap.put("strMd5", strMd5);
        paramsMap.put("doffSign", "0");
        paramsMap.put("DateCheck", "0");
        paramsMap.put("noConnection", "0");

        return map2String(paramsMap);
    }

    /**
     * On any failure this returns whatever res holds, which starts as "". Bytes are decoded with
     * the platform default charset.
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
     * This overwrites the file with UTF-8 bytes, and errors are only printed.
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
     * Null or empty input returns null, not an empty string. Output is lowercase, two characters
     * per byte, so {0x0A, 0xFF} gives "0aff".
     */
    private String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so it prints as "ff" instead of
            // eight f's.
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                // Values below 16 get a leading zero, for example 0x0A becomes "0a".
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * This returns null for a null file or on any IOException. Otherwise it returns the full
     * contents.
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

}
