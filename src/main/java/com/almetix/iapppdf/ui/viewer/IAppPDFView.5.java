package com.almetix.iapppdf.ui.viewer;

import android.app.ProgressDialog;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
	private static final String TAG = "IAppPDFView";
	private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
	private View handwriteLayout;
	private boolean enabled;
	private int pendingPageIndex = -1;

	private ArrayList<OutlineLink> outlineLinks;

	private void dosavehandwriteInfo(boolean isSave, PDFHandWriteView handwriteView, Rect minRect, int _pageIndex) {
		RectF rect = handwriteView.getAdjustiveCoordinatesRect(1.0f);
		// -1 means the caller gave no page, so the page under the drawing's top-left corner is
		// used.
		if (_pageIndex == -1)
			_pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
		this.pendingPageIndex = _pageIndex;
		long rtt = pdfDoc.getPageRotate(_pageIndex);
		int rotation = (int) (rtt % 360L);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density;    //屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		SPRect rotationRect = pdfDoc.getPageBounds(_pageIndex, SPBoxEnum.CROP);
		float scale = 1.0f;
		// For a quarter-turned page the scale is the crop box width over its height. For example,
		// 600x800 gives 0.75.
		if (rotation == 90 || rotation == 270) {
			scale = rotationRect.width() / rotationRect.height();
		}

		if (minRect != null) {
			// When a minimum rect is given, this overrides the rotation-based scale. For example,
			// a 200x100 drawing over a 100x80 minRect gives max(2.0, 1.25) = 2.0.
			scale = Math.max(rect.width() / minRect.width(), rect.height() / minRect.height());
		}
		// vector信息入库
		PointF le = null;
		PointF re = null;
		if (minRect != null) {
			le = new PointF(minRect.left, minRect.bottom);
			re = new PointF(minRect.right, minRect.top);
		} else {
			le = new PointF(rect.left, rect.bottom);
			re = new PointF(rect.right, rect.top);
		}
		// Both corners start as lower-left and upper-right in view coordinates. After conversion,
		// rotation can swap their order, so they are sorted below.
		pdfView.coordinateViewToUser(_pageIndex, le);
		pdfView.coordinateViewToUser(_pageIndex, re);
		// This makes le the minimum and re the maximum corner in user space, so the rect array is
		// always x0 <= x1 and y0 <= y1.
		if (le.x > re.x) {
			float tmp = le.x;
			le.x = re.x;
			re.x = tmp;
		}
		if (le.y > re.y) {
			float tmp = le.y;
			le.y = re.y;
			re.y = tmp;
		}
		String vectorInfo = handwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(),
				rotationRect.width(), rect.left, rect.bottom,
				rect.right, rect.top, scale, rotation);
		SPPage page = pdfDoc.getPages().getPage(_pageIndex);
		if (page != null) {
			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
			annot.setBlendMode("Multiply");
			// 设置 annot title
			String title = getUserName();
			annot.setTitle(title);
			String annotInfo = annotInfo2Json("Stamp", title, "", null);
			// 设置 annot info
			annot.setAnnotInfo(annotInfo);
			// 设置 unique name
			annot.setUniqueName(mUniqueName);
			// 设置 Rect
			float[] rf = {le.x, le.y, re.x, re.y};
			annot.setRect(rf);
			// 设置 vector
			annot.setVertorData(le.x, le.y, re.x, re.y, vectorInfo);
			// 设置 annot ID
			annot.setAnnotID(null);
			// 更新外观
			annot.updateAppearance();
			// The page is freed only after the appearance is updated, and it is not touched again.
			page.free();
			pdfDoc.refreshPage(_pageIndex, false);
		}
		if (isSave) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 2");
			// This must run before pendingPageIndex is reset to -1 further down.
			pdfView.refresh(pendingPageIndex);
		}
		if (this.handwriteLayout != null) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 3");
			handwriteView.doClearHandwriteInfo();
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 4");
			rootLayout.removeView(this.handwriteLayout);
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 5");
			this.handwriteLayout = null;
		}
		pendingPageIndex = -1;
		Log.i(TAG, "====dosavehandwriteInfo onPostExecute 6");
		// The listener is called even when the page lookup returned null and nothing was added.
		if (mOnHandwritingSavedListener != null) {
			Log.i(TAG, "====dosavehandwriteInfo onPostExecute 7");
			mOnHandwritingSavedListener.onHandwritingSaved(null);
		}
	}

	public void testAddWaterMark() {
		ViewGroup watermarkLayout = new ViewGroup(mContext) {
			@Override
			protected void onLayout(boolean changed, int _l, int _t, int _r, int _b) {
				int childRectsCount = getChildCount();
				for (int i = 0; i < childRectsCount; i++) {
					View childRect = getChildAt(i);
					childRect.setVisibility(View.VISIBLE);
					childRect.layout(0, 0, getWidth(), getHeight());
				}
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childRect = getChildAt(i);
					childRect.measure(widthMeasureSpec, heightMeasureSpec);
				}
			}

		};
		RelativeLayout textWatermarklayout = new RelativeLayout(mContext);
		textWatermarklayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View textBg = new View(mContext);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
		params.setMargins(0, 0, 0, 0);
		textBg.setLayoutParams(params);
		textBg.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));
		rootLayout.addView(textBg);

	}

	public void hideLongPressRect(boolean isHideLongPressRect) {
		this.isHideLongPressRect = isHideLongPressRect;
	}

	public void setCanMoveAnnot(boolean isCanMoveAnnot) {
		this.isCanMoveAnnot = isCanMoveAnnot;
	}

	public void hideAnnotToast(boolean isHide) {
		isHideAnnotToast = isHide;
	}

	private void addSignatureField(float x, float y, float w, float h, int pageIndex, String signookPath) {
		float left = x;
		float top = y;
		float right = left + w;
		float bottom = top + h;
		float[] r = new float[]{left, top, right, bottom};
		// A test signature over fixed bytes checks that signing works before any field is created.
		// A null result shows an error toast and leaves the document unchanged.
		if (SignatureUtil.getInstance().sign("123".getBytes()) != null) {
			SPFields fields = pdfDoc.getFields();
			SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
			long docCount = fields.getSignatureCount();
			// Names continue from the existing signature count. For example, 2 signatures give
			// "Signature3".
			long nowCount = docCount + 1L;
			//签章名称
			field.setName("Signature" + nowCount);

			SPPage curPage = pdfDoc.getPages().getPage(pageIndex);
			SPAnnotation annot = curPage.addField(field);
			annot.setRect(r);
			annot.setBlendMode("Multiply");
			annot.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, signookPath);
			SPSignature signature = field.createSignature();
			if (signature != null) {
				signature.setName(SignatureUtil.getInstance().getSubjectName());
				signature.signSavePKCS7("", "");
			}
			pdfDoc.refreshPage(pageIndex, false);
			pdfView.refresh(pageIndex);
		} else {
			ToastUtils.showToast(mContext, SPStringConstant.SIGNATURE_ERROR);
		}
	}

	/**
	 * This delegates to SignatureUtil's signP7Old over the given bytes.
	 */
	public static byte[] pdfSignature(byte[] data) {
		Log.d(TAG, "====pdfSignature");
		return SignatureUtil.getInstance().signP7Old(data);
	}

	public static int getPDFSignatureLength() {
		Log.d(TAG, "====getPDFSignatureLength");
		return SignatureUtil.getInstance().getLength();
	}

	public static byte[] ofdSignature(byte[] fileData, byte[] signKeySpace, byte[] cipher, byte[] signImageData, byte[] signImageInfo) {
		System.out.println("====ofd signature called!");
		ByteArrayInputStream fileInput = new ByteArrayInputStream(fileData);
		String computeInfo = new String(signKeySpace);
		String signType = new String(signImageInfo);
		byte[] signatrue = null;
		byte[] ofdCertu = null;
		byte[] dataFileSinatrue = null;
		SignatureUtil.SignMode signMode = SignatureUtil.getInstance().getMode();
		if (signMode == SignatureUtil.SignMode.OFDMGSYS) {
			try {
				// 调用签名服务器签名 签名服务固化版服务
				String authcode = OfdServerSignInfo.getInstance().getAuthcode();
				String keysn = OfdServerSignInfo.getInstance().getKeysn();
				String ofdServerGetCertUrl = OfdServerSignInfo.getInstance().getCerUrlPath();
				String ofdServerSignUrl = OfdServerSignInfo.getInstance().getSignUrlPath();
				// Any missing server setting returns null without contacting the server.
				if (authcode == null || keysn == null || ofdServerGetCertUrl == null || ofdServerSignUrl == null) {
					return null;
				}
				// Both branches follow the same order: get the certificate, build the to-sign
				// data, sign it, post-process the signature, then wrap it with the to-sign data.
				ofdCertu = Base64.decode(SignatureServer.ofdServerGetCer(ofdServerGetCertUrl, keysn, authcode), Base64.DEFAULT);
				Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(fileInput, cipher, ofdCertu, computeInfo, signType);
				dataFileSinatrue = asn1EncodingFile.getToSignData();
				byte[] signedData = Base64.decode(SignatureServer.ofdServerSign(ofdServerSignUrl, keysn, authcode, dataFileSinatrue), Base64.DEFAULT);
				byte[] ofdDealSign = SignatureUtil.getInstance().ofdDealSignData(signedData);
				Asn1EncodingFile asn1EncodingFileSign = new Asn1EncodingFile(dataFileSinatrue, ofdDealSign);
				signatrue = asn1EncodingFileSign.getDatFileData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (signMode == SignatureUtil.SignMode.OFDTEE) {
			try {
				// 调用ofdtee接口签名
				ofdCertu = Base64.decode(SignatureUtil.getInstance().getCert(), Base64.DEFAULT);
				Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(fileInput, cipher, ofdCertu, computeInfo, signType);
				dataFileSinatrue = asn1EncodingFile.getToSignData();
				byte[] signedData = Base64.decode(SignatureUtil.getInstance().sign(dataFileSinatrue), Base64.DEFAULT);
				byte[] ofdDealSign = SignatureUtil.getInstance().ofdDealSignData(signedData);
				Asn1EncodingFile asn1EncodingFileSign = new Asn1EncodingFile(dataFileSinatrue, ofdDealSign);
				signatrue = asn1EncodingFileSign.getDatFileData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Null is returned for any mode other than OFDMGSYS or OFDTEE, and also when either branch
		// throws.
		return signatrue;
	}

	/**
	 * This returns the fixed dotted identifier string as bytes.
	 */
	public static byte[] ofdGetSignMethod() {
		System.out.println("====ofd getSignMethod called!");
		String signMethod = "1.2.156.10197.1.501";
		return signMethod.getBytes();
	}

	public void doSaveOFDSeal(byte[] signookPath, int x, int y, int pageIndex) {
		// Only non-PDF documents are signed here. A PDF only shows a toast.
		if (mDocType == SPView.DocType.PDF) {
			ToastUtils.showToast(mContext, "该方法仅支持对ofd文档做电子签章操作。");
		} else {
			ofdDoc.docSign(signookPath, x, y, pageIndex);
		}
	}

	/**
	 * The seal is inserted on a background thread. The listener gets 0 on success or 3001 for a
	 * bad page index.
	 */
	public void doSaveKGSeal(final String certData, final String signData,
	                         String sealDataStr, String imgPath, float width, float height,
	                         float left, float top, int pageIndex, SignatureInfo signatureInfo,
	                         final OnInsertKGSealCompleteListener listener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDlg = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				return doSaveImage(arg0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleSealInsertResult(result);
			}

			private byte[] certu;
			private byte[] ntrl;

			protected Integer doSaveImage(Void... arg0) {
				// A valid index is 0 to count-1. Anything else returns 3001, which the listener
				// receives with isSuccess false.
				if (pageIndex < 0
						|| pageIndex > pdfDoc.getPages().getCount() - 1) {
					return 3001;
				}
				// The cert and signature bytes are set only when both strings are non-empty.
				// Otherwise they stay null and the seal is inserted without them.
				if (certData != null && certData.length() != 0
						&& signData != null && signData.length() != 0) {

					String cert = "-----BEGIN CERTIFICATE-----\n"
							+ certData + "\n-----END CERTIFICATE-----\n";
					try {
						// The certificate is wrapped in PEM armor, then both values are encoded as
						// UTF-16LE before being handed to insertKGSeal.
						certu = cert.getBytes("UTF-16LE");
						ntrl = signData.getBytes("UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// The rect is left, top, left+width, top+height. For example, 10, 20, 100, 50
				// gives {10, 20, 110, 70}.
				float[] rf = new float[4];
				rf[0] = left;
				rf[1] = top;
				rf[2] = rf[0] + width;
				rf[3] = rf[1] + height;
				String imagePath = imgPath;
				File imgFile = new File(imagePath);
				// The seal's unique name is the image's file name, so two seals from the same file
				// share it.
				String annotId = imgFile.getName();
				long start = System.currentTimeMillis();

				// Counted before addAnnotation, so existing seals only. For example, two earlier
				// seals give annotCount 2.
				int annotCount = countSeals(pdfDoc);

				String sealData = buildSealParams(signatureInfo, sealDataStr,
						start, annotCount);

				SPPage curPage = pdfDoc.getPages().getPage(pageIndex);
				// 插入电子签章
				SPAnnotation annot = curPage
						.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				int pageRotation = curPage.getRotation();
				annot.setRotation(pageRotation);
				annot.setRect(rf);
				annot.setUniqueName(annotId);

				// 设置 annot title
				annot.setTitle(mUserName);
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
						SPAnnotation.Image_Type.JPEG, imagePath);

				// 设置签章标志 本部份代码固定不用做修改
				annot.setKGSealTag();

				// 插入电子印章 本部份代码固定不用做修改
				annot.insertKGSeal(sealData, certu, ntrl, "");

				pdfDoc.refreshPage(pageIndex, false);
				return 0;

			}

			// This runs on the UI thread. Only result 0 refreshes the view, and the dialog is
			// dismissed before the listener is told.
			protected void handleSealInsertResult(Integer result) {
				super.onPostExecute(result);
				progressDlg.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					pdfView.refresh(pageIndex);
					isSuccess = true;
				}

				if (listener != null) {
					listener.onResult(isSuccess, result);
				}

			}
		};
		task.execute();
	}

	private int countSeals(SPDocument pdfDoc) {
		int annotCount = 0;
		int pageCount = (int) pdfDoc.getPages().getCount();
		for (int i = 0; i < pageCount; i++) {
			SPPage curPage = pdfDoc.getPages().getPage(i);
			SPAnnotation annot = curPage.loadAnnotation();
			while (annot != null) {
				// Only annotations whose subtype is exactly "GoldGrid:AddSeal" are counted. The
				// walk follows getNext until null on every page, so an empty document gives 0.
				if (annot.getSubtype().equals("GoldGrid:AddSeal"))
					annotCount++;
				annot = annot.getNext();
			}
		}
		return annotCount;
	}

	/**
	 * Like doSaveKGSeal, but the signature data comes from hashListener, which receives the new
	 * and old hashes.
	 */
	private void doUpdateKGSeal(String currentImagePath, float width,
	                            float height, float left, float top, int pageIndex,
	                            SignatureInfo signatureInfo,
	                            final OnInsertKGSealCompleteListener listener,
	                            final OnKGSealGetNewHashListener hashListener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDlg = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				return doSaveVector(arg0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				finishSaveVector(result);
			}

			/**
			 * 插入签名完成
			 *
			 * @param result
			 */
			protected void finishSaveVector(Integer result) {
				super.onPostExecute(result);
				progressDlg.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					pdfView.refresh(pageIndex);
					isSuccess = true;
				}

				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}

			// 通过这一实现完成章与文件的绑定操作，完成此操作需调用印章生成系统的接口，获取再次签名的数据
			/**
			 * 实际项目中完成签名数据
			 *
			 * @param arg0
			 */
			protected Integer doSaveVector(Void... arg0) {
				if (pageIndex < 0
						|| pageIndex > pdfDoc.getPages().getCount() - 1) {
					return 3001;
				}
				byte[] certu = null;
				byte[] ntrl = null;

				// The old hash must be read before the annotation is added, because it is both the
				// seal's base info and the input to getKGNewHash.
				String oldHash = SignatureUtil.getInstance().getKGHash(pdfDoc);
				System.out.println("====oldHash:" + oldHash);
				String newHash = null;

				float[] rf = new float[4];
				rf[0] = left;
				rf[1] = top;
				rf[2] = rf[0] + width;
				rf[3] = rf[1] + height;
				String imagePath = currentImagePath;
				File imgFile = new File(imagePath);
				String annotId = imgFile.getName();
				long start = System.currentTimeMillis();
				// Seals are counted before the new annotation is added, so the count excludes the
				// seal being inserted now.
				int annotCount = countSeals(pdfDoc);

				String baseInfo = buildSealParams(signatureInfo, oldHash, start,
						annotCount);
				SPPage curPage = pdfDoc.getPages().getPage(pageIndex);

				// 插入电子签章
				SPAnnotation annot = curPage
						.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				int pageRotation = curPage.getRotation();
				annot.setRotation(pageRotation);
				annot.setRect(rf);
				annot.setUniqueName(annotId);
				// 设置 annot title
				annot.setTitle(mUserName);
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
						SPAnnotation.Image_Type.JPEG, imagePath);
				// 设置签章标志 本部份代码固定不用做修改
				annot.setKGSealTag();

				String verticesInfo = "";
				int version = 2;
				int sign_type = 1;

				// Without a hash listener, newHash stays null and the seal is inserted with null
				// cert and signature bytes, version 2 and sign type 1.
				if (hashListener != null) {
					System.out.println("====doSaveKGSeal baseInfo:" + baseInfo);

					// The new hash is computed only after the seal annotation has been added, so
					// it covers the annotation and the baseInfo bytes, while oldHash was taken
					// before anything changed. Moving this call before addAnnotation would hash a
					// different document state.
					newHash = SignatureUtil.getInstance().getKGNewHash(oldHash,
							pdfDoc, annot, baseInfo.getBytes());

					System.out.println("====doSaveKGSeal newHash:" + newHash);

					String kgSignData = hashListener.onGetNewHash(
							newHash, oldHash);

					if (kgSignData != null) {
						try {
							JSONObject jsonObject = new JSONObject(kgSignData);
							// optString returns "" for a missing key, so the length check below
							// treats a missing certData or signData as empty. In that case certu
							// and ntrl stay null and the seal is inserted without signature data.
							String certData = jsonObject.optString("certData");
							String signData = jsonObject.optString("signData");
							// optInt returns 0 when "subVersion" is missing, so a reply without it
							// replaces the default version 2 with 0. If the JSON fails to parse,
							// the default 2 stays.
							version = jsonObject.optInt("subVersion");

							// 证书或签名数据为空时不带签名数据插入
							if (certData.length() != 0
									&& signData.length() != 0) {
								String cert = "-----BEGIN CERTIFICATE-----\n"
										+ certData + "\n-----END CERTIFICATE-----\n";
								try {
									certu = cert.getBytes("UTF-16LE");
									ntrl = signData.getBytes("UTF-16LE");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// 插入电子印章 本部份代码固定不用做修改
				annot.insertNewKGSeal(baseInfo, certu, ntrl, verticesInfo,
						newHash, version, sign_type);

				pdfDoc.refreshPage(pageIndex, false);
				return 0;
			}

		};
		task.execute();
	}

}
