package com.almetix.iapppdf.ui.viewer;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elnovex.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant{
	private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
	private static final String TAG = "IAppPDFView";
	private View handwriteLayout;
	private boolean enabled;
	private ArrayList<OutlineLink> outlineLinks;
	private boolean refreshAfterSave = true;
	private boolean isCustomSignMode;
	/**
	 * -1 means no page is waiting for a refresh after an image save.
	 */
	private int pendingPageIndex = -1;

	//===========================自定义手批相关开始==============================================
	private String offsetContentCoordinates(String content, PointF offsetCoordinates) {
		StringBuilder sBuilder = new StringBuilder("");
		StringBuilder cBuilder = new StringBuilder("");//存放颜色
		boolean isxy = true; //在内容流中，偶数位是x坐标，奇数位是y坐标
		// Null content yields an empty string.
		if(content != null){
			int endCha = 5;
			for(int i=0; i<content.length(); i++){
				// A 'Q' that is not the third-last character drops the last five characters
				// already copied and also skips the two characters after it. Only the 'Q' near the
				// end is copied as written.
				if(content.charAt(i) == 'Q' && i != content.length() - 3){
					sBuilder.delete(sBuilder.length() - (endCha), sBuilder.length());
					i += 2;
				}else{
					sBuilder.append(content.charAt(i));
				}


				if(content.charAt(i) == 'q'){
					sBuilder.append(content.charAt(i+1));
					sBuilder.append(content.charAt(i+2));
					int start = i+3;
					for(int j=start; j<content.length(); j++){
						if(content.charAt(j) == ' '){
							// Colour components are reformatted to two decimals and also collected
							// in cBuilder. After the 'R' marker they are written once more,
							// followed by "rg".
							String string = SPTimedPoint.fastFormat(Double.valueOf(content.substring(start, j)), 2);

							sBuilder.append(string);
							sBuilder.append(content.charAt(j));
							cBuilder.append(string + " ");
							start = ++j;
						}

						if(content.charAt(j) == 'R'){//将每一笔颜色都拼接在一起，组成一个q Q块
							sBuilder.append(content.charAt(j));
							sBuilder.append(content.charAt(j+1));
							sBuilder.append(content.charAt(j+2));
							i = j + 3;
							sBuilder.append(content.charAt(i));
							sBuilder.append(cBuilder);
							sBuilder.append("rg \n");
							cBuilder = new StringBuilder("");
							// Setting j past the end stops the scan once the colour's "rg" line
							// has been written. The outer loop resumes from the i set above.
							j = content.length() + 1;//拼接到颜色rg结束
						}
					}
				}


				if(content.charAt(i) == 'w' || content.charAt(i) == 'm'){
					sBuilder.append(content.charAt(i+1));
					sBuilder.append(content.charAt(i+2));

					int start = i+3;
					for(int j=start; j<content.length(); j++){

						if(content.charAt(j) == ' '){

							String string = content.substring(start, j);
							String offset = "";
							// The x/y parity carries across every 'w' and 'm' segment and is never
							// reset. Each segment must therefore hold an even count of numbers, or
							// every later pair gets its offsets swapped.
							if(isxy){ //x坐标
								offset = String.valueOf(Float.valueOf(string) + offsetCoordinates.x);
								isxy = false;
							}else{ //y坐标
								offset = String.valueOf(Float.valueOf(string) + offsetCoordinates.y);
								isxy = true;
							}

							sBuilder.append(offset);
							sBuilder.append(content.charAt(j));

							System.out.println(string);

							j++;
							if(content.charAt(j) == 'm' || content.charAt(j) == 'l'){ //遇到m或l时结束本段坐标
								// Setting i to j - 1 means the outer loop's increment lands on the
								// 'm' or 'l', so that letter is copied next.
								i = j - 1;
								j = content.length() + 1;
							}
							start = j;
						}

					}
				}


			}

		}
		return sBuilder.toString();
	}

	//将手批保存为图片并插入到标注中
	//PDFHandWriteView view 手写矢量的父控件
	private void saveHandwriteImage(final boolean isRefresh, final boolean createThreadUsed, final PDFHandWriteView view, final Rect clipRect, final int startPageIndex) {
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
				}

				@Override
				protected Void doInBackground(Void... params) {
					RectF rect = view.getAdjustiveCoordinatesRect(1.0F);
					Bitmap bitmap = view.exportToBitmapArea(rect);
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					Bitmap b = null;
					if(clipRect != null){
						int newWidth = clipRect.width();
						int newHeight = clipRect.height();
						Matrix matrix = new Matrix();
						// The export is stretched to the clip size on each axis independently. For
						// example, a 400x200 export into a 200x100 clip scales by 0.5 and 0.5.
						float scaleWidth = ((float) newWidth / w);
						float scaleHeight = ((float) newHeight / h);
						matrix.postScale(scaleWidth, scaleHeight);
						b = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
						// The original is recycled only when a scaled copy replaces it. Otherwise
						// the original itself is written to file below.
						bitmap.recycle();
					}
					long dateTaken = System.currentTimeMillis();
					String filename = "";
					String imgsourcePath = FILEDIR_PATH +"/tempsignatures/";
					Bitmap.CompressFormat bmFormat = Bitmap.CompressFormat.JPEG;
					SPAnnotation.Image_Type imgFormat = SPAnnotation.Image_Type.JPEG;
					if(mDocType == SPView.DocType.PDF){
						imgFormat = SPAnnotation.Image_Type.JPEG;
						bmFormat = Bitmap.CompressFormat.JPEG;
						// PDF files are written without an extension, while OFD files get ".png".
						// The same name is passed on to the annotation, so the two must stay in
						// step.
						filename = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
					}else if(mDocType == SPView.DocType.OFD) {
						imgFormat = SPAnnotation.Image_Type.PNG;
						bmFormat = Bitmap.CompressFormat.PNG;
						filename = DateFormat.format("yyyyMMddkkmmss", dateTaken) + ".png";
					}
					if (b != null) {
						saveBitmap2File(imgsourcePath + filename, b, bmFormat, true);
					}else {
						saveBitmap2File(imgsourcePath + filename, bitmap, bmFormat, true);
					}
					int pageIndex = startPageIndex;
					// When no page is given, the page is looked up from the top-left corner, then
					// from the bottom-right corner. It can still stay -1 if neither corner lies on
					// a page.
					if(pageIndex == -1) {
						pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
						if (pageIndex == -1) {
							pageIndex = pdfView.pageIndexFromPoint(rect.right, rect.bottom);
						}
					}
					// Kept in a field so onPostExecute can refresh the same page once the
					// background work ends.
					pendingPageIndex = pageIndex;
					if(mDocType == SPView.DocType.PDF) {
						PointF leftBottom;
						PointF topRight;
						if(clipRect != null){
							leftBottom = new PointF(clipRect.left, clipRect.bottom);
							topRight = new PointF(clipRect.right, clipRect.top);
						}else{
							leftBottom = new PointF(rect.left, rect.bottom);
							topRight = new PointF(rect.right, rect.top);
						}

						pdfView.coordinateViewToUser(pageIndex, leftBottom);
						pdfView.coordinateViewToUser(pageIndex, topRight);
						// Converting to user space can flip an axis, so the corners are swapped to
						// keep the rectangle as min x, min y, max x, max y.
						if (leftBottom.x > topRight.x) {
							float temp = leftBottom.x;
							leftBottom.x = topRight.x;
							topRight.x = temp;
						}
						if (leftBottom.y > topRight.y) {
							float temp = leftBottom.y;
							leftBottom.y = topRight.y;
							topRight.y = temp;
						}
						float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
						insertImageAnnot(imgsourcePath + filename, imgFormat, rects, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(),
                                    false, null, mUniqueName, null);
					}else if(mDocType == SPView.DocType.OFD){
						// OFD uses page coordinates from the top-left and bottom-right corners and
						// does no swap. This differs from the PDF branch above.
						PointF leftBottom = new PointF(rect.left, rect.top);
						PointF topRight = new PointF(rect.right, rect.bottom);

						Log.i(TAG, "====insertImg p1 before:" + leftBottom);
						Log.i(TAG, "====insertImg p2 before:" + topRight);
						pdfView.coordinateViewToPage(pageIndex, leftBottom);
						pdfView.coordinateViewToPage(pageIndex, topRight);
						Log.i(TAG, "====insertImg p1 after:" + leftBottom);
						Log.i(TAG, "====insertImg p2 after:" + topRight);
						float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
						Log.i(TAG, "====insertImg rect before:("+rects[0]+", "+rects[1]+", "+rects[2]+", "+rects[3]);
						insertImageAnnot(imgsourcePath + filename, imgFormat, rects, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(),
								false, null, null, null);
					}

					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progressDialog.dismiss();

					if(isRefresh){
						pdfView.refresh(pendingPageIndex);
					}

					// The overlay is cleared and removed only once. A second run of this step
					// finds the field already null.
					if (handwriteLayout != null) {
						view.doClearHandwriteInfo();
						rootLayout.removeView(handwriteLayout);
						handwriteLayout = null;
					}

					pendingPageIndex = -1;//保存完成后重置页码

					if (mOnHandwritingSavedListener != null) {
						mOnHandwritingSavedListener.onHandwritingSaved(null);
					}
				}

			}.execute();
	}

	//自定义手批相关结束
	//======================================================================================
	public void openHandwriting(){
		pdfView.setHandwritingStatus(true);
	}
	public void doSaveHandwriting(){
		pdfView.setHandwritingStatus(false);
		//图片方式保存手批
			if(!isCustomSignMode && !enabled){
				new AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>>() {
					JSONArray objects = new JSONArray();
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
					}

					@Override
					protected SparseArray<SPHandwritingImageInfo> doInBackground(Activity... params) {
						final String imgsourcePath = FILEDIR_PATH +"/tempsignatures/";
						final SparseArray<SPHandwritingImageInfo> infos = pdfView.getBitmapFilePath(imgsourcePath);
						System.out.println("====infos size:"+infos.size());
						for (int i = 0; i < infos.size(); i++) {
							int index = infos.keyAt(i);
							String filepath = infos.valueAt(i).getImagePath();
							RectF rectF = infos.valueAt(i).getImageRect();
							String imagename = infos.valueAt(i).getImageName();
							PointF leftBottom = new PointF(rectF.left, rectF.bottom);
							PointF topRight = new PointF(rectF.right, rectF.top);
							pdfView.coorViewToUser(index, leftBottom);
							pdfView.coorViewToUser(index, topRight);
							// Sorting the corners here keeps the width and height in the JSON
							// record non-negative.
							if (leftBottom.x > topRight.x) {
								float temp = leftBottom.x;
								leftBottom.x = topRight.x;
								topRight.x = temp;
							}
							if (leftBottom.y > topRight.y) {
								float temp = leftBottom.y;
								leftBottom.y = topRight.y;
								topRight.y = temp;
							}

							float[] rects = new float[]{leftBottom.x, leftBottom.y, topRight.x, topRight.y};
							String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
							insertImageAnnot(filepath, SPAnnotation.Image_Type.JPEG, rects, index, getUserName(), time, false, null, null, null);
							try {
								JSONObject object = new JSONObject();
								object.put("authorId", "");
								object.put("authorName", getUserName());
								object.put("unType", imagename);
								object.put("styleName", "Stamp");
								// Page numbers in the record are 1-based, while annotations use
								// the 0-based index.
								object.put("pageNo", index + 1);
								object.put("X", leftBottom.x);
								object.put("Y", leftBottom.y);
								object.put("width", topRight.x - leftBottom.x);
								object.put("height", topRight.y - leftBottom.y);
								object.put("createTime", time);
								object.put("annotContent", filepath);
								object.put("styleId", String.valueOf(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()));

								object.put("annotSignature", toHexString(readFileBytes(new File(filepath))));

								objects.put(object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Handwriting is cleared only after every image has been inserted. The
						// returned keys drive the per-page refresh.
						pdfView.clearHandwriting(false);

						return infos;
					}

					@Override
					protected void onPostExecute(SparseArray<SPHandwritingImageInfo> result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						for (int i = 0; i < result.size(); i++) {
							pdfView.refresh(result.keyAt(i));
						}
						if (mOnHandwritingSavedListener != null) {
							mOnHandwritingSavedListener.onHandwritingSaved(null);
						}
					}

				}.execute();
			}else {//矢量模式
				AsyncTask<Activity, Void, ArrayList<Integer>> task = new AsyncTask<Activity, Void, ArrayList<Integer>>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
					}

					@Override
					protected ArrayList<Integer> doInBackground(Activity... params) {
						ArrayList<Integer> pages = pdfView.saveHandwriting(getUserName());
						pdfView.clearHandwriting(false);
						return pages;
					}

					@Override
					protected void onPostExecute(ArrayList<Integer> result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						//刷新所有有手批的页面
						if(result != null){
							for(int i = 0;i < result.size();i++){
								int pageIndex = result.get(i);
								pdfView.refresh(pageIndex);
							}
						}

						if (mOnHandwritingSavedListener != null) {
							mOnHandwritingSavedListener.onHandwritingSaved(null);
						}
					}

				};
				// For OFD only a toast is shown. The task never runs, so the handwriting is
				// neither saved nor cleared.
				if(mDocType == SPView.DocType.PDF){
					task.execute();
				}else if(mDocType == SPView.DocType.OFD){
					ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
				}
			}

	}
	//是否有手批
	public boolean isHaveHandwriting() {
		return pdfView.isHaveHandwriting();
	}
	//清除手批
	public void doClearHandwriting() {
		pdfView.clearHandwriting(true);
	}
	//关闭手批
	public void doCloseHandwriting() {
		pdfView.clearHandwriting(true);
		pdfView.setHandwritingStatus(false);
	}
	//橡皮擦
	public void doEraserHandwriting(boolean isEraser){
		pdfView.setEraserStatus(isEraser);
	}
	//撤消
	public void undoHandwriting(){
		pdfView.undoHandwriting();
	}
	//恢复
	public void redoHandwriting(){
		pdfView.redoHandwriting();
	}
	//是否能撤消
	public boolean isCanUndo(){
		return pdfView.canUndo();
	}
	//是否能恢复
	public boolean isCanRedo(){
		return pdfView.canRedo();
	}
	//是否当前为橡皮擦状态
	public boolean isEraser(){
		return pdfView.getEraserStatus();
	}
	//设置画笔颜色
	public void setPenColor(int color){
		pdfView.setPenColor(color);
	}
	//设置画笔型
	public void setPenType(int value){
		pdfView.setPenType(value);
	}
	//设置画笔的粗细
	public void setPenWidth(float width){
		pdfView.setPenWidth(width);
	}

	/**
	 * 作用：     打开EBensz的手批
	 */
	public PennableLayout openEBHandwriteView() {
		// The back handling runs before the new layer is built.
		super.onBackPressed();
		try {
		// Any previous layer is removed first, so at most one pen layer is attached to rootLayout.
		if(mPennableLayout != null){
			rootLayout.removeView(mPennableLayout);
			mPennableLayout = null;
		}
			isFirstTime = true;
			mPennableLayout = new PennableLayout(mContext);
			ViewGroup.LayoutParams lLayoutParams =
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
			mPennableLayout.setBackgroundColor(Color.TRANSPARENT);
			mPennableLayout.setLayoutParams(lLayoutParams);
			mPennableLayout.setStrokeColor(Color.BLACK);
			mPennableLayout.setStrokeWidth(4.0F);
			// The layer is shifted by the negative scroll and then scaled by the zoom, so the
			// strokes line up with the page currently shown.
			mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
			mPennableLayout.getTransform().scale(pdfView.getZoom(),pdfView.getZoom());
			rootLayout.addView(mPennableLayout);
		}catch (java.lang.UnsatisfiedLinkError e){
			mPennableLayout = null;
			throw new UnsatisfiedLinkError();
		}
		return mPennableLayout;
	}
	/**
	 * 作用：设置橡皮擦
	 */
	public void setEBPenDeleteAnnot() {
		if(mPennableLayout != null) {
			mPennableLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int toolType = event.getToolType(event.getActionIndex());
					// Only eraser-tool events are forwarded. Returning false lets the layout still
					// handle every event itself.
					if (toolType == MotionEvent.TOOL_TYPE_ERASER) {
						pdfView.eraserEvent(event);
					}
					return false;
				}
			});
		}
	}
	//设置擦除状态
	public void setCanEraseAnnot(boolean canEraser){
		if(pdfView != null){
			pdfView.setCanEraser(canEraser);
		}
	}
	/**
	 * 作用：     本接口是封装好的保存eb手批的接口
	 */
	public int doSaveEBHandwriteInfo(boolean multiPages) {
		if(!isCustomSignMode && !enabled){
			if(mPennableLayout != null && mPennableLayout.isDataModified()) {
				return initViews();
			}
		}else {
			if(mDocType == SPView.DocType.PDF){
				return doSaveVectorEBHandwriteInfoTask(multiPages, refreshAfterSave);
			}else if(mDocType == SPView.DocType.OFD){
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
			}
		}
		return 0;
	}


	/**
	 * 作用：     本接口是封装好的保存eb手批的接口
	 */
	public void doSaveEBHandwriteSync(final boolean multiPages) {
		if(!isCustomSignMode && !enabled){
			if(mPennableLayout != null && mPennableLayout.isDataModified()) {
				finishEbHandwrite(multiPages, refreshAfterSave);
			}
		}else{
			if(mDocType == SPView.DocType.PDF){
				doSaveVectorEB(multiPages, refreshAfterSave);
			}else if(mDocType == SPView.DocType.OFD){
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
			}
		}

	}


	/**
	 * 作用：同步保存EB手批并刷新相关页面
	 */
	private void finishEbHandwrite(boolean multiPages,boolean refreash) {
		// The bitmaps are taken before the layer is removed below, since they come from it.
		SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();
		SparseArray<String> results = saveHandwriteBitmaps(bitmaps);
		if(mPennableLayout != null){
			rootLayout.removeView(mPennableLayout);
			mPennableLayout = null;
		}
		// Refreshes only the pages that produced a saved image.
		for(int i = 0; i < results.size(); i++) {
			int pageIndex = results.keyAt(i);
			pdfView.refresh(pageIndex);
		}
	}
}
