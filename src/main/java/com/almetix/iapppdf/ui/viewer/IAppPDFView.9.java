package com.almetix.iapppdf.ui.viewer;
import android.app.Activity;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
	private static final String TAG = "IAppPDFView";
	private static final String ACTION_SAVE_PDF = "com.almetix.iapppdf.broadcast.savepdf";

	private View locateView;
	private int currentIndex = -1;

	/**
	 * PDF results must match both title and type. The OFD branch ignores both and returns every
	 * annotation in the document.
	 */
	private ArrayList<Annotation> findAnnotations(String title, int type) {
		ArrayList<Annotation> arrayList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				SPAnnotation tempPdfAnnot = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
				while (tempPdfAnnot != null) {
					if (tempPdfAnnot.getTitle().equals(title) && tempPdfAnnot.getType() == type) {
						arrayList.add(spAnnot2Annotaion(tempPdfAnnot));
					}
					tempPdfAnnot = tempPdfAnnot.getNext();
				}
			}
		} else if (mDocType == SPView.DocType.OFD) {
			int pageCount = (int) ofdDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				KgOfdAnnotation ofdAnnotation = ofdDoc.getPages().getPage(i).loadAnnotation();
				while (ofdAnnotation != null) {
					Annotation annotation = new Annotation();
					annotation.setCreateTime(ofdAnnotation.getCreationDate());
					annotation.setAuthorName(ofdAnnotation.getTitle());
					annotation.setPageNo(String.valueOf(ofdAnnotation.getPageIndex()));
					float[] floats = ofdAnnotation.getAnnotRect();
					annotation.setX(String.valueOf(floats[0]));
					annotation.setY(String.valueOf(floats[1]));
					// The OFD rect is {x1, y1, x2, y2}, so {10, 20, 110, 70} gives x 10, y 20,
					// width 100 and height 50.
					annotation.setWidth(String.valueOf((floats[2] - floats[0])));
					annotation.setHeight(String.valueOf((floats[3] - floats[1])));
					arrayList.add(annotation);
					ofdAnnotation = ofdAnnotation.getNext();
				}
			}
		}

		return arrayList;
	}
	

	public void addField(SPFields.FieldType fieldType, int pageIndex, float[] rect, String fieldName) {
		// Does nothing when no PDF document is loaded. The page is refreshed so the new field is
		// drawn.
		if (pdfDoc != null) {
			SPField field = pdfDoc.getFields().createFormField(fieldType);
			field.setName(fieldName);
			pdfDoc.getPages().getPage(pageIndex).addField(field).setRect(rect);
			pdfDoc.refreshPage(pageIndex, false);
		}
	}

	public ArrayList<String> getAllFieldContent() {
		ArrayList<String> arrayList;
		if (mDocType == SPView.DocType.PDF) {
			// Returns null for non-PDF documents and an empty list when there are no matches. Only
			// writable, visible text fields are included, in field-chain order.
			arrayList = new ArrayList<String>();
			ArrayList<SPField> listfields = getAllTextField();
			if (listfields.size() == 0)
				return arrayList;
			for (int i = 0; i < listfields.size(); i++)
				arrayList.add(listfields.get(i).getValue());
		} else
			return null;
		return arrayList;
	}

	public String getFieldContent(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			// Returns null for a null name, a non-PDF document or no match. Otherwise the first
			// field with that name wins.
			if (fieldName == null) {
				return null;// 异常
			}
			SPField field = pdfDoc.getFields().getRootField();
			while (field != null) {
				if (field.getName().equals(fieldName)) {
					return field.getValue();
				}
				field = field.getNext();
			}
		} else
			return null;// 异常

		return null;
	}

	public boolean hasFieldInDocument(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			// findFieldsByName returns null outside PDF, so it is only called inside this check.
			ArrayList<SPField> listFields = findFieldsByName(fieldName);
			return (listFields.size() != 0);
		}
		return false;
	}

	private ArrayList<SPField> findFieldsByName(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			SPField field = pdfDoc.getFields().getRootField();
			ArrayList<SPField> arrayList = new ArrayList<SPField>();
			while (field != null) {
				if (field.getName().equals(fieldName)) {
					arrayList.add(field);
				}
				field = field.getNext();
			}
			return arrayList;
		}
		return null;
	}

	/**
	 * 获取文档中所有的文本域
	 */
	private ArrayList<SPField> getAllTextField() {
		SPField field = pdfDoc.getFields().getRootField();
		ArrayList<SPField> arrayList = new ArrayList<SPField>();
		while (field != null) {
			if (field.getType() == SPFields.FieldType.TEXT.ordinal() && !field.isReadOnly() && !field.isInvisible()) {
				arrayList.add(field);
			}
			field = field.getNext();
		}
		return arrayList;
	}

	/**
	 * 设置指定文本域内容
	 * 
	 * @param fieldName
	 * @param fieldContent
	 */
	public void setFieldContent(String fieldName, String fieldContent) {
		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPField field = pdfDoc.getFields().getRootField();
				while (field != null) {
					// Only the first field with this name is set. Its page is then refreshed so
					// the new value shows.
					if (field.getName().equals(fieldName)) {
						field.setValue(fieldContent);
						int pageIndex = field.getPageIndex();
						pdfDoc.refreshPage(pageIndex, false);
						return;
					}
					field = field.getNext();
				}
			}
		}
	}

	/**
	 * 删除所有的印章批注
	 */
	public void deleteAllStampAnnot() {
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getType() == (SPAnnotSubtype.SP_ANNOT_STAMP).ordinal())
						arrayList.add(annotation);
					annotation = annotation.getNext();
				}
			}
			// Stamps are collected first and deleted afterwards, so the getNext chain is never
			// walked past a deleted node.
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}

	/**
	 * 删除所有的注释
	 * 
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注 5 自由文本
	 */
	public void deleteAllAnnotations(int type) {
		if (mDocType == SPView.DocType.PDF) {
			if (type == 1) {
				type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			} else if (type == 2) {
				type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			} else if (type == 3) {
				// Type 3 maps to -1, which is no SPAnnotSubtype ordinal. Values outside 1 to 5 are
				// not mapped and are compared raw against getType.
				type = -1;
			} else if (type == 4) {
				type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			} else if (type == 5) {
				type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					// Only annotations of that type whose title equals the current user name are
					// removed. With a non-empty timeLine, only those the view judges created after
					// it are removed. With a null or empty timeLine, all of them are removed.
					if (annotation.getType() == type && annotation.getTitle().equals(getUserName())) {
						String timeline = timeLine;
						if (!TextUtils.isEmpty(timeline)) {
							if (pdfView.isTimeAfterTimeLine(timeline, annotation.getCreationDate())) {
								arrayList.add(annotation);
							}
						} else {
							arrayList.add(annotation);
						}

					}
					annotation = annotation.getNext();
				}
			}
			// Deletion waits until every page has been walked, so no getNext call runs on an
			// annotation that is already deleted.
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		} else if (mDocType == SPView.DocType.OFD) {
			// The OFD branch ignores type, user and timeLine and removes every annotation on every
			// page. Each deletion marks the document modified.
			KgOfdAnnotation annotation = null;
			ArrayList<KgOfdAnnotation> arrayList = new ArrayList<KgOfdAnnotation>();
			int pageCount = (int) ofdDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = ofdDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					arrayList.add(annotation);
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).deleteAnnot();
				ofdDoc.setModified(true);
			}

		}
	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注
	 */
	public void setAllAnnotationsVisible(boolean visible, int type) {
		// The caller's flag means "visible" but setInvisible takes "hidden", so it is inverted
		// once here before any use.
		visible = !visible;
		if (type == 1) {
			type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		} else if (type == 2) {
			type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		} else if (type == 4) {
			type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		} else {
			// Only 1, 2 and 4 are mapped. Every other value, 5 included, becomes -1, which is no
			// SPAnnotSubtype ordinal. Each page is refreshed after its chain is walked, whether or
			// not anything on it changed.
			type = -1;
		}
		SPAnnotation annotation = null;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
			while (annotation != null) {
				if (annotation.getType() == type) {
					annotation.setInvisible(visible);
				}
				annotation = annotation.getNext();
			}
			pdfDoc.refreshPage(i, false);
		}

	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param positionName
	 *            批注用户
	 * @param type
	 *            1印章批注 2 文本批注 3签名 4语音批注
	 */
	public void setAnnotationsVisible(boolean visible, String positionName, int type) {
		// Inverted because setInvisible takes "hidden". The type mapping below matches
		// setAllAnnotationsVisible, and annotations must match both title and type.
		visible = !visible;
		if (type == 1) {
			type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		} else if (type == 2) {
			type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		} else if (type == 4) {
			type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		} else {
			type = -1;
		}
		SPAnnotation annotation = null;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
			while (annotation != null) {
				if (annotation.getTitle().equals(positionName) && annotation.getType() == type) {
					annotation.setInvisible(visible);
				}
				annotation = annotation.getNext();
			}
			pdfDoc.refreshPage(i, false);
		}
	}

	/**
	 * 设置注释可见或不可见
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param positionName
	 *            批注用户
	 */
	public void setAnnotationsVisible(boolean visible, String positionName) {
		if (mDocType == SPView.DocType.PDF) {
			// Inverted for setInvisible. Every annotation whose title equals positionName is
			// affected, whatever its type.
			visible = !visible;
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getTitle().equals(positionName)) {
						annotation.setInvisible(visible);
					}
					annotation = annotation.getNext();
				}
				pdfDoc.refreshPage(i, false);
			}
		}
	}

	/**
	 * 设置签名不可见 (根据唯一标识进行隐藏或显示)
	 * 
	 * @param visible
	 *            false隐藏 true可见
	 * @param uniqueIdentifier
	 *            批注唯一标识
	 */
	public void setAnnotationsVisibleByUnique(boolean visible, String uniqueIdentifier) {
		if (mDocType == SPView.DocType.PDF) {
			// Inverted for setInvisible. Matches on getUniqueName, not getAnnotID.
			visible = !visible;
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getUniqueName().equals(uniqueIdentifier)) {
						annotation.setInvisible(visible);
					}
					annotation = annotation.getNext();
				}
				pdfDoc.refreshPage(i, false);
			}
		}
	}

	/**
	 * 设置注释是否不可移动
	 * 
	 * @param value
	 *            false可移动 true 不可移动
	 */
	public void setAllAnnotationsOnlyRead(boolean value) {
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					annotation.setReadOnly(value);
					annotation = annotation.getNext();
				}
			}
		}
	}

	/**
	 * 设置注释是否不可移动
	 * 
	 * @param value
	 *            false可移动 true 不可移动
	 * @param type
	 *            注释类型
	 */
	public void setAnnotationsOnlyRead(boolean value, int type) {
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					// type is compared raw with getType; it is not mapped from 1 to 5 as in the
					// visibility methods.
					if (annotation.getType() == type) {
						annotation.setReadOnly(value);
					}
					annotation = annotation.getNext();
				}
			}
		}
	}

	public void deleteAnnotWithUniqueName(String uniqueName) {//根据批注唯一标识进行删除
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getUniqueName().equals(uniqueName)) {
						arrayList.add(annotation);
					}
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}
	/**
	 * 根据签名标识进行删除
	 */
	public void deleteAnnotWithId(String annotId) {
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			ArrayList<SPAnnotation> arrayList = new ArrayList<SPAnnotation>();
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					if (annotation.getAnnotID().equals(annotId)) {
						arrayList.add(annotation);
					}
					annotation = annotation.getNext();
				}
			}
			for (int j = 0; j < arrayList.size(); j++) {
				arrayList.get(j).delete();
			}
		}
	}

	/**
	 * 根据签名标识进行更新签名位置
	 */
	public void updateAnnotRect(String annotId, int pageIndex, int x, int y) {
		if (mDocType == SPView.DocType.PDF) {
			
			// Only the given page is searched. An unknown annotId leaves everything unchanged.
			SPAnnotation annotation = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
			
			while (annotation != null) {
				if (TextUtils.equals(annotation.getAnnotID(), annotId)) {
					break;
				}
				annotation = annotation.getNext();
			}
			if (annotation == null) {
				return;
			}
			SPRect rect = annotation.getRect();
			float width = rect.width();
			float height = rect.height();
			// The size is kept and the first corner moves to (x, y). A 80 by 40 rect moved to
			// (100, 200) becomes {100, 200, 180, 240}.
			float[] rect2 = new float[4];
			rect2[0] = x;
			rect2[1] = y;
			rect2[2] = x + width;
			rect2[3] = y + height;
			annotation.setRect(rect2);
			// The appearance is rebuilt before the page refresh, and the view is refreshed too so
			// the move shows at once.
			annotation.updateAppearance();
			pdfDoc.refreshPage(pageIndex, false);

			pdfView.refresh(pageIndex);
		}
	}

	public int pageIndexFromPoint(float x, float y) {
		return pdfView.pageIndexFromPoint(x, y);
	}

	public void coordinateViewToUser(int pageIndex, PointF pointF) {
		pdfView.coordinateViewToUser(pageIndex, pointF);
	}

	/**
	 * 修改指定注释的内容
	 */
	public void updateTextAnnotContent(String annotId, String contents) {
		if (mDocType == SPView.DocType.PDF) {
			SPAnnotation annotation = null;
			int pageCount = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < pageCount; i++) {
				annotation = pdfDoc.getPages().getPage(i).loadAnnotation();
				while (annotation != null) {
					// Every annotation with this ID on every page gets the new contents. No page
					// is refreshed here.
					if (TextUtils.equals(annotation.getAnnotID(), annotId)) {
						annotation.setContents(contents);
					}
					annotation = annotation.getNext();
				}
			}
		}
	}

	public void showThumnailsView(int type, View rootView, int currentPage, int docType, boolean isSuccess) {
	}

	public void removeThumnailsView() {
	}

	/**
	 * 文本域定位提示框确认按钮的监听器
	 */
	private OnClickLocateViewOkBtnListener locateOkListener;
	/** 版权ID */
	private String copyRight;
	private boolean isCustomSignMode;

	public void documentSetting() {
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener mListener) {
		// Before pdfView exists, the listener is only held in the inherited field. The three
		// setters below follow the same rule.
		if (pdfView != null)
			pdfView.setOnPageChangeListener(mListener);
		else {
			onPageChangeListener = mListener;
		}
	}

	/**
	 * 设置文档加载完成监听器
	 */
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener onPageLoadFinishListener) {
		if (pdfView != null)
			pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
		else {
			this.onPageLoadFinishListener = onPageLoadFinishListener;
		}
	}

	/**
	 * 添加保存文档监听器
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener onSingleViewSaveListener) {
		if (pdfView != null)
			pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
		else {
			this.onSingleViewSaveListener = onSingleViewSaveListener;
		}
	}

	public void setOnViewMovedListener(OnViewMovedListener onViewMovedListener) {
		if (pdfView != null)
			pdfView.setOnViewMovedListener(onViewMovedListener);
		else {
			this.onViewMovedListener = onViewMovedListener;
		}
	}

	public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener listener) {
		this.locateOkListener = listener;
	}

	public String getCopyRight() {
		return copyRight;
	}

	/**
	 * 获取用户名
	 * 
	 * @return the mUserName
	 */
	public String getUserName() {

		return mUserName;
	}

	/**
	 * 设置版权ID
	 * 
	 * @param copyRight
	 *            the copyRight to set
	 */
	public void setCopyRight(String copyRight) {
		this.copyRight = copyRight;
	}

	/**
	 * 设置用户名
	 * 
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {

		mUserName = userName;
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}

	private boolean refreshAfterSave = true;

	public String getCustomType() {
		return customType;
	}

	/**
	 * 设置保存实时改变矢量数据设置
	 * 
	 * @param saveRelativeVector
	 *            the saveRelativeVector to set
	 */
	public void setSaveRelativeVector(boolean saveRelativeVector) {
		this.refreshAfterSave = saveRelativeVector;
	}

	public int getDocType() {
		// The ordinal of SPView.DocType is returned, so callers depend on that enum's order.
		return mDocType.ordinal();
	}

	/**
	 * 设置是否开启批注锁定功能
	 * @param isLock
	 */
	public void setAnnotLocked(boolean isLock) {
		if(pdfView != null){
			pdfView.setAnnotLock(isLock);
		}
	}

	/**
	 * 唯一标识
	 * 
	 * @param mUniqueName
	 *            the mUniqueName to set
	 */
	public void setUniqueName(String mUniqueName) {
		// This writes a static field, so the value is shared by every IAppPDFView instance.
		IAppPDFView.mUniqueName = mUniqueName;
	}

	public void setSupportEbenT7Mode(boolean customSignature) {
		this.isCustomSignMode = customSignature;

	}

	private boolean enabled;
	public void setVectorSign(boolean isUsed) {
		this.enabled = isUsed;
	}

	public void setTimeLine(String time) {
		// The value is kept here and also passed to the view when it exists. deleteAllAnnotations
		// reads the kept copy.
		this.timeLine = time;
		if(pdfView != null){
			pdfView.setTimeLine(timeLine);
		}
	}

	private String offlineUrl;
	public void setOfflineUrl(String offlineUrl) {
		this.offlineUrl = offlineUrl;
	}


	private void applyListeners() {
		// These are static AppRegister settings, so they must be set before the register is built.
		// They also affect every other user of AppRegister.
		AppRegister.DEBUG = true;
		if (mDocType == SPView.DocType.PDF) {// pdf
			AppRegister.requestCheckOfdType = false;
		} else {// ofd
			AppRegister.requestCheckOfdType = true;
		}
		final AppRegister register = new AppRegister(getContext(), getCopyRight(), "1", "", "用户名:iAppPDF4.0", offlineUrl) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			}
		};
		register.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				// The cast requires mContext to be an Activity.
				register.closeDialog((Activity) mContext);
			}
		});
	}

	private int openPdf(String path) {
		// The doc type must be set before applyListeners, which reads mDocType to choose the OFD
		// check flag.
		super.setDocType(SPView.DocType.PDF);
		applyListeners();

		SPDocument document = new SPDocument();
		int result = (int) document.open(path);
		// The document is attached and shown only when open returns 0. Any other code is returned
		// untouched and nothing is shown.
		if (result == 0) {
			System.out.println("====pdf result: " + result);
			super.setDocument(document);
			super.showDocument();
		}
		return result;
	}

	private int openOfd(String path) {
		super.setDocType(SPView.DocType.OFD);
		applyListeners();

		KgOfdDocument document = new KgOfdDocument();
		// Same order as openPdf. OFD documents also need the font path passed to open.
		int result = (int) document.open(path, OFD_FONT_PATH);
		if (result == 0) {

			super.setDocument(document);
			super.showDocument();
		}

		return result;
	}

	private int reloadPdf(String path) {
		super.setDocType(SPView.DocType.PDF);

		// An existing document object is closed and reopened rather than replaced. A new one is
		// created only when none exists yet.
		if (pdfDoc != null) {
			pdfDoc.close();
		} else {
			pdfDoc = new SPDocument();
		}
		int result = (int) pdfDoc.open(path);
		// The view is reloaded only on success and only if it already exists. Otherwise just the
		// document is reopened.
		if (result == 0 && pdfView != null) {
			pdfView.reLoadView(readMode, true);
		}
		return result;
	}

	private int reloadOfd(String path) {
		super.setDocType(SPView.DocType.OFD);
		if (ofdDoc != null) {
			ofdDoc.closeDocument();
		} else {
			ofdDoc = new KgOfdDocument();
		}
		int result = (int) ofdDoc.open(path, OFD_FONT_PATH);
		if (result == 0 && pdfView != null) {
			// 重新加载后恢复原滚动位置
			int x = pdfView.getScrollX();
			int y = pdfView.getScrollY();
			 pdfView.reLoadView(readMode, false);
			pdfView.scrollTo(x, y);

		}
		return result;
	}

    // 横屏
    public void setScreenLand(){
    }
   // 竖屏
	public void setScreenPort(){
	}
	
	public void setPageListenerFlag() {
	}

   public void showAnnotInfo(String[] str,String date){
	   
   }

}
