/*
 * Displays a document whose path comes from the launching intent's file URI. The nested fragment's
 * onCreateView calls drawView, which opens the file in an IAppPDFView, registers listeners for
 * gestures, handwriting, signatures and saving, and lays a row of action buttons over it.
 * Pen-layout handwriting saves are started by mSingleViewSaveListener and ended by the
 * handwriting-saved callback, and the two share the mCanSave and mSaveInProgress flags. A
 * key-signing chain runs enumDevices, connectDevice, selectApplication, showPinDialog,
 * showContainerDialog and signWithContainer; its blocking TFUtil calls run on worker threads and
 * report back through mHandler on the main thread. Annotations can be exported to and imported
 * from a JSON file in external storage with binary parts hex-encoded, and password-protected files
 * loop between handlePassword and showOpenDocumentFailed until they open or the user cancels.
 */
package com.almetix.iapppdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnovex.eink.api.PennableLayout;
import com.elnovex.penpanel.PenPanel;
import com.elnovex.util.PenUtils;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.listener.OnDeleteSignatureListener;
import com.almetix.iapppdf.listener.OnFieldTouchListener;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.listener.OnVerifySignatureCompleteListener;
import com.almetix.iapppdf.listener.OnViewGestureListener;
import com.almetix.iapppdf.listener.OnViewTouchAddAnnotListener;
import com.almetix.iapppdf.listener.OnViewTouchShowAnnotListener;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.signature.TFUtil;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.rnfs.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check on fragment classes. The activity keeps all screen state itself and
 * reaches the viewer through mPdfView, which exists only between drawView and an onPause that
 * finishes the activity.
 */
@SuppressLint("ValidFragment")
public class SPReaderViewActivity extends FragmentActivity {
	
	private SPView mSpView;
	private SPViewerPreferences mPrefs;
	/**
	 * One password field is reused by every handlePassword prompt, so text typed in a failed
	 * attempt is still there on the retry.
	 */
	private EditText mPasswordInput;
	/**
	 * Built once in onCreate; handlePassword re-titles it and replaces its two buttons on each
	 * call.
	 */
	private AlertDialog mPasswordDialog;
	private AlertDialog.Builder mPasswordDialogBuilder;
	private SPReaderViews mReaderViews;
	/**
	 * Created in drawView and set to null by onPause when the activity is finishing. onBackPressed
	 * checks it for null, while most other callers use it directly.
	 */
	private IAppPDFView mPdfView;
	/**
	 * The document handed to handlePassword, kept so that showOpenDocumentFailed can retry the
	 * prompt or close it.
	 */
	private SPDocument mDocument;
	private static final String TAG="SPReaderViewActivity";
	/**
	 * Static, so it outlives this instance. It is set only when the intent URI has the file
	 * scheme; otherwise it keeps whatever path an earlier instance stored. drawView and the
	 * password retry both open the file from here.
	 */
	private  static String sFilePath=null;

	/**
	 * Progress dialogs owned by the key-signing chain: connectDevice and showPinDialog create
	 * them, and mHandler dismisses and nulls them when the worker thread reports back.
	 */
	private ProgressDialog mConnectDialog;
	private ProgressDialog mLoginDialog;
	/**
	 * Obtained in enumDevices. connect, enumApplication, login and enumContainer all go through
	 * this instance, so enumDevices has to run before the rest of the chain.
	 */
	private TFUtil mTfUtil;
	/**
	 * Application name chosen in selectApplication. It is later used for login, for container
	 * enumeration and as the key name in signWithContainer.
	 */
	private String mAppName;
	/**
	 * Pen layout returned by openEBHandwriteView after each handwriting save. The pen receiver
	 * restyles it, and mSingleViewSaveListener reads the length of its data.
	 */
	private PennableLayout mPenLayout;
	private SPAnnotation mSelectedAnnotation;
	private int mPageIndex;
	private List<RectF> mRectList;
	private View mOverlayView;
	private View mHandwriteContainer;
	private PDFHandWriteView mHandwriteView;
	/**
	 * canSave latches this to true. Together with mSaveInProgress it is cleared only in the
	 * handwriting-saved callback, which ends one save cycle.
	 */
	private boolean mCanSave = false;
	private boolean mSaveInProgress = false;
	private Context mContext;

	public Button btnClose;
	public Button btnSave;
	public Button btnUndo;
	public Button btnClear;
	public Button btnRedo;
	public Button btnErase;
	public Button btnPen;

	/**
	 * Rows for the container picker, each map keyed by container_name, container_type, is_sign,
	 * sign_length, is_exch and exch_length. loadContainers replaces the list on the main thread
	 * and fills it on a worker thread before posting mMsgContainersReady.
	 */
	public List<Map<String, String>> container_list;

	Annotation mAnnotation;

	/**
	 * Message codes for mHandler, which only need to be distinct. mMsgLoginStart is posted by the
	 * login thread but has no case, so the switch ignores it.
	 */
	final int mMsgSetMessage = 212;
	final int mMsgConnectFailed = 204;
	final int mMsgConnected = 205;
	final int mMsgLoginStart = 206;
	final int mMsgLoginFailed = 207;
	final int mMsgLoginSuccess = 208;
	final int mMsgContainersReady = 209;
	final int mMsgMessage = 210;
	final int mMsgContainerInfo = 211;

	/**
	 * When the pen panel broadcasts that a pen switch has finished, the current width and colour
	 * stored for this package are copied onto mPenLayout. Before the first handwriting save
	 * mPenLayout is null, and the broadcast changes nothing.
	 */
	BroadcastReceiver mPenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("", "action = " + action);
			if (action.equals("com.elnovex.SWITCHPENFINISH")) {
				Log.v("", "pen type = " + PenUtils.getCurrentPenIndex(getPackageName())
						+ " pen color = " + PenUtils.getCurrentPenColor(getPackageName())
						+ " pen width = " + PenUtils.getCurrentPenWidth(getPackageName()));
				int pentype = PenUtils.getCurrentPenIndex(getPackageName());
				float penwidth = PenUtils.getCurrentPenWidth(getPackageName());
				int pencolor = PenUtils.getCurrentPenColor(getPackageName());
				if (mPenLayout != null) {
					mPenLayout.setStrokeWidth(penwidth);
					mPenLayout.setStrokeColor(pencolor);
				}
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(SPResource.getIdByName(getApplicationContext(), "layout", "sp_reader_activity"));
		
		// Only a file URI sets sFilePath; drawView later opens whatever sFilePath holds.
		Uri uri = getIntent().getData();
		System.out.println("====uri:"+uri);
		Log.d(TAG , "onCreate(): called");
		if (uri.getScheme().equals("file")) {
            sFilePath = uri.getPath();
            System.out.println("====file Name :"+sFilePath);
        }
		
	       // Registered here and unregistered in onDestroy, so the two calls stay paired over the
	       // activity's lifetime.
	       IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.elnovex.SWITCHPENFINISH");
	        registerReceiver(mPenReceiver, intentFilter);

		// Preferences used by drawView to record the opened URI in the recent list.
		mPrefs = new SPViewerPreferences(this);
		
		mContext = this;
		// On a fresh start the fragment is added to the container. After re-creation the fragment
		// manager restores its own copy, whose onCreateView calls drawView again, so the PDF view
		// is built once for each fragment view.
		PlaceholderFragment fragment = new PlaceholderFragment();

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(SPResource.getIdByName(getApplicationContext(), "id", "container"),fragment).commit();
		}
		
		// The password dialog is prepared here so that handlePassword can show it at any point
		// after onCreate.
		mPasswordInput = new EditText(this);
		// The password input variation together with the transformation method masks the typed
		// characters.
		mPasswordInput.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordDialogBuilder = new AlertDialog.Builder(this);
		mPasswordDialogBuilder.setTitle(getString(SPResource.getIdByName(this, "string", "enter_cert_pwd")));
		mPasswordDialogBuilder.setView(mPasswordInput);
		mPasswordDialogBuilder.setNegativeButton(SPResource.getIdByName(this, "string", "cancel"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mPasswordDialog = mPasswordDialogBuilder.create();
	}
	
/**
 * Runs instead of re-creation only for configuration changes the manifest declares as handled.
 * mPdfView must already exist here, and its synchronous handwriting save is requested with false.
 */
@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "====onConfigChange");
		mPdfView.doSaveEBHandwriteSync(false);
	}



	/**
	 * Balances the registerReceiver call in onCreate; unregistering a receiver that is not
	 * registered throws, so the two calls must stay paired.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG , "onDestroy(): called");
		unregisterReceiver(mPenReceiver);
		super.onDestroy();
	}
	

	/**
	 * The document is closed only when the activity is finishing, not on every pause, so returning
	 * from another app keeps it open. Nulling the field lets onBackPressed see that the view is
	 * gone.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			if (mPdfView != null) {
				mPdfView.closeDocument();
				mPdfView = null;
			}
		}
	}
	
	/**
	 * When there are unsaved changes, a dialog asks whether to save. The positive button saves and
	 * then finishes, and the negative button finishes without saving, so both end the activity.
	 * With no changes or no view, normal back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (mPdfView != null && mPdfView.isDocumentModified()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						mPdfView.saveDocument();
					}
					finish();
				}
			};
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("iStylePDF");
			alertDialog.setMessage(getString(SPResource.getIdByName(this, "string", "save_file")));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(SPResource.getIdByName(getApplicationContext(), "string", "ok")), listener);
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(SPResource.getIdByName(getApplicationContext(), "string", "cancel")), listener);
			alertDialog.show();
		} else {
			super.onBackPressed();
		}
	}
	
	// A fragment class must be public and static for the fragment manager to take it: the screen's
	// members below belong to the activity, the fragment only draws the view on it.
	public static class PlaceholderFragment extends Fragment {
	
		/**
		 * Casts the host to this activity, so the fragment works only inside it. The returned gray
		 * view fills the container, while drawView, as a side effect, adds the PDF view and the
		 * button row to the activity's content on top of it.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			SPReaderViewActivity activity=(SPReaderViewActivity) getActivity();
			View view=new View(activity);
			view.setBackgroundColor(Color.GRAY);
			activity.drawView();
			return view;
		}
	}

		private void configureHandwriteView(PDFHandWriteView v) {
			v.setCopyRight(null, getCopyRight());
			v.setPenColor(Color.BLACK);
			v.setPenSize(4f);
			v.setPenType(0);
			v.setSupportEbenT7Mode(false);
		}

		/**
		 * Builds the whole reading screen: it opens sFilePath, chooses options by document type,
		 * registers every listener and adds the button row. It runs from the fragment's
		 * onCreateView, after onCreate and the field initialisers, so mContext, mPrefs and the
		 * listener fields are already set.
		 */
		public void drawView(){
			
			ViewGroup.LayoutParams reflp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPdfView=new IAppPDFView(mContext);
			mPdfView.setHighlightField(true);
			mPdfView.setCopyRight(getCopyRight());

			mPdfView.setHighlightField(true);
			mPdfView.setUserName("Demo User");
			mPdfView.setReadMode(0);
			int result = mPdfView.openDocument(sFilePath);
			int doctype=mPdfView.getDocType();
			System.out.println("====doctype: "+doctype);
			// Document type 0 turns on the view's T7 mode and vector signing; every other type
			// turns both off.
			if(doctype==0){
				mPdfView.setSupportEbenT7Mode(true);
	        	mPdfView.setVectorSign(true);
			}else{
				mPdfView.setSupportEbenT7Mode(false);
	        	mPdfView.setVectorSign(false);
			}
			mPdfView.setMaxPageZoom(3.0f);
			System.out.println("====open result:"+result);
	        mPdfView.setOnViewGestureListener(new OnViewGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e, int displayPage, Annotation annot) {
					
					return false;
				}
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY, int displayPage) {
					return false;
				}
			});
	        
	        mPdfView.setOnViewMovedListener(new OnViewMovedListener() {
				
				@Override
				public void onViewMoved(int newCenterX, int newCenterY) {
				}

				// Toasts the previous scale near the top-left corner, 150 pixels down. For
				// example, a zoom from 1.5 to 2.0 shows "1.5X".
				@Override
				public void onViewZoomChanged(float oldScale, float newScale) {
					ToastUtils.showToastByGravity(mContext, oldScale+"X", Gravity.LEFT | Gravity.TOP, 0, 150);
				}
			});
	        
	        // Ends a pen-layout save cycle. It reopens the handwriting layer, stores the new
	        // layout for the receiver and the save listener, and then clears both flags so
	        // onSingleViewSave can start another save.
	        mPdfView.setOnHandwritingSavedListener(new OnHandwritingSavedListener() {
				
				@Override
				public void onHandwritingSaved(JSONArray data) {
					Log.i(TAG, "====onHandwritingSaved");
					mPenLayout=mPdfView.openEBHandwriteView();
					mSaveInProgress=false;
					mCanSave=false;
				}
			});
	        
	        mPdfView.setOnFieldTouchListener(new OnFieldTouchListener() {
				
				@Override
				public void onFieldTouch(Field field, PointF tapPointInScreen) {
					ToastUtils.showToast(mContext, "field onClicked!");					
				}
			});
	        
	        mPdfView.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageChange(String lastTopPage) {
				}
			});
	        
	        // Each time page loading finishes, the current local time is passed to setTimeLine,
	        // formatted as year-month-day and hours:minutes:seconds on a 24-hour clock.
	        mPdfView.setOnPageLoadFinishListener(new OnPageLoadFinishListener() {
				@Override
				public void onPageLoadFinish() {
					SimpleDateFormat sf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTimeStamp = sf.format(new Date());

					mPdfView.setTimeLine(currentTimeStamp);
				}
			});
	        
	        
	        mPdfView.setOnViewTouchAddAnnotListener(new OnViewTouchAddAnnotListener() {
				
				@Override
				public void onTouch(float x, float y) {
					// Only logs the page index under the touch point.
					Log.i(TAG, "====touch pageIndex: "+mPdfView.pageIndexFromPoint(x, y));
					boolean iscanRecord=mPdfView.isSound;
					
				}
			});
	        
	        
	        mPdfView.setOnViewTouchShowAnnotListener(new OnViewTouchShowAnnotListener() {
				
				@Override
				public void onTouchFreeTextAnnot(Annotation annot) {
					
				}

				@Override
				public void onTouchTextAnnot(Annotation annot) {
					
				}

				@Override
				public void onTouchSoundAnnot(Annotation annot) {
				}
			});
	        
	        // These listener fields are initialised when the activity is constructed, before
	        // onCreate, so they are non-null by the time drawView registers them.
	        mPdfView.setOnClickSignatureListener(mSignatureListener);
	        
	        mPdfView.setOnVerifySignatureCompleteListener(mVerifyListener);
	        mPdfView.setOnDeleteSignatureCompleteListener(mDeleteListener);
	        
	        
	        
	        // When the locate view's OK button is pressed, a handwriting annotation is inserted
	        // into the chosen rectangle from a fixed image path, with fixed author and time
	        // strings, and that page is redrawn. Cancel only logs the rectangle.
	        mPdfView.setOnClickLocateViewOkBtnListener(new OnClickLocateViewOkBtnListener() {
				
				@Override
				public void clickOkBtn(int pageIndex, float x, float y, float width, float height) {
					mPdfView.insertHandWriteAnnotation(pageIndex, x, y, width, height, "/sdcard/collectFinger.png", "Demo User","2019-12-25 15:26:52", 1 , null, null, null);
					mPdfView.refreshPage(pageIndex);
				}

				@Override
				public void clickCancelBtn(int pageIndex, float x, float y, float width, float height) {
					Log.i(TAG,"====click cancel btn pageIndex:"+pageIndex+" x :"+x+" y :"+y+" w :"+width+" h: "+height);
					
				}
	        });
	        
	        mPdfView.setOnSingleViewSaveListener(mSingleViewSaveListener);
	        
			// Records the intent URI in the recent list each time drawView runs.
			mPrefs.addRecent(getIntent().getData() );
			
			LinearLayout buttonRow=new LinearLayout(mContext);
			ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonRow.setLayoutParams(lp);
			// A top padding of 92 pixels pushes the row down; the row's width and height wrap
			// their content.
			buttonRow.setPadding(0, 92, 0, 0);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			Button handwriteBtn=new Button(mContext);
			handwriteBtn.setText("手写");
			// Opens a freehand annotation panel. The container is inflated, its PDFHandWriteView
			// gets a black pen of width 4.0 and type 0, and the panel's buttons are bound. Only
			// then is the panel handed to mPdfView, so the public button fields already refer to
			// this panel when it appears. The same view is also set as the eraser target.
			handwriteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SimpleDateFormat sf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTimeStamp = sf.format(new Date());
					mHandwriteContainer = View.inflate(mContext, 2130903056, null);
					mHandwriteView = (PDFHandWriteView) mHandwriteContainer.findViewById(R.id.custom);
					mHandwriteView.setPenInfo(4.0f, Color.BLACK, 0);
					initHandwriteButtons(mHandwriteContainer);
					mPdfView.openHandWriteAnnotation(mHandwriteContainer, mHandwriteView);
					mPdfView.setKgHandwriteViewEraserAnnot(mHandwriteView);
				}
			});
			Button deleteAnnotsBtn=new Button(mContext);
			deleteAnnotsBtn.setText("保存");
			deleteAnnotsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// Passes 1 to deleteAllAnnotations and then redraws the whole document rather
					// than a single page.
					mPdfView.deleteAllAnnotations(1);
			          mPdfView.refreshDocument();

				}
			});
			
			Button exportAnnotsBtn=new Button(mContext);
			exportAnnotsBtn.setText("清空");
			exportAnnotsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Exports annotations on a background thread behind a progress dialog.
					// onPreExecute and onPostExecute run on the main thread, so the dialog is
					// shown before exportAnnotations starts and is dismissed after it returns.
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog progress;

						@Override
						protected void onPreExecute() {
							progress = ProgressDialog.show(mContext, "", "导出批注...");
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							exportAnnotations(2);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							progress.dismiss();
						}
					}.execute();
					
				}
			});
			Button zoomBtn=new Button(mContext);
			zoomBtn.setText("test4");
			zoomBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sets the page zoom to 1.06.
					mPdfView.setPageZoom(1.06f);
				}
			});
			handwriteBtn.setLayoutParams(lp);
			buttonRow.addView(handwriteBtn);
			deleteAnnotsBtn.setLayoutParams(lp);
			buttonRow.addView(deleteAnnotsBtn);
			exportAnnotsBtn.setLayoutParams(lp);
			buttonRow.addView(exportAnnotsBtn);
			zoomBtn.setLayoutParams(lp);
			buttonRow.addView(zoomBtn);
			// The PDF view is added first at full size and the button row second, so the row is
			// drawn over the page.
			addContentView(mPdfView, reflp);
			addContentView(buttonRow,lp);
		}
		/**
		 * Places a seal fetched from a signature server. On a worker thread it checks
		 * connectivity, verifies the configured account, and loads the account's stamps with
		 * argument 1. If any stamps come back, it configures the shared OfdServerSignInfo and
		 * saves the first stamp's seal data at (400, 400) on page 0. A failed step skips the rest
		 * without a message, but onPostExecute still refreshes page 0 and saves the document.
		 */
		private void verifyOfdSealOnline() {
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog progress;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progress = ProgressDialog.show(mContext, "", "请求服务器...");
				}

				@Override
				protected Void doInBackground(Void... params) {
					
					boolean isNetConn=SignatureServer.checkNetConnected(mContext);
					if (isNetConn) {
						String userid = "YOUR_USER_ID";
						String password = "YOUR_PASSWORD";
						String serverURL = "http://203.0.113.9:8080/iSignatureServer/OfficeServer.jsp";
						boolean success=SignatureServer.verifyPassword(userid, password, serverURL);
						if (success) {
							List<SignatureInfo> list= SignatureServer.loadOFDStamp(userid, serverURL, 1);
							if (list != null && !list.isEmpty()) {
								byte[] ofdSealData=list.get(0).getOFDSealData();
								OfdServerSignInfo.getInstance().setAuthcode("YOUR_AUTH_CODE");
				                OfdServerSignInfo.getInstance().setKeysn("YOUR_KEY_SN");
				                OfdServerSignInfo.getInstance().setCerUrlPath("http://203.0.113.9:8080/CertMngSystem/json/SignandVerify/getCertByKeySN");
				                OfdServerSignInfo.getInstance().setSignUrlPath("http://203.0.113.9:8080/CertMngSystem/json/SignandVerify/sign");
								mPdfView.doSaveOFDSeal(ofdSealData, 400, 400, 0);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progress.dismiss();
					mPdfView.refreshPage(0);
					mPdfView.saveDocument();
				}
			}.execute();
		}
		
		/**
		 * Tapping a signature annotation maps its rectangle to screen coordinates and shows verify
		 * and delete buttons beside it. Tapping an OFD signature instead verifies it against the
		 * open OFD document's handle with flag 0 and only prints the result.
		 */
		private OnClickSignatureListener mSignatureListener=new OnClickSignatureListener(){

			@Override
			public void onClickSignature(SPAnnotation annotation) {
				System.out.println("====annot type:"+annotation.getType());
				RectF rectInScreen=mPdfView.getAnnotRectInScreen(annotation.getRect(),annotation.getPageIndex());
				showSignatureButtons(rectInScreen,annotation);
			}

			@Override
			public void onClickOFDSignature(KgOfdSignature ofdsig) {
				long result=ofdsig.sigVerify(mPdfView.getOfdDocument().getDocumentHandle(), 0);
				System.out.println("====sig result: "+result);
			}

			
		};
		
		private OnInsertKGSealCompleteListener mInsertSealListener=new OnInsertKGSealCompleteListener(){

			@Override
			public void onResult(boolean result, int  flag) {
				// Reports the outcome and result code of an inserted seal in a toast.
				ToastUtils.showToast(mContext, "insert listener success :"+result+" resultCode:"+flag);
			}
			
		};
		
		/**
		 * Signs the new hash and returns the result as JSON. In SOF mode a PFX file is loaded, and
		 * when that returns 0 the certificate and the signature over the hash's GBK bytes are
		 * Base64-encoded. If loading fails both strings stay null, and JSONObject.put removes a
		 * key given a null value, so the returned text is just {"subVersion":2}.
		 */
		private OnKGSealGetNewHashListener mNewHashListener=new OnKGSealGetNewHashListener(){

			@Override
			public String onGetNewHash(String newHash, String oldHash) {
				System.out.println("====oldhash:"+oldHash);
				System.out.println("====newhash:"+newHash);
				byte[] pfxcertData = null;
				byte[] resultData = null;
				String base64Cert = null;
				String base64Signer = null;
				SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.SOF);
				int result = SignatureUtil.getInstance().setPFXInfo("/sdcard/sign.pfx", "YOUR_PFX_PASSWORD");
				if (result == 0) {
					pfxcertData = SignatureUtil.getInstance().getCert();
					try {
						resultData = SignatureUtil.getInstance().sign(newHash.getBytes("GBK"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					KGBase64 b64 = new KGBase64();
					base64Cert = b64.encode(pfxcertData);
					base64Signer = b64.encode(resultData);
					System.out.println("====certBase64: "+base64Cert);
				}
				JSONObject json = new JSONObject();
				try {
					json.put("certData", base64Cert);
					json.put("signData", base64Signer);
					json.put("subVersion", 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return json.toString();
			}
			
		};
		
		private OnVerifySignatureCompleteListener mVerifyListener=new OnVerifySignatureCompleteListener(){

			@Override
			public void onVerifySignature(boolean isVerifySuccess,String infos, int errorCode) {
				// Prints and toasts the verification outcome together with its error code.
				System.out.println("====verify result: "+isVerifySuccess);
				System.out.println("====verify infos: "+infos);
				System.out.println("====verify errorCode: "+errorCode);
				ToastUtils.showToast(mContext, "verify signature :"+isVerifySuccess+" resultCode:"+errorCode);
			}
			
		};
		
		private OnDeleteSignatureListener mDeleteListener=new OnDeleteSignatureListener(){

			@Override
			public void onDeleteSignature(int errorCode) {
				System.out.println("====delete error: "+errorCode);
			}
			
		};
		
		/**
		 * Adds a vertical verify/delete column as a new content view, positioned by its left
		 * padding. If the signature's right edge reaches the view width, the column starts at the
		 * rectangle's left edge; otherwise it starts at its right edge. In a view 1080 wide, a
		 * rectangle spanning 900 to 1100 gives padding 900, and one spanning 100 to 300 gives 300.
		 * Each call adds a fresh column, and either button only hides it with GONE.
		 */
		private void showSignatureButtons(RectF rect,final SPAnnotation annotation){
			
			final LinearLayout container=new LinearLayout(mContext);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.setPadding((int)rect.right>=mPdfView.getWidth()?(int)rect.left:(int)rect.left<=0?(int)rect.right:(int)rect.right, (int)rect.top, 0, 0);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(lp);
			final Button verifyBtn=new Button(mContext);
			verifyBtn.setTag(1);
			verifyBtn.setText("验证");
			verifyBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Button deleteBtn=new Button(mContext);
			deleteBtn.setText("删除");
			deleteBtn.setTag(2);
			deleteBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(verifyBtn);
			container.addView(deleteBtn);
			addContentView(container,lp);
			
			verifyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPdfView.doVerifySignature(annotation);
					container.setVisibility(View.GONE);
				}

			});
			
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPdfView.doDeleteSignature(annotation);
					container.setVisibility(View.GONE);
				}
			});
		}
		
		/**
		 * Drives pen-layout saving, with mSaveInProgress allowing one save at a time.
		 * onSingleViewSave starts doSaveEBHandwriteInfo only when the layout has data and no save
		 * is running. The flag then stays true until the handwriting-saved callback clears it.
		 */
		private OnSingleViewSaveListener mSingleViewSaveListener=new OnSingleViewSaveListener() {
			
			@Override
			public boolean onSingleViewSave() {
				Log.i(TAG, "=====onSingleViewSave called");
				if((mPenLayout!=null && mPenLayout.getData().length>0) && !mSaveInProgress){
					mSaveInProgress=true;
					Log.i(TAG, "=====onSingleViewSave doSaveEBHandwriteInfo");
					mPdfView.doSaveEBHandwriteInfo(true);
					return true;
				}else{
					return false;
				}
			}

			// Once canSave has answered true, mCanSave keeps the answer true even if the layout
			// later reports no data, until the handwriting-saved callback resets it. For example,
			// a data length of 5 and then 0 gives true both times.
			@Override
			public boolean canSave() {
				if((mPenLayout!=null && mPenLayout.getData().length>0) || mCanSave){
					Log.i(TAG, "=====onSingleViewSave canSave true");
					mCanSave=true;
					return true;
				}else{
					Log.i(TAG, "=====onSingleViewSave canSave false");
					return false;
				}
			}
		};
 
	    /**
	     * Created while the activity is constructed on the main thread, so the no-argument Handler
	     * binds to the main looper and every case below runs there. The worker threads of
	     * connectDevice, loadContainers and showPinDialog only post messages to it.
	     */
	    Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	                case mMsgSetMessage:
	                    mConnectDialog.setMessage((String) msg.obj);
	                    break;
	                case mMsgConnectFailed:
	                    if (mConnectDialog != null) {
	                        mConnectDialog.dismiss();
	                        mConnectDialog = null;
	                    }
	                    ToastUtils.showToast(mContext,(String) msg.obj);
	                    break;
	                // After a connection, lists the device's applications. A single application is
	                // selected at once, several open a chooser whose dismissal selects
	                // mSelectedDevice, and none ends the chain here.
	                case mMsgConnected:
	                    if (mConnectDialog != null) {
	                        mConnectDialog.dismiss();
	                        mConnectDialog = null;
	                    }
	                    List<String> apps = new ArrayList<String>();
	                    int result = mTfUtil.enumApplication(apps);
	                    if (result != 0) {
	                        ToastUtils.showToast(mContext,"枚举应用失败，" + mTfUtil.getMessageByCode(result));
	                        break;
	                    }
	                    if (apps.size() > 0) {
	                        if (apps.size() > 1) {
	                            String[] items = new String[apps.size()];
	                            apps.toArray(items);

	                            // mSelectedDevice is shared by the device and application choosers
	                            // and changes only when a list item is clicked. Cancelling also
	                            // dismisses the chooser, so onDismiss runs with the field's
	                            // previous value, and a null value ends in selectApplication's
	                            // empty-name toast.
	                            showDeviceChoice("选择应用", items).setOnDismissListener(new DialogInterface.OnDismissListener() {
	                                @Override
	                                public void onDismiss(DialogInterface dialog) {
	                                    selectApplication(mSelectedDevice);
	                                }
	                            });
	                        } else {
	                            selectApplication(apps.get(0));
	                        }
	                    }
	                    break;
	                case mMsgLoginFailed:
	                    if (mLoginDialog != null) {
	                        mLoginDialog.dismiss();
	                        mLoginDialog = null;
	                    }
	                    ToastUtils.showToast(mContext,(String) msg.obj);
	                    break;
	                case mMsgLoginSuccess:
	                    if (mLoginDialog != null) {
	                        mLoginDialog.dismiss();
	                        mLoginDialog = null;
	                    }
	                    // Login succeeded, so the container dialog opens and starts loading
	                    // containers.
	                    showContainerDialog();
	                    break;
	                // With several containers, a list dialog binds the six map keys to six row
	                // views. With exactly one container, signing starts at once without checking
	                // its is_sign entry.
	                case mMsgContainersReady:
	                    if(container_list != null && container_list.size() > 0) {
	                        Log.d("ReaderDebug", "HANDLE_TF_GETCERT_SUCCESS include");
	                        if(mContainerDialog != null){
	                            mContainerDialog.dismiss();
	                        }
	                        if(container_list.size() > 1) {
	                            View custom = LayoutInflater.from(mContext).inflate(2130903043, null);
	                            ListView listview = (ListView) custom.findViewById(R.id.action_container);
	                            String[] from = {"container_name", "container_type", "is_sign", "sign_length", "is_exch", "exch_length"};
	                            int[] to = {R.id.action_context_bar, R.id.action_divider, R.id.action_image, R.id.action_menu_divider, R.id.action_menu_presenter, R.id.action_mode_bar};
	                            SimpleAdapter adapter = new SimpleAdapter(mContext, container_list, 2130903044,
	                                    from, to);
	                            listview.setAdapter(adapter);

	                            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	                                    // Refuses containers whose is_sign text carries the marker
	                                    // that loadContainers writes when the key reports no
	                                    // signing certificate.
	                                    if (container_list.get(position).get("is_sign").contains("无")) {
	                                        ToastUtils.showToast(mContext,"没有签名证书，无法进行签名操作");
	                                        return;
	                                    }
	                                    String containerName = container_list.get(position).get("container_name");
	                                    signWithContainer(containerName);

	                                }
	                            });

	                            // Any earlier picker is dismissed first so that only one list
	                            // dialog exists.
	                            if (mContainerListDialog != null) {
	                                mContainerListDialog.dismiss();
	                                mContainerListDialog = null;
	                            }
	                            mContainerListDialog = new AlertDialog.Builder(mContext).create();
	                            mContainerListDialog.setView(custom);
	                            mContainerListDialog.show();
	                            mContainerListDialog.setCancelable(true);
	                        } else if (container_list.size() == 1) {
	                            Log.d("ReaderDebug", "doTFKeySign start");
	                            signWithContainer(container_list.get(0).get("container_name"));
	                        }
	                    }else{
	                        // No rows at all, for example when every getContainerInfo call failed,
	                        // leaves only a message in the container dialog.
	                        mMetaText.setText("应用内无可用容器");
	                    }
	                    break;
	                case mMsgMessage:
	                    mMetaText.setText((String)msg.obj);
	                    break;
	                case mMsgContainerInfo:
	                    mMetaText.setText((String) msg.obj);
	                    break;
	                default:
	                    break;
	            }
	        }
	    };
	    
	    private AlertDialog mPinDialog;
	    private AlertDialog mDeviceDialog;
	    private String mSelectedDevice;
	    private AlertDialog mContainerListDialog;
	    private AlertDialog mContainerDialog;
	    private TextView mFunctionText;
	    private TextView mMetaText;
	    private String mPassword;
	    private TextView mErrorView;


	    /**
	     * A non-empty name becomes mAppName and opens the PIN prompt; a null or empty name shows a
	     * toast and stops the chain.
	     */
	    private void selectApplication(String name) {
	        if (!TextUtils.isEmpty(name)) {
	            mAppName = name;
	            showPinDialog();
	        } else {
	        	 ToastUtils.showToast(mContext,"应用名称为空");
	        }
	    }
	    /**
	     * Replaces container_list on the calling main thread. A worker thread then enumerates
	     * containers for mAppName and reads each one's info. A container whose info call fails is
	     * logged and skipped while the rest continue, so three containers with the second failing
	     * yield two rows and still post mMsgContainersReady. No containers, or a failed
	     * enumeration, posts an mMsgMessage text instead.
	     */
	    private void loadContainers() {
	        Log.d("ReaderDebug" , "getContainer");
	        container_list = new ArrayList<>();

	        new Thread() {
	            @Override
	            public void run() {
	                List<String> containers = new ArrayList<>();
	                int result = mTfUtil.enumContainer(containers, mAppName);
	                if (result == 0) {
	                    mHandler.obtainMessage(mMsgContainerInfo, "获取容器信息中...").sendToTarget();
	                    Log.d("ReaderDebug", "containers size = " + containers.size());
	                    if (containers.size() > 0) {
	                        for (int i = 0; i < containers.size(); i++) {
	                            // Each single-element array is an out-parameter that
	                            // getContainerInfo fills in.
	                            int[] container_type = new int[1];
	                            int[] sign_len = new int[1];
	                            int[] exch_len = new int[1];
	                            int[] is_sign = new int[1];
	                            int[] is_exch = new int[1];
	                            int getinfo_rtn = mTfUtil.getContainerInfo(mAppName, containers.get(i), container_type,
	                                    sign_len, exch_len, is_sign, is_exch);
	                            Log.d("ReaderDebug", "getinfo_rtn  = " + getinfo_rtn);
	                            if (getinfo_rtn == 0) {
	                                Map<String, String> map = new HashMap<String, String>();
	                                map.put("container_name", containers.get(i));
	                                // Type codes 0, 1 and 2 map to the NULL, RSA and ECC labels;
	                                // any other code leaves container_type out of the map.
	                                if (container_type[0] == 0) {
	                                    map.put("container_type", "容器类型: NULL");
	                                } else if (container_type[0] == 1) {
	                                    map.put("container_type", "容器类型: RSA");
	                                } else if (container_type[0] == 2) {
	                                    map.put("container_type", "容器类型: ECC");
	                                }

	                                // A zero flag writes the no-certificate marker that the picker
	                                // checks before signing.
	                                if (is_sign[0] == 0) {
	                                    map.put("is_sign", "签名证书: 无");
	                                } else {
	                                    map.put("is_sign", "签名证书: 有");
	                                }
	                                map.put("sign_length", "密钥长度: " + sign_len[0]);

	                                if (is_exch[0] == 0) {
	                                    map.put("is_exch", "交换证书:无 ");
	                                } else {
	                                    map.put("is_exch", "交换证书:有 ");
	                                }
	                                map.put("exch_length", "密钥长度: " + exch_len[0]);
	                                Log.d("ReaderDebug", "container_list insert a item");
	                                container_list.add(map);
	                            } else {
	                                Log.e("DocumentActivity", "获取容器" + i + "信息失败");
	                            }
	                        }
	                        mHandler.obtainMessage(mMsgContainersReady, "").sendToTarget();
	                    } else {
	                        mHandler.obtainMessage(mMsgMessage, "应用内没有容器").sendToTarget();
	                        return;
	                    }
	                } else {
	                    mHandler.obtainMessage(mMsgMessage, "获取容器名失败:" + mTfUtil.getMessageByCode(result)).sendToTarget();
	                    return;
	                }

	            }
	        }.start();

	    }
	    /**
	     * Starts loadContainers before the dialog is built. The worker's results arrive as
	     * main-thread messages, which can run only after this method returns, so by then mMetaText
	     * already points at this dialog's text view.
	     */
	    private void showContainerDialog(){
	        Log.d("ReaderDebug", "showContainerDialog");
	        View custom = LayoutInflater.from(mContext).inflate(R.layout.sp_container_dialog, null);
	        mFunctionText = (TextView) custom.findViewById(com.asean.wanban.oa.project.R.id.FUNCTION);
	        mFunctionText.setText("选择容器");
	        mMetaText = (TextView) custom.findViewById(com.asean.wanban.oa.project.R.id.META);
	        mMetaText.setText("获取容器列表中...");
	        if (mContainerDialog != null) {
	            mContainerDialog.dismiss();
	            mContainerDialog = null;
	        }
	        loadContainers();
	        mContainerDialog = new AlertDialog.Builder(mContext).create();
	        mContainerDialog.show();
	        // Set after show(), which replaces the content the alert dialog installs when it is
	        // first shown.
	        mContainerDialog.getWindow().setContentView(custom);
	        mContainerDialog.setCancelable(true);
	    }
	    /**
	     * Asks for the key PIN, with the checkbox switching the field between plain and masked
	     * text. On OK with a non-empty PIN, the keyboard is hidden, a login progress dialog is
	     * shown, and TFUtil.login runs on a worker thread. That thread posts mMsgLoginSuccess, or
	     * mMsgLoginFailed with the error text.
	     */
	    private void showPinDialog() {
	        Log.d("ReaderDebug", "showInputPINDialog");
	        final View view = LayoutInflater.from(mContext).inflate(2130903049, null);
	        final EditText editText = (EditText) view.findViewById(com.asean.wanban.oa.project.R.id.btn_delete);
	        final CheckBox btn_pause = (CheckBox) view.findViewById(com.asean.wanban.oa.project.R.id.btn_pause);
	        btn_pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (btn_pause.isChecked()) {
	                    editText.setTransformationMethod(HideReturnsTransformationMethod
	                            .getInstance());
	                } else {
	                    editText.setTransformationMethod(PasswordTransformationMethod
	                            .getInstance());
	                }
	            }
	        });

	        if (mPinDialog != null) {
	            mPinDialog.dismiss();
	            mPinDialog = null;
	        }
	        mPinDialog = new AlertDialog.Builder(mContext)
	                .setTitle("请输入密码")
	                .setView(view)
	                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        final String pin = editText.getText().toString();
	                        // The alert's positive button dismisses the dialog in every case, so
	                        // an empty PIN shows the toast and closes the prompt without logging
	                        // in.
	                        if (TextUtils.isEmpty(pin)) {
	                        	 ToastUtils.showToast(mContext,"请输入密码");
	                        } else {
	                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	                            mPinDialog.dismiss();
	                            mLoginDialog = ProgressDialog.show(mContext, "登录", "正在登录", true);
	                            new Thread() {
	                                @Override
	                                public void run() {
	                                    mHandler.obtainMessage(mMsgLoginStart, "正在登录...").sendToTarget();
	                                    int result = mTfUtil.login(mAppName,pin);
	                                    if (result == 0) {
	                                        mHandler.obtainMessage(mMsgLoginSuccess, "").sendToTarget();
	                                    } else {
	                                        mHandler.obtainMessage(mMsgLoginFailed, mTfUtil.getMessageByCode(result)).sendToTarget();
	                                    }
	                                }
	                            }.start();
	                        }
	                    }
	                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        if (mPinDialog != null) {
	                            mPinDialog.dismiss();
	                            mPinDialog = null;
	                        }
	                    }
	                }).create();
	        mPinDialog.show();
	    }

	    /**
	     * Entry point of the key-signing chain. It gets the TFUtil instance and lists devices: one
	     * device is connected directly, several show a chooser whose dismissal connects to the
	     * choice, and none or a non-zero result shows a toast. Exceptions from the lookup are
	     * logged and stop the chain.
	     */
	    private void enumDevices() {
	        mTfUtil = TFUtil.getInstance(mContext);
	        try {
	            List<String> devices = new ArrayList<String>();
	            int result = mTfUtil.getDeviceList(devices);
	            if (result == 0) {
	                if (devices.size() > 0) {
	                    if (devices.size() > 1) {
	                        String[] items = new String[devices.size()];
	                        devices.toArray(items);

	                        showDeviceChoice("选择设备", items).setOnDismissListener(new DialogInterface.OnDismissListener() {
	                            @Override
	                            public void onDismiss(DialogInterface dialog) {
	                                connectDevice(mSelectedDevice);
	                            }
	                        });
	                    } else {
	                        connectDevice(devices.get(0));
	                    }
	                } else {
	                	ToastUtils.showToast(mContext,"暂无设备");
	                }
	            } else {
	                ToastUtils.showToast(mContext,mTfUtil.getMessageByCode(result));
	            }
	        } catch (Exception e) {
	            Log.d("ReaderDebug" , "e = " + e.getMessage());
	            e.printStackTrace();
	        }

	    }

	    /**
	     * Replaces any earlier connect dialog and then connects on a worker thread. The first
	     * message only updates the dialog text. The second reports either failure, with TFUtil's
	     * message, or success, which continues in the mMsgConnected case.
	     */
	    private void connectDevice(final String name) {
	        if(!TextUtils.isEmpty(name)) {
	            if (mConnectDialog != null) {
	                mConnectDialog.dismiss();
	                mConnectDialog = null;
	            }
	            mConnectDialog = ProgressDialog.show(mContext, "连接", "连接中，请稍等...", true);
	            new Thread() {
	                @Override
	                public void run() {
	                    mHandler.obtainMessage(mMsgSetMessage, "连接设备...").sendToTarget();
	                    int connectRet = mTfUtil.connect(name);
	                    if (connectRet != 0) {
	                        mHandler.obtainMessage(mMsgConnectFailed, "连接失败, " + mTfUtil.getMessageByCode(connectRet)).sendToTarget();
	                    } else {
	                        mHandler.obtainMessage(mMsgConnected, "").sendToTarget();
	                    }
	                }
	            }.start();
	        } else {
	        	 ToastUtils.showToast(mContext,"设备名称为空");
	        }
	    }

	    /**
	     * Shows a non-cancelable single-choice list with the first item checked, although
	     * mSelectedDevice changes only when an item is clicked. It returns the dialog so the
	     * caller can add a dismiss listener after show(); that listener still fires on the later
	     * dismissal.
	     */
	    private AlertDialog showDeviceChoice(String title, final String[] options) {

	        if (mDeviceDialog != null) {
	            mDeviceDialog.dismiss();
	            mDeviceDialog = null;
	        }
	        mDeviceDialog = new AlertDialog.Builder(mContext)
	                .setTitle(title)
	                .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Stores the clicked option and dismisses the dialog, which fires the
	                        // caller's dismiss listener.
	                        mSelectedDevice = options[which];
	                        mDeviceDialog.dismiss();
	                    }
	                })
	                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        mDeviceDialog.dismiss();
	                    }
	                }).setCancelable(false).create();
	        mDeviceDialog.show();
	        return mDeviceDialog;
	    }
	    /**
	     * Closes the container list and then configures the shared SignatureUtil for digital
	     * signing in TF mode, with mAppName as the key name and the chosen container. The
	     * configuration happens in doInBackground, which always completes before onPostExecute, so
	     * doSaveSignature on the main thread sees it.
	     */
	    private void signWithContainer(final String containerName) {
	        if (mContainerListDialog != null) {
	            mContainerListDialog.dismiss();
	            mContainerListDialog = null;
	        }
	        Log.d("ReaderDebug", "doTFKeySign containerName = " + containerName);
	        if (!TextUtils.isEmpty(containerName)) {
	            new AsyncTask<Void, Void, Void>() {
	                ProgressDialog progress;
	                String mExtraText1;
	                String mExtraText2;
	                String mExtraText3;



	                @Override
	                protected void onPreExecute() {
	                    super.onPreExecute();
	                    progress = ProgressDialog.show(mContext, "", "TF卡盖章...");
	                }

	                @Override
	                protected Void doInBackground(Void... params) {

		                 SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.DIGITALLY);
		                 SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.TF);
		                 SignatureUtil.getInstance().setKeyName(mAppName);
		                 SignatureUtil.getInstance().setContainerName(containerName);
	                    return null;
	                }

	                @Override
	                protected void onPostExecute(Void result) {
	                    super.onPostExecute(result);
	                    progress.dismiss();
	                    mPdfView.doSaveSignature(null,null, null,"/sdcard/testSignature2.jpg", 100, 100,230,420, 0, null, null);
	                 }
	            }.execute();
	        } else {
	           	 ToastUtils.showToast(mContext,"容器名称为空");
	        }
	    }
	   
	        /**
	         * Requests the pen for this package and registers a default pen at index 2 that
	         * reports black, no name and width 16.
	         */
	        private void setupPen() {
	            PenUtils.requestPen(mContext, getPackageName(), true);
	            PenUtils.setDefault(getPackageName(), 2, new PenPanel.Pen() {


	                @Override
	                public int getPenColor() {
	                    return Color.BLACK;
	                }

	                @Override
	                public String getPenName() {
	                    return null;
	                }

	                @Override
	                public float getPenWidth() {
	                    return 16;
	                }


	            });
	        }
	    
	    /**
	     * Fetches annotations of kinds 1 and 2 and writes them as JSON. An empty list writes
	     * nothing, so any earlier export file is left as it was.
	     */
	    private void exportAnnotations(int type) {
	        ArrayList<Annotation> list=mPdfView.getAnnotationList(new int[]{1,2});
	        if(list.size()!=0)
	        saveAnnotationJson(annotationToJson(list));
	    }
	    /**
	     * Serialises each annotation to a JSON object of its common fields plus style-specific
	     * ones, and returns the array text, or null if a JSONException occurs. Page numbers become
	     * one-based here, so a stored "0" is written as 1; importAnnotations subtracts 1 again.
	     */
	    public  String annotationToJson(List<Annotation> annots) {
	        try {
	            JSONArray ja = new JSONArray();
	            for (int i = 0; i < annots.size(); i++) {
	                Annotation annot = annots.get(i);
	                JSONObject jo = new JSONObject();
	                String authorId=annot.getAuthorId();
	                String authorName=annot.getAuthorName();
	                String pageNo=annot.getPageNo();
	                String x=annot.getX();
	                String y=annot.getY();
	                String w=annot.getWidth();
	                String h=annot.getHeight();
	                String name=annot.getStyleName();
	                String createTime=annot.getCreateTime();
	                String content=annot.getAnnoContent(); 
	                String unType=annot.getUnType();
	                String annotId=annot.getAnnotId();
	                String uniqueName=annot.getUniqueName();
	                
	                jo.put("annotInfo", annot.getAnnotInfo());
	                jo.put("uniqueName",uniqueName );
	                jo.put("annotId",annotId );
	                Log.d("ReaderDebug", "annotId = " + annotId);
	                jo.put("authorId",authorId );
	                jo.put("authorName",authorName );
	                jo.put("unType",unType );
	                jo.put("styleName",name);
	                jo.put("pageNo", Integer.parseInt(pageNo)+1);
	                jo.put("X", x);
	                jo.put("Y", y);
	                jo.put("width", w);
	                jo.put("height", h);
	                jo.put("createTime", createTime);
	                jo.put("annotContent", content);
	                System.out.println("====annotContent:"+content);
	                // Stamp content starting with q is kept inline with an empty annotSignature.
	                // Other stamp content is read as a file path, and the file's bytes are
	                // hex-encoded. Null content, or a missing or empty file, leaves annotSignature
	                // out, because put with null removes the key. Styles other than these four get
	                // no styleId.
	                if(annot.getStyleName().equals("Stamp")){
	                	jo.put("styleId", "12");
	                	if(content!=null)
	                		if(content.startsWith("q"))
	                			jo.put("annotSignature", "");
	                		else
	                			jo.put("annotSignature", toHexString(readFileBytes(new File(content))));
	                }else if(annot.getStyleName().equals("Text")){
	                	jo.put("styleId", "0");
	                	jo.put("annotSignature","");
	                }else if(annot.getStyleName().equals("FreeText")){
	                	jo.put("styleId", "2");
	                	jo.put("annotSignature","");
	                	jo.put("fontSize",String.valueOf(annot.getAnnotFontSize()));
	                	jo.put("fontColor",String.valueOf(annot.getAnnotFontColor()));
	                }else if(annot.getStyleName().equals("Sound")){
	                	jo.put("styleId", "17");
	                	jo.put("annotSignature","");
	                	jo.put("annotRate", String.valueOf(annot.getSoundRate()));
	                	jo.put("annotChannels", String.valueOf(annot.getSoundChannels()));
	                	jo.put("annotBitspersample", String.valueOf(annot.getSoundBitspersample()));
	                	// Raw sound bytes are hex-encoded; null or empty data leaves soundData
	                	// out.
	                	jo.put("soundData", toHexString(annot.getSoundData()));
	                }
	                ja.put(jo);
	            }
	            Log.d("AnnotJson", "array.toString() : " + ja.toString());
	            return ja.toString();
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    /**
	     * Returns the absolute paths of the regular files directly inside path, without descending
	     * into subdirectories. listFiles gives null when path is not a directory or cannot be
	     * read, and that null is returned as is; an empty directory gives an empty array.
	     */
	    private String[] listFilePaths(String path ) {
	        List<String> array_path = new ArrayList<String>();
	        File files[] = new File(path).listFiles();
	        if (files == null) {
	            return null;
	        }
	        for (File f : files) {
	            if (f.isFile()) {
	                array_path.add(f.getAbsolutePath());
	            }
	        }	        
	        String[] paths = new String[array_path.size()];
	        for (int i=0;i<array_path.size();i++){
	        	paths[i] = array_path.get(i);
	        }
	        return paths;
	    }
	    /**
	     * Overwrites test_annots.txt in the external storage root with the UTF-8 text, and
	     * try-with-resources closes the stream. A null string throws inside the block and is
	     * logged, by which time opening the stream has already truncated the file.
	     */
	    private void saveAnnotationJson( String ajs) {
	        try (FileOutputStream t = new FileOutputStream(Environment.getExternalStorageDirectory()+"/test_annots.txt")) {
	     	    t.write(ajs.getBytes("UTF-8"));
	     	    t.flush();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    /**
	     * Reads the file into memory in 4 KB chunks. A missing file or a read error prints the
	     * stack trace and returns null, as does a null argument.
	     */
	    private byte[] readFileBytes(File file) {
	        if (file == null) {
	            return null;
	        }
	        try {
	            FileInputStream in = new FileInputStream(file);
	            ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 4);
	            byte[] cache = new byte[1024 * 4];
	            int length = 0;
	            while ((length = in.read(cache)) != -1) {
	                out.write(cache, 0, length);
	            }
	            in.close();
	            out.close();
	            return out.toByteArray();
	        } catch (IOException e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	    /**
	     * Masks each byte with 0xff so negative values become 0 to 255, then pads single digits:
	     * -1 gives ff, and 10 gives a, padded to 0a. The output is lowercase, and null or empty
	     * input returns null rather than an empty string.
	     */
	    private String toHexString(byte[] b) {
	    	StringBuilder buffer = new StringBuilder("");
	    	if(b == null || b.length <= 0) return null;
	    	for (int i=0; i<b.length; i++) {
	    	String plainText = Integer.toHexString(0xff&b[i]);
	    	if (plainText.length() < 2) {
	    		buffer.append(0);
	    	}
	    	buffer.append(plainText);
	    	}
	    	return buffer.toString();
	    }
	    
	    /**
	     * Re-creates annotations from the exported file, turning the one-based page number back
	     * into an index. Stamp, test and unknown styles become vector annotations when the content
	     * starts with q, and handwriting annotations from the restored image file otherwise. Text
	     * and Sound have their own inserts, and other styles such as FreeText are skipped. An
	     * empty or non-numeric pageNo, X or Y throws NumberFormatException out of this method.
	     */
	    private void importAnnotations(){
	    	String json=readFileAsString(Environment.getExternalStorageDirectory()+"/test_annots.txt");
	    	ArrayList<Annotation> annots=parseAnnotations(json);
           
           for(int i=0;i<annots.size();i++){
               Annotation annot=annots.get(i);
               String style=annot.getStyleName();
               int pageIndex=Integer.parseInt(annot.getPageNo())-1;
               float x=Float.parseFloat(annot.getX());
               float y=Float.parseFloat(annot.getY());
               String author=annot.getAuthorName();
               String time=annot.getCreateTime();
               String annotId=annot.getAnnotId();
               String uniqueName=annot.getUniqueName();
               String annotInfo=annot.getAnnotInfo();
               Log.d("ReaderDebug", "annotId2 = " + annotId);
               if(style.equals("Stamp") || style.equals("test") || style.equals("unknown")){
            	   if(annot.getAnnoContent().startsWith("q"))
            		   mPdfView.insertVectorAnnotation(pageIndex, x, y, Float.parseFloat(annot.getWidth()), Float.parseFloat(annot.getHeight()), annot.getAnnoContent(),author, time,1,annotId,uniqueName,annotInfo);
            	   else
                       mPdfView.insertHandWriteAnnotation(pageIndex, x, y, Float.parseFloat(annot.getWidth()), Float.parseFloat(annot.getHeight()), annot.getAnnoContent(),author, time,1,annotId,uniqueName,annotInfo);	   
               }else if(style.equals("Text")){
            	   Log.d("ReaderDebug", "insert text annotation");
            	   mPdfView.insertTextAnnotation(pageIndex, x, y, annot.getAnnoContent(), author, time,annotId);
               }else if(style.equals("Sound")){
            	   mPdfView.insertSoundAnnotation(annot.getUnType(),pageIndex, x, y, author, annot.getSoundData(), (int)annot.getSoundRate(), (int)annot.getSoundChannels(), (int)annot.getSoundBitspersample(), time);
               }
           }

           
	    }
	    /**
	     * optString returns an empty string for a missing key, so absent fields become "" rather
	     * than null. A JSONException, including one from an empty or malformed string, ends the
	     * loop and the annotations parsed so far are returned; an empty file therefore gives an
	     * empty list.
	     */
	    private ArrayList<Annotation> parseAnnotations(String json) {
	        Log.d("AnnotJson", " getAnnotsFromJson ");
	        ArrayList<Annotation> annots = new ArrayList<Annotation>();
	        try {
	            JSONArray ja = new JSONArray(json);
	            Log.d("AnnotJson", " jsonArray.length() : " + ja.length());
	            for (int i=0;i<ja.length();i++){
	                JSONObject jo=(JSONObject) ja.opt(i);
	                Annotation annot=new Annotation();
	                if(jo.has("annotId")){
	                	annot.setAnnotId(jo.optString("annotId"));
	                }
	                annot.setPageNo(jo.optString("pageNo"));
	                annot.setX(jo.optString("X"));
	                annot.setY(jo.optString("Y"));
	                annot.setWidth(jo.optString("width"));
	                annot.setHeight(jo.optString("height"));
	                annot.setCreateTime(jo.optString("createTime"));
	                annot.setAuthorName(jo.optString("authorName"));
	                annot.setAuthorId(jo.optString("authorId"));
	                annot.setUniqueName(jo.optString("uniqueName"));
	                if(jo.has("annotInfo")){
	                	annot.setAnnotInfo(jo.optString("annotInfo"));
	                }
	                String styleName = "";
	                if(jo.has("styleName")){
	                	styleName = jo.optString("styleName");
	                }
	                annot.setStyleName(styleName);
	                String unType = "";
	                if(jo.has("unType")){
	                	unType = jo.optString("unType");
	                }
	                annot.setUnType(unType);
	                
	                // For image-backed stamps, the hex in annotSignature is written back to the
	                // path stored in annotContent. The file is created first so the later insert
	                // finds it at the same path.
	                if(jo.optString("styleName").equals("Stamp") || jo.optString("styleName").equals("test") || jo.optString("styleName").equals("unknown")){
	                    String content=jo.optString("annotContent");
	                    if(content.startsWith("q"))
	                        annot.setAnnoContent(content);
	                    else{
                        	// A missing annotSignature decodes to null. Writing null then throws
                        	// inside writeBytesToFile and is caught there, leaving the newly
                        	// created file empty.
                        	byte[] data=hexToBytes(jo.optString("annotSignature"));
                            File folder = new File(content);
                            if (!folder.exists()) {
                                // create the parent folders, not a folder at the file's own path
                                File parent = folder.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }
                                try {
                                    folder.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            annot.setAnnoContent(content);
                            writeBytesToFile(content,data);	
                        }                	           	
	                }
	                if(jo.optString("styleName").equals("Text")){
	                	annot.setAnnoContent(jo.optString("annotContent"));
	                }
	                if(jo.optString("styleName").equals("Sound")){
	                	// Sound fields go through Integer.valueOf, so a missing rate, channel or
	                	// bit-depth key, read as "", throws NumberFormatException, which
	                	// propagates out of this method.
	                	annot.setSoundRate(Integer.valueOf(jo.optString("annotRate")));
	                	annot.setSoundChannels(Integer.valueOf(jo.optString("annotChannels")));
	                	annot.setSoundBitspersample(Integer.valueOf(jo.optString("annotBitspersample")));
	                	annot.setSoundData(hexToBytes(jo.optString("soundData")));
	                }

	                annots.add(annot);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

	        return annots;
	    }
	    /**
	     * Replaces the file's contents with data; any exception is printed and not rethrown.
	     */
	    private void writeBytesToFile(String pathName, byte[] data) {
	        FileOutputStream t;
	        try {
	            t = new FileOutputStream(pathName);
	            t.write(data);
	            t.flush();
	            t.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    /**
	     * Decodes pairs of hex digits after upper-casing, so case does not matter: "1f" becomes
	     * 1<<4 | 15 = 31. The length is halved with integer division, so an odd final digit is
	     * dropped, and null or empty input returns null.
	     */
	    private byte[] hexToBytes(String hex){
	        if(hex==null || hex.equals("")){
	            return null;
	        }
	        hex = hex.toUpperCase();
	        int len = hex.length()/2;
	        byte[] bytes = new byte[len];
	        char[] buffer = hex.toCharArray();
	        for(int i=0; i<len; i++){
	            bytes[i] = (byte)(toByte(buffer[2*i])<<4 | toByte(buffer[2*i+1]));
	        }
	        return bytes;
	    }
	    /**
	     * Returns the digit's position in the uppercase alphabet, or -1 for any other character,
	     * so callers must upper-case first, as hexToBytes does.
	     */
	    private byte toByte(char hex){
	        return (byte)"0123456789ABCDEF".indexOf(hex);
	    }
	    /**
	     * Reads the whole file and decodes it with the platform default charset, which is UTF-8 on
	     * Android. Any exception is printed and the empty string is returned, which
	     * parseAnnotations then turns into an empty list.
	     */
	    private String readFileAsString(String fileName)
	    {
	    	String json = "";
	    	Log.d("AnnotJson", fileName);
	        try {
	            FileInputStream fis = new FileInputStream(fileName);	 	     
	            byte[] bytes= new byte[1024*4];

	            Log.d("AnnotJson", "bytes");
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            int length = 0;
	            while((length = fis.read(bytes))!=-1){
	                bos.write(bytes, 0, length);
	            }
	            Log.d("AnnotJson", "inputStream");
	            fis.close();
	            bos.close();
	            json = new String(bos.toByteArray());
	            Log.d("AnnotJson", json);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return json;
	    }
	    /**
	     * Reads UTF-8 text line by line. readLine strips line terminators, so "a\nb" comes back as
	     * "ab". A path that is not a regular file, or any read error, returns null.
	     */
	    private String readTextFile(String filePath) {
		        File file = new File(filePath);

		        if (!file.isFile() || !file.exists()) {
		            return null;
		        }

		        try {
		            FileInputStream fis = new FileInputStream(file);
		            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		            BufferedReader br = new BufferedReader(isr);
		            StringBuffer buf = new StringBuffer();
		            String line;
		            while ((line = br.readLine()) != null) {
		                buf.append(line);
		            }
		            br.close();

		            return buf.toString();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        return null;
	    }
	    /**
	     * Shows the current page one-based, so index 4 of 10 pages reads 5/10. On confirm the
	     * keyboard is hidden and empty input is ignored. A number outside 1 to the page count
	     * reveals the error hint and keeps the dialog open, while a valid entry such as 5 jumps to
	     * index 4. The dialog is not cancelable, so only its two buttons close it.
	     */
	    private void showJumpPageDialog() {
	        View view = View.inflate(mContext, 2130903048, null);

	        final TextView errorHint=(TextView) view.findViewById(com.asean.wanban.oa.project.R.id.book_frame);
	        final EditText input_pageno_et = (EditText) view.findViewById(R.id.blocking);
	        final TextView pageNoIndicatorTv = (TextView) view.findViewById(org.reactnative.camera.R.id.back);
	        Button closeAnnotBtn = (Button) view.findViewById(com.asean.wanban.oa.project.R.id.btn_close_annot);
	        Button closeSetBtn = (Button) view.findViewById(com.asean.wanban.oa.project.R.id.btn_close_setting);
	        int currentPageNo = mPdfView.getCurrentPageNo();
	        pageNoIndicatorTv.setText((currentPageNo+1) + "/" + mPdfView.getPageCount());

	        final Dialog dialog = new Dialog(mContext);

	        closeAnnotBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });

	        closeSetBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	 
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(input_pageno_et.getWindowToken(), 0);
	               
	                
	                if(TextUtils.isEmpty(input_pageno_et.getText().toString())) {
	                    return;
	                }
	                int index = Integer.parseInt(input_pageno_et.getText().toString());

	                if (index <= 0||index>mPdfView.getPageCount()){
	                	errorHint.setVisibility(View.VISIBLE);
	                }else{
	                	dialog.dismiss();
		                index -= 1;
		                System.out.println("====jump pageIndex:"+index);
		                mPdfView.jumpToPage(index);
	                }
	            }
	        });

	        dialog.setContentView(view);
	        dialog.setCancelable(false);
	        dialog.show();
	    }
	    /**
	     * Reads the whole file in 1 KB chunks and returns the collected bytes.
	     */
	    private byte[] readAllBytesFromPath(String path) {
	        File file = new File(path);
	        ByteArrayOutputStream bos = null;
	        try {
	            FileInputStream inputStream = new FileInputStream(file);
	            bos = new ByteArrayOutputStream();
	            byte[] bytes = new byte[1024];
	            int length = 0;
	            while ((length = inputStream.read(bytes)) != -1) {
	                bos.write(bytes, 0, length);
	            }
	            bos.close();
	            inputStream.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return bos.toByteArray();
	    }
	    
	    /**
	     * Binds the handwriting panel's buttons to the public fields, replacing any fields from an
	     * earlier panel. The listeners read those fields only when clicked, so buttons looked up
	     * later in this method are already set by then.
	     */
	    private void initHandwriteButtons(final View handwriteViewContainer) {

	        btnClose = (Button) handwriteViewContainer.findViewById(com.asean.wanban.oa.project.R.id.btn_close_annot);
	        btnClose.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					// In erase mode, close only leaves erase mode and shows again the six tool
					// buttons that erase hid; outside erase mode, close shuts the panel.
					if (mHandwriteView.getEraseState()) {
						mHandwriteView.cancelEraseHandwriteInfo();
						btnUndo.setVisibility(View.VISIBLE);
						btnRedo.setVisibility(View.VISIBLE);
						btnClear.setVisibility(View.VISIBLE);
						btnPen.setVisibility(View.VISIBLE);
						btnSave.setVisibility(View.VISIBLE);
						btnErase.setVisibility(View.VISIBLE);
					} else {
						mPdfView.doCloseHandwriteInfo(handwriteViewContainer,mHandwriteView);
					}
	            }
	        });

	        btnSave = (Button) handwriteViewContainer.findViewById(com.asean.wanban.oa.project.R.id.clip_horizontal);
	        btnSave.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Saves only when the handwriting view reports something to save; otherwise a
	            	// toast is shown.
	            	if(mHandwriteView.canSave()) {
						mPdfView.doSaveHandwriteInfo(true,true,mHandwriteView);
					} else {
						ToastUtils.showToast(mContext,"没有保存内容");
					}
	            }
	        });

	        btnErase = (Button) handwriteViewContainer.findViewById(org.reactnative.camera.R.id.dark);
	        btnErase.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					// Entering erase mode hides every tool button, this one included, which leaves
					// close as the only way back.
					mHandwriteView.doEraseHandwriteInfo();
	                btnUndo.setVisibility(View.GONE);
	                btnRedo.setVisibility(View.GONE);
	                btnClear.setVisibility(View.GONE);
	                btnPen.setVisibility(View.GONE);
	                btnSave.setVisibility(View.GONE);
	                btnErase.setVisibility(View.GONE);
	            }
	        });


	        btnUndo = (Button) handwriteViewContainer.findViewById(com.brentvatne.react.R.id.collapseActionView);
	        btnUndo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                mHandwriteView.doUndoHandwriteInfo();
	            }
	        });

	        btnRedo = (Button) handwriteViewContainer.findViewById(com.asean.wanban.oa.project.R.id.clip_vertical);
	        btnRedo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mHandwriteView.doRedoHandwriteInfo();
	            }
	        });

	        btnClear = (Button) handwriteViewContainer.findViewById(R.id.chronometer);
	        btnClear.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					mHandwriteView.doClearHandwriteInfo();
	            }
	        });

	        btnPen = (Button) handwriteViewContainer.findViewById(R.id.checkbox);
	        btnPen.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            }
	        });
	    }
	    
	    /**
	     * Prompts for a password and re-opens sFilePath with it. A non-zero result shows the
	     * failure dialog, whose OK calls this method again, so the prompt repeats until the file
	     * opens or the user cancels; cancelling finishes the activity and closes the document.
	     * show() does not block, so the returned value is whatever mPassword held before the
	     * prompt, which is null on the first call.
	     */
	    public String handlePassword(final SPDocument document) {
	        mDocument = document;
	        // Asks for the soft keyboard to be shown whenever the dialog's window gets focus.
	        mPasswordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        mPasswordDialog.setTitle(getString(SPResource.getIdByName(mContext, "string", "enter_password")));
	        // setButton replaces any button set by a previous call, so retries do not stack
	        // listeners.
	        mPasswordDialog.setButton(Dialog.BUTTON_POSITIVE, getString(SPResource.getIdByName(mContext, "string", "ok")), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                mPassword = mPasswordInput.getText().toString();
	                if (mPdfView.openAuthenticateDocument(sFilePath, mPassword) != 0L) {
	                    showOpenDocumentFailed();
	                }
	            }
	        });
	        mPasswordDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(SPResource.getIdByName(mContext, "string", "cancel")), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                finish();
	                document.close();
	            }
	        });

	        mPasswordDialog.show();
	        return mPassword;
	    }
	    
	    /**
	     * Offers a retry, which re-enters handlePassword with the stored document, or cancel,
	     * which finishes the activity and closes that document.
	     */
	    public void showOpenDocumentFailed(){
	        mErrorView=new TextView(mContext);
	        mErrorView.setText(SPResource.getIdByName(getApplicationContext(), "string", "password_error"));
	        mErrorView.setTextColor(Color.WHITE);
	        mErrorView.setHeight(100);
	        mErrorView.setGravity(Gravity.CENTER);
	        new AlertDialog.Builder(mContext).setView(mErrorView).setPositiveButton(getString(SPResource.getIdByName(getApplicationContext(), "string", "okay")),
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        handlePassword(mDocument);
	                    }
	                }).setNegativeButton(getString(SPResource.getIdByName(getApplicationContext(), "string", "cancel")), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	                mDocument.close();
	            }
	        }).show();
	    }
	    
	    /**
	     * Shows the damaged-file message in a titled dialog; OK finishes the activity.
	     */
	    public void showDocumentDamaged(){
	        mErrorView=new TextView(mContext);
	        mErrorView.setText(getString(SPResource.getIdByName(mContext, "string", "error_file")));
	        mErrorView.setTextColor(Color.WHITE);
	        mErrorView.setHeight(100);
	        mErrorView.setGravity(Gravity.CENTER);
	        new AlertDialog.Builder(mContext).setView(mErrorView).setTitle("错误").setPositiveButton(getString(SPResource.getIdByName(getApplicationContext(), "string", "okay")),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
	    }

	    /**
	     * Returns the fixed string that drawView passes to setCopyRight.
	     */
	    private String getCopyRight() {
			return "SxD/phFsuhBWZSmMVtSjKZmm/c/3zSMrkV2Bbj5tznSkEVZmTwJv0wwMmH/+p6wLiUHbjadYueX9v51H9GgnjUhmNW1xPkB++KQqSv/VKLDsR8V6RvNmv0xyTLOrQoGzAT81iKFYb1SZ/Zera1cjGwQSq79AcI/N/6DgBIfpnlwiEiP2am/4w4+38lfUELaNFry8HbpbpTqV4sqXN1WpeJ7CHHwcDBnMVj8djMthFaapMFm/i6swvGEQ2JoygFU3MLqfdggb/D24BVZAYtYNPg1sMk9zGD7vT3aLzMNSXJGNw549HDps/RdBnkfoJUAvMkQQKOo26Lpj2DplW1jBSctVFd1auzF3hfElMKqI/DhfjgZng3BAkQ0sSjCWwWV9ejH8Wjh70YDylOiQDprAkAv1mPzxUjcyRpTWkY7Mmhs84fjtwr06VNFhBqLk77POtJ20EyzpOkRZSzoCjsc5dqWyBhmd+H5ez2VGpQkJhLIv6eijHd0D//Nhb4MJcqgXn/DrPSXl6oyixge1FXOtVJKAI1E/gWliOXyEb8hWthcp/4zzPwRWdhA4ayKR/we9XuIBqY3XNN9b9R4rLq8fQiWMfYFhsLkHbtcmiTLaJRlvV5gpsJWZcSp5AIKdY4G2";
		}
	    
	    
    
   
	
}
