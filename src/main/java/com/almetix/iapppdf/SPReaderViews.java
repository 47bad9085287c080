/*
 * Shows a PDF or OFD document inside a RelativeLayout and turns touches on it into annotation,
 * form-field and signature actions. Every touch on pdfView goes through ReaderTouchListener into a
 * GestureDetector that calls back into this class. Single taps go to listeners, form editors or
 * signature callbacks. Long presses go to handleMoveAnnotation, which adds a drag overlay and a
 * context menu. Double taps toggle the zoom. Signing runs from OnBtnSignDocument through
 * invokeSignDoc to SPSignDocViews and comes back through onExecuteSignResult. Verification, seal
 * deletion and handwriting saves run on AsyncTasks and report to listeners with codes such as 0,
 * 3004, 3005 and 3006. Callers must set the document and doc type before showDocument, because
 * almost every other method uses the pdfView it creates.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnovex.eink.api.PennableLayout;
import com.elnovex.epen.Strokes;
import com.elnovex.widget.ExportData;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.handwritingutil.SPHandwritingInfo;
import com.almetix.iapppdf.handwritingutil.SPHandwritingUtils;
import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.listener.OnDeleteSignatureListener;
import com.almetix.iapppdf.listener.OnFieldTouchListener;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.listener.OnLongPressDeleteListener;
import com.almetix.iapppdf.listener.OnVerifySignatureCompleteListener;
import com.almetix.iapppdf.listener.OnViewGestureListener;
import com.almetix.iapppdf.listener.OnViewTouchAddAnnotListener;
import com.almetix.iapppdf.listener.OnViewTouchShowAnnotListener;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdSignature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both GestureDetector callback interfaces, so the single detector built in the
 * constructor calls back into this object for taps, double taps, scrolls, flings and long presses.
 */
public class SPReaderViews extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
    private static final String LOG_TAG = "SPReaderViews";
	protected Context		mContext;
	protected RelativeLayout 	rootLayout;
	protected SPDocument   pdfDoc;
	/**
	 * Starts as IDLE in the constructor. While it holds any other value, the next back press only
	 * resets it to IDLE and reports the press as consumed.
	 */
	protected SPReaderViews.AcceptMode acceptMode;
	private AlertDialog.Builder alertBuilder;
	private GestureDetector gestureDetector;
	/**
	 * Event time of the last single tap that was handled. onSingleTapConfirmed ignores a tap that
	 * comes less than 500 ms after it.
	 */
	private long  lastTapTime = 0;
	private ListView signListView;	
	private View      signRectView;
	private SPSignDocViews signDocView;
	private ListView annotMenuList;
	/**
	 * The drag overlay made by handleMoveAnnotation. Menu actions, back presses and a touch
	 * outside the rectangle remove it and set it to null, so a non-null value means an overlay is
	 * on screen.
	 */
	private View      annotMoveView;
	private SPAnnotationsView annotationsView;
	/**
	 * The signature widget last tapped in onSingleTapConfirmed. Request 1002 in
	 * onExecuteSignResult signs this annotation's field, so it must be set before that result
	 * arrives.
	 */
	private SPAnnotation selectedAnnotation;
	
	//表单域编辑视图
	private SPFieldFromEditView editFieldView;
	
	//组合框视图
	private SPFieldListBoxView  comboBoxView;
	
	//列表框视图
	private SPFieldListBoxView  listBoxView;
	
	private OnViewTouchAddAnnotListener addAnnotListener;
	private OnViewTouchShowAnnotListener showAnnotListener;
	protected OnFieldTouchListener mOnFieldTouchListener;
	protected OnViewGestureListener mOnViewGestureListener;
	protected OnPageLoadFinishListener onPageLoadFinishListener;
	protected OnPageChangeListener onPageChangeListener;
	protected OnViewMovedListener onViewMovedListener;
	protected OnSingleViewSaveListener onSingleViewSaveListener;
	protected OnHandwritingSavedListener mOnHandwritingSavedListener;
	protected OnClickSignatureListener mOnClickSignatureListener;
	protected OnVerifySignatureCompleteListener mOnVerifySignatureCompleteListener;
	protected OnDeleteSignatureListener mOnDeleteSignatureCompleteListener;
	protected OnLongPressDeleteListener mOnLongPressDeleteListener;
	protected PennableLayout mPennableLayout;
	protected SPView pdfView;
    protected KgOfdDocument ofdDoc;
	/**
	 * Shared by every instance because it is static. Annotation titles are compared with it before
	 * a delete or a move is allowed, and it is handed to SPView and to the saved handwriting.
	 */
	public static String mUserName;
    public static String mUniqueName="";
	/**
	 * Passed to pdfView in applyListeners, but only when it is not empty.
	 */
	protected String timeLine;
	/**
	 * The scale last applied by onSPViewSizeChanged. It is reset to 0 after handwriting is saved,
	 * and saveEBHandwriteSubFun multiplies stroke points by max(lastSizeScale, 1).
	 */
	private float lastSizeScale;
	
	/**
	 * When isAnnotation or isSound is true, a single tap goes straight to addAnnotListener with
	 * its coordinates, and no hit testing on annotations or fields is done.
	 */
	public boolean isAnnotation = false;
	public boolean isSound = false;
	public boolean isFinger = false;
	/**
	 * When true, a long press on an annotation opens no move overlay and no menu.
	 */
	protected boolean isHideLongPressRect = false;
	/**
	 * When false, the move overlay ignores down and move events. The rectangle then cannot be
	 * dragged, and a touch outside it does not dismiss it.
	 */
	protected boolean isCanMoveAnnot = true;
	protected SPView.DocType mDocType = SPView.DocType.PDF;
	private boolean highlightField = false;
	protected boolean isHideAnnotToast = false;
	/**
	 * Zoom factor that a finger double tap switches to from zoom 1.0. It only takes effect while
	 * doubleClickZoom and zoomState are both true.
	 */
	private float doubleClickZoomValue = 3.0f;
	private boolean doubleClickZoom = true;
	
	/**
	 * Written as the "customType" entry of every JSON string built by annotInfo2Json.
	 */
	protected String customType = "";
	/**
	 * Tracks the moves and zooms of pdfView that have been applied to mPennableLayout. It lets the
	 * size-change handler rebuild the layout transform and be set on the layout directly.
	 */
	protected Matrix transformMatrix = new Matrix();
	/**
	 * Scratch copy of transformMatrix. It holds the old transform while a new scale is put in
	 * front of it.
	 */
	private Matrix tempMatrix = new Matrix();
	/**
	 * The first size change only scales the pennable layout's own transform and leaves
	 * transformMatrix as it is. Later size changes also rebuild transformMatrix.
	 */
	protected boolean isFirstTime = true;
	protected SPView.ReadMode readMode = SPView.ReadMode.SERIAL;

	private boolean zoomState = true;
	
	/**
	 * Only IDLE is assigned in the code shown. Any other value makes onBackPressed spend one press
	 * on resetting the mode.
	 */
	enum AcceptMode 
	{ 
		IDLE, 
		SIGN,
		TEXT,
		FREETEXT
	};
	
	/**
	 * Gates invokeFormFieldCheck. While it is false, a tap on a writable field opens no editor and
	 * toggles no button.
	 */
	private boolean formFillEnabled = false;
	
	// 数字签名操作菜单点击
	private final AdapterView.OnItemClickListener signItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The menu is hidden first, so it disappears whichever item was chosen.
			parent.setVisibility(View.INVISIBLE);
			if (position == 0)
			{
				ToastUtils.showToast(mContext, SPStringConstant.SIGN_VERIFYING);
				final SPAnnotation annot = (SPAnnotation) parent.getTag();
				 final SPField fld = annot.getAssociatedField();
				 
			     SPSignature signature = fld.getSignature();
			     verifySignature(signature);
			}
			else if( position == 1 )
			{
				final SPAnnotation annot = (SPAnnotation) parent.getTag();
				final SPField field = annot.getAssociatedField();
				
				android.content.DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
						    // The page index is read before the field and the annotation are
						    // deleted, so that page can still be refreshed afterwards. A negative
						    // index skips the whole refresh.
						    int pgIndex = field.getPageIndex();
							field.delete();
							annot.delete();
							
							if( pgIndex >= 0 )
							{
								// The cached unsigned-field rectangles are recomputed before
								// pdfView redraws its unsigned-rectangle markers, so the deleted
								// slot no longer shows.
								pdfDoc.getFields().getUnsignedFieldsRects(true);
								pdfView.refreshUnsignedRect(pgIndex);
								pdfDoc.refreshPage(pgIndex, false);
								pdfView.refresh(pgIndex);
							}
						}
					}
				};
				
				AlertDialog dialog = alertBuilder.create();
			    dialog.setTitle("iStylePDF");
			    dialog.setMessage("您确定是否需要删除该数字签名？");
			    dialog.setButton(DialogInterface.BUTTON_POSITIVE, SPStringConstant.OKAY, buttonListener);
			    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, SPStringConstant.CANCEL, buttonListener);
			    dialog.show();
			}
		}
	};
	
	/**
	 * Handles the menu built by handleMoveAnnotation. The list's tag holds the long-pressed
	 * annotation: an SPAnnotation for PDF, or a KgOfdAnnotation for the OFD delete branch. Every
	 * branch except the early returns leaves the move overlay removed.
	 */
	private final AdapterView.OnItemClickListener annotMenuItemClickListener = new AdapterView.OnItemClickListener()
	{
		
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			parent.setVisibility(View.INVISIBLE);
			Adapter adapter = parent.getAdapter();			
			String menuItem = (String) adapter.getItem(position);
			
			// Edit and tips lead to the same action: opening an SPAnnotationsView editor on the
			// annotation's page.
			if( menuItem == SPStringConstant.EDIT || menuItem == SPStringConstant.TIPS )
			{
				
				SPAnnotation annot = (SPAnnotation) parent.getTag();
				int pageIndex = annot.getPageIndex();
				
				if( annotMoveView != null ){
					rootLayout.removeView(annotMoveView);
					annotMoveView = null;
				}
				
				// Text, line, square and circle annotations open the Text editor, and free-text
				// annotations open the FreeText editor. If no editor object exists after this
				// choice, the handler returns without adding anything.
				long at = annot.getType();
				if( (at == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) ||
						(at == SPAnnotSubtype.SP_ANNOT_LINE.ordinal()) ||
						(at == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal()) ||
						(at == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal()) ){
					annotationsView = new SPAnnotationsView(parent.getContext(),pdfView,SPAnnotationsView.CommentsType.Text,pageIndex,null);
				}
				else if( at == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal() ){
					annotationsView = new SPAnnotationsView(parent.getContext(),pdfView,SPAnnotationsView.CommentsType.FreeText,pageIndex,null);
				}
				if(annotationsView  == null){
					return;
				}
				annotationsView.setEditState(true);
				annotationsView.setEditAnnotation(annot);
				// When the editor finishes it removes itself and clears annotationsView, so
				// onBackPressed no longer treats an editor as open.
				annotationsView.setOnFinishedListener(new SPAnnotationsView.OnFinishedListener(){

					public void OnFinished(View view) {
						rootLayout.removeView(view);
						annotationsView = null;
					}

				});
				
				rootLayout.addView(annotationsView);
			}
			else if( menuItem == SPStringConstant.DELETE )
			{
			 if (mDocType == SPView.DocType.PDF)
			  {			    
				SPAnnotation annot = (SPAnnotation) parent.getTag();   
				System.out.println("====delete annot:" + annot);
				
				// Only the author may delete. The title must equal mUserName, and a null mUserName
				// never matches, so the user gets the no-permission toast.
				if (!annot.getTitle().equals(mUserName))
				{
				  ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);
				  return;
				}
				
    			// The annotation is converted before annot.delete(), so the delete listener still
    			// receives its author, rectangle and content.
    			Annotation cmtAnnot = spAnnot2Annotation( annot );
    			int pageIndex = annot.getPageIndex();
    			
    			annot.delete();
    			pdfDoc.refreshPage(pageIndex, false);
    			pdfView.refresh(pageIndex);
    			
    			if( annotMoveView != null ){
    				rootLayout.removeView(annotMoveView);
    				annotMoveView = null;
    			}
    			
    			if( mOnLongPressDeleteListener != null ){
    				mOnLongPressDeleteListener.onDelete(cmtAnnot);
    			}
    			
    			return;
			}
			else if (mDocType == SPView.DocType.OFD)
      {
        KgOfdAnnotation ofdAnnot = (KgOfdAnnotation) parent.getTag();
      if (!ofdAnnot.getTitle().equals(mUserName))
      {
        ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);
        return;
      }
      
      int pageIndex = ofdAnnot.getPageIndex();
      // deleteAnnot returning 0 marks the OFD document as modified. The page is redrawn whatever
      // deleteAnnot returns.
      if (ofdAnnot.deleteAnnot() == 0)
      {
        ofdDoc.setModified(true);
      }
      
      pdfView.refresh(pageIndex);
      
      if( annotMoveView != null ){
        rootLayout.removeView(annotMoveView);
        annotMoveView = null;
      }
			
			System.out.println("====delete annot");
			return;
	  }
			}
			else if( menuItem == SPStringConstant.BORDER )
			{
				// The border dialog starts from the width last saved under "Pen" in the
				// "SPGraphicAnnotView" preferences, or 3 if none was saved. OK applies the seek
				// bar value as the border width and saves it as the new default.
				final SPAnnotation annot = (SPAnnotation) parent.getTag();
				final int pageIndex = annot.getPageIndex();
				
				final SharedPreferences preference = mContext.getSharedPreferences(
						"SPGraphicAnnotView", Context.MODE_PRIVATE);
				final int curPenWidth = preference.getInt("Pen", 3);
				
				if( annotMoveView != null ){
					rootLayout.removeView(annotMoveView);
					annotMoveView = null;
				}
				
				SPBorderWidthDialog borderWidthDialog = new SPBorderWidthDialog(mContext, 
						20, curPenWidth, 
						SPStringConstant.SELECT_FONT + ":" + String.valueOf(curPenWidth), 
						SPStringConstant.SWITCH_FONT);
				AlertDialog.Builder dialog = borderWidthDialog.getDialog();
				final SeekBar seekBar = borderWidthDialog.getSeekBar();
				final TextView textView = borderWidthDialog.getTextView();
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					public void onProgressChanged(SeekBar seekBar2,
							int progress, boolean fromUser) {
						// Updates the label as the bar moves, but only for the bar that belongs to
						// this dialog.
						if (seekBar2.getId() == seekBar.getId()) {
							textView.setText(SPStringConstant.SELECT_FONT + ":" + String.valueOf(seekBar2.getProgress()));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar2) {
						
					}

					public void onStopTrackingTouch(SeekBar seekBar2) {
						// A width of 0 is pushed up to 1 when the user lets go, so OK never
						// applies a zero border after a drag.
						if( seekBar2.getProgress() == 0 ){
							seekBar2.setProgress(1);
						}
					}
					
				});
				
				dialog.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						
						annot.setBorderWidth( seekBar.getProgress() );
						annot.updateAppearance();
						
						pdfDoc.refreshPage(pageIndex, false);	
						pdfView.refresh(pageIndex);		
						
						final SharedPreferences preference = getContext().getSharedPreferences(
								"SPGraphicAnnotView", Context.MODE_PRIVATE);
						SharedPreferences.Editor sfe = preference.edit();
						sfe.putInt("Pen", seekBar.getProgress());
						sfe.commit();
					}				
				});
				
				dialog.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						
					}				
				});
				
				dialog.show();
			}
			else if( menuItem == SPStringConstant.COLOR )
			{
				if( annotMoveView != null ){
					rootLayout.removeView(annotMoveView);
					annotMoveView = null;
				}
				
				final SPAnnotation annot = (SPAnnotation) parent.getTag();
				final int pageIndex = annot.getPageIndex();
				
				final SharedPreferences preference = mContext.getSharedPreferences(
						"SPGraphicAnnotView", Context.MODE_PRIVATE);
				// The colour picker starts from the colour last saved under "Color", or red if
				// none was saved. Every change is applied to the annotation at once and saved.
				final int curColor = preference.getInt("Color", Color.RED);
				
				SPColorPickerDialog dialog = new SPColorPickerDialog(mContext, 
						curColor, 
						new SPColorPickerDialog.OnColorChangedListener(){

							public void colorChanged(int color) {
								// Converts the ARGB int to three 0..1 floats and drops alpha. For
								// example 0xFFFF8000 gives r=1.0, g=128/255≈0.502 and b=0.
								float r = Color.red(color)/255.0f;
								float g = Color.green(color)/255.0f;
								float b = Color.blue(color)/255.0f;
								annot.setColor(new float[] { r, g, b });
								annot.updateAppearance();
								
								pdfDoc.refreshPage(pageIndex, false);
								pdfView.refresh(pageIndex);		
								
								final SharedPreferences preference = getContext().getSharedPreferences(
										"SPGraphicAnnotView", Context.MODE_PRIVATE);
								SharedPreferences.Editor sfe = preference.edit();
								sfe.putInt("Color", color);
								sfe.commit();
							}			
		
				});
				dialog.show();
			}
		}
	};
	
    /**
     * Builds the root layout, the gesture detector and the two hidden menus. No document is
     * attached yet, so setDocument and setDocType must follow before showDocument.
     */
    public SPReaderViews(Context context){
    	super(context);
    	
    	acceptMode = AcceptMode.IDLE;
    	gestureDetector = new GestureDetector(context,this);
    	mContext = context;
    	
    	rootLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
                );
        rootLayout.setLayoutParams(l);
        
        initViews();
    }
    
    /**
     * Convenience constructor for a PDF. mDocType keeps its default of PDF.
     */
    public SPReaderViews( Context context, SPDocument document )
    {
    	this(context);
    	pdfDoc = document;
    }

    /**
     * The PDF overload fills pdfDoc and the OFD overload fills ofdDoc. showDocument picks between
     * them only by mDocType, so setDocType must agree with the overload used.
     */
    protected void setDocument( SPDocument document ) {
    	System.out.println("====ofd setOfdDocument");
	    pdfDoc = document;
    }
    
    protected void setDocument(KgOfdDocument document) {
        System.out.println("====ofd setOfdDocument");
        ofdDoc = document;
    }
    
    protected void setDocType(SPView.DocType docType) {
    	mDocType = docType;
    }
    
    /**
     * rootLayout is the only direct child, and it is given the whole area passed in.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rootLayout.layout(l, t, r, b);
    }

    /**
     * The child is measured with AT_MOST limits equal to the sizes given, while this view takes
     * its own size from the specs through super.onMeasure.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int screenWidth  = MeasureSpec.getSize(widthMeasureSpec);
    	int screenHeight = MeasureSpec.getSize(heightMeasureSpec);

        rootLayout.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                           MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	private void initViews()
	{
		// The library writes its pictures under this folder; only their last folder is made where they are written.
		new File(AlmetixConstant.FILEDIR_PATH).mkdirs();
		// One shared builder with an OK button that only dismisses. Both the signature-delete
		// confirmation and the certificate error dialogs are created from it.
		alertBuilder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
		alertBuilder.setTitle(SPStringConstant.SIGN_VERIFY_INFO);
		alertBuilder.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
			
		// Signature menu. It starts invisible and is shown or hidden by other code; scrolls and
		// single taps hide it.
		signListView = new ListView(mContext);
		
		SPSignAdapter signAdapter = new SPSignAdapter(mContext);
		signListView.setAdapter(signAdapter);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		signListView.setLayoutParams(param);
		signListView.setVisibility(View.INVISIBLE);
		signListView.setOnItemClickListener(signItemClickListener);
		signListView.setDivider(null);
		rootLayout.addView(signListView);
		
		// Annotation context menu. handleMoveAnnotation gives it an adapter, a position and a tag
		// before showing it.
		annotMenuList = new ListView(mContext);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		annotMenuList.setLayoutParams(param1);
		annotMenuList.setVisibility(View.INVISIBLE);
		annotMenuList.setOnItemClickListener(annotMenuItemClickListener);
		annotMenuList.setDivider(null);
		rootLayout.addView(annotMenuList);
		
		addView(rootLayout);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Stylus double taps are left alone and return false. A finger double tap, while
	 * doubleClickZoom and zoomState are both true, switches between 1.0 and doubleClickZoomValue:
	 * zoom 1.0 goes to 3.0 with the default, and any other zoom such as 2.2 goes back to 1.0. True
	 * is returned even when zooming is turned off.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		
		System.out.println("====onDoubleTap");
			if(e.getToolType(e.getActionIndex())==MotionEvent.TOOL_TYPE_STYLUS){
				return false;
			}else{
				if(doubleClickZoom&&zoomState){
					if(pdfView.getZoom() == 1.0f){
						pdfView.setZoom(doubleClickZoomValue);
					}else{
						pdfView.setZoom(1.0f);
					}
					pdfView.commitZoom();
				}
			}
		return true;
	}
	
	/**
	 * 添加视图
	 */
	public SPView showDocument(){
        
	    if (mDocType == SPView.DocType.PDF) {
	        System.out.println("====pdf showDocument");
	        pdfView = new SPView(mContext, pdfDoc, mUserName);
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
	        rootLayout.addView(pdfView, 0, params);
	        pdfView.setHighlightField(highlightField);
	        pdfView.showDocument(readMode, SPView.DocType.PDF);
	    } else if (mDocType == SPView.DocType.OFD) {
	        System.out.println("====ofd showDocument");
	        pdfView = new SPView(mContext, ofdDoc, mUserName);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
            rootLayout.addView(pdfView, 0, params);
            pdfView.showDocument(readMode, SPView.DocType.OFD);
	    } else {
	        return null;
	    }
		
		// Listeners set before showDocument were only stored, because pdfView did not exist yet.
		// They are attached here once it does.
		applyListeners();
		
		pdfView.setOnTouchListener(new ReaderTouchListener());
		// Keeps the handwriting layer, when one is attached, lined up with the page as pdfView
		// scrolls, zooms and resizes. transformMatrix mirrors every change so it can be reapplied
		// as a whole.
		pdfView.setSPViewMovedListener(new SPView.OnSPViewMovedListener() {

			// The layer moves opposite to the view's delta. For example dx=10 and dy=-5 translate
			// both the layer and transformMatrix by (-10, 5).
			public void onSPViewMoved(int dx, int dy) {
				if( mPennableLayout != null ){
					System.out.println("====mPennableLayout moved:(" + (-dx) + ", " + (-dy) + ")");
					mPennableLayout.getTransform().move(-dx, -dy);
					transformMatrix.postTranslate(-dx, -dy);
					
					float v[] = new float[9] ;
			        transformMatrix.getValues(v) ;		        
			        System.out.println("====transformMatrix move:[" + v[0] + "," + v[1] + "," + v[2] + "] [" +
		                                                               v[3] + "," + v[4] + "," + v[5] + "] [" +
		                                                               v[6] + "," + v[7] + "," + v[8] + "]");
				}
			}

			// The new scale is set first and the old transform is concatenated after it, so points
			// are scaled and then moved by the earlier transform. For example, with an old
			// translation of (-10, 0) and dscale 2, x maps to 2x-10.
			public void onSPViewZoomChanged(float dscale, float sscale) {
				if( mPennableLayout != null ){
				    tempMatrix.set(transformMatrix);
					System.out.println("====mPennableLayout zoom:(" + dscale + ", " + sscale + ")");
					mPennableLayout.getTransform().scale(dscale, sscale);
					
					transformMatrix.setScale(dscale, sscale);
					if(tempMatrix.isIdentity() == false){
						transformMatrix.postConcat(tempMatrix);
					}
					
					float v[] = new float[9] ;
			        transformMatrix.getValues(v) ;		        
			        System.out.println("====transformMatrix zoom:[" + v[0] + "," + v[1] + "," + v[2] + "] [" +
			                                                               v[3] + "," + v[4] + "," + v[5] + "] [" +
			                                                               v[6] + "," + v[7] + "," + v[8] + "]");
				}
			}

			// Returns early when the scale has not changed, when no handwriting layer exists, or
			// in SINGLE read mode. In the last two cases lastSizeScale is left unchanged. The
			// first accepted call only scales the layer's own transform.
			@Override
			public void onSPViewSizeChanged(float scale) {
				// 当scale值没有更新的时候不用修改transform
				if(scale == lastSizeScale){
					Log.i(LOG_TAG,"====lastSizeScale & sizeScale is the same, return;");
					return;
				}
				
				if( mPennableLayout != null ){
				    if (readMode == SPView.ReadMode.SINGLE) {
				        return;
				    }
				    
				    Log.i(LOG_TAG,"====mPennableLayout sizeScale:" + scale);
				    
				    mPennableLayout.getTransform().scale(scale, scale);
					
				    if (isFirstTime) {
				        Log.i(LOG_TAG,"====isFirstTime true");
	                    isFirstTime = false;
	                } else {
	                    float[] v = new float[9];
	                    transformMatrix.getValues(v);
	                    Log.i(LOG_TAG,"====transformMatrix size before:[" + v[0] + "," + v[1] + "," + v[2] + "] [" + v[3] + "," + v[4]
	                            + "," + v[5] + "] [" + v[6] + "," + v[7] + "," + v[8] + "]");
	                    
	                    // A scale of exactly 1 is treated as portrait. If the x scale of
	                    // transformMatrix is not 1, the earlier size scale is divided out of both
	                    // axis scales. For example v[0]=3 with lastSizeScale=1.5 gives 2.
	                    if (scale == 1) {
	                        //calculate portrait
	                        Log.i(LOG_TAG,"====calculate matrix portrait");
	                        Log.i(LOG_TAG,"====lastSizeScale: " + lastSizeScale);
	                        if (v[0] != 1) {
	                            float actScale = v[0] / lastSizeScale;
	                            System.out.println("====actScale:" + actScale);
	                            v[0] = actScale;
	                            v[4] = actScale;
	                            transformMatrix.setValues(v);
	                        }
	                    } else {
	                        //caculate landspace
	                        Log.i(LOG_TAG,"====calculate matrix landspace");
	                        tempMatrix.set(transformMatrix);
    					    mPennableLayout.getTransform().scale(scale, scale);
    					    
    					    transformMatrix.setScale(scale, scale);			    
    					    if(tempMatrix.isIdentity() == false){
    						    transformMatrix.postConcat(tempMatrix);
    					    }
	                        
	                    }
	                    transformMatrix.getValues(v);
                        Log.i(LOG_TAG,"====transformMatrix size after:[" + v[0] + "," + v[1] + "," + v[2] + "] [" + v[3] + "," + v[4]
                                + "," + v[5] + "] [" + v[6] + "," + v[7] + "," + v[8] + "]");
	                    mPennableLayout.setTransform(transformMatrix);
	                }
				    
					lastSizeScale = scale;
				}
			}
			
		});
		
		return pdfView;
	}
	
	/**
	 * Attaches only the listeners that are non-null. For these fields a later setter call does not
	 * reach a pdfView that already exists.
	 */
	private void applyListeners() {
        if( onPageLoadFinishListener != null ){
            pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
        }
        if( onPageChangeListener != null ){
            pdfView.setOnPageChangeListener(onPageChangeListener);
        }
        if( onViewMovedListener != null ){
            pdfView.setOnViewMovedListener(onViewMovedListener);
        }
        if ( onSingleViewSaveListener != null) {
        	pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
        }
        if( !TextUtils.isEmpty(timeLine) ){
            pdfView.setTimeLine(timeLine);
        }
	}
	
	/**
	 * Each press closes one thing, in this order: a non-idle mode, the annotation editor, the
	 * signing rectangle, the sign-document view, the text field editor, then the combo box. It
	 * returns true once something is closed. Closing the list box, the context menu or the move
	 * overlay still ends in false, so the caller also handles that press.
	 */
	public boolean onBackPressed(){
	    
	    if (acceptMode != AcceptMode.IDLE) {
			acceptMode = AcceptMode.IDLE;
			return true;
		}
		
		if( annotationsView != null )
		{
			acceptMode = AcceptMode.IDLE;
			rootLayout.removeView(annotationsView);
			annotationsView = null;
			return true;
		}
		
		if( signRectView != null )
		{
			acceptMode = AcceptMode.IDLE;
			rootLayout.removeView(signRectView);
			signRectView = null;
			return true;
		}
				
		if( signDocView != null )
		{
			rootLayout.removeView(signDocView);
			signDocView = null;
			return true;
		}
		
		if(editFieldView != null){
            rootLayout.removeView(editFieldView);
            editFieldView = null;
            return true;
        }
		
		if(comboBoxView != null){
		    rootLayout.removeView(comboBoxView);
		    comboBoxView = null;
		    return true;
		}
		
		if(listBoxView != null){
            rootLayout.removeView(listBoxView);
            listBoxView = null;
        } else if( annotMenuList.getVisibility() == View.VISIBLE || annotMoveView != null ){
			annotMenuList.setVisibility(View.INVISIBLE);
			if( annotMoveView != null ){
				rootLayout.removeView(annotMoveView);
				annotMoveView = null;
			}
		}
		
		return false;
	}
	
	/**
	 * Every event on pdfView goes to the gesture detector. Returning false lets pdfView's own
	 * touch handling, such as scrolling and zooming, still run.
	 */
	private final class ReaderTouchListener implements OnTouchListener{
		public boolean onTouch(View v, MotionEvent event)
		{
			v.performClick();
			gestureDetector.onTouchEvent(event);
			
			return false;
		}		
	}

	public boolean onDown(MotionEvent motionEvent)
	{
		return false;
	}

	public void onShowPress(MotionEvent motionEvent)
	{
		
	}

	public boolean onSingleTapUp(MotionEvent motionEvent)
	{
		return false;
	}

	/**
	 * A scroll hides both menus, because their positions were set for the content before it moved.
	 */
	public boolean onScroll(MotionEvent motionEvent,
			MotionEvent motionEvent1, float v, float v1)
	{
		if( signListView.getVisibility() == View.VISIBLE ){
			signListView.setVisibility(View.INVISIBLE);
		}
		
		if( annotMenuList.getVisibility() == View.VISIBLE ){
			annotMenuList.setVisibility(View.INVISIBLE);
		}
		
		return false;
	}

	/**
	 * Only mostly horizontal flings are passed on, where |vx| is more than 2·|vy|. A leftward
	 * fling (vx<0) reports direction 1 and a rightward one reports 2. For example vx=-1200, vy=300
	 * passes with 1, while vx=500, vy=300 is not forwarded.
	 */
	public boolean onFling(MotionEvent motionEvent,
			MotionEvent motionEvent1, float v, float v1)
	{
		if( Math.abs(v) > Math.abs(v1) * 2 &&  mOnViewGestureListener != null ){
			if( v < 0 ){
				return mOnViewGestureListener.onFling(motionEvent, motionEvent1, v, v1, 1);
			}
			else{
				return mOnViewGestureListener.onFling(motionEvent, motionEvent1, v, v1, 2);
			}
		}
		
		return false;
	}

	public void onLongPress(MotionEvent motionEvent)
	{		
		PointF pt = new PointF ( motionEvent.getX(), motionEvent.getY() );
		// PDF annotations that are read-only or locked get no overlay. OFD annotations are not
		// checked for either.
		if (mDocType == SPView.DocType.PDF) {
		  SPAnnotation Annot = pdfView.annotationOnTouch(pt);			
	      if( Annot == null || isHideLongPressRect ) return;
	      if( Annot.isReadOnly() || Annot.isLocked() ) return;			
	      handleMoveAnnotation(new PointF(motionEvent.getX(), motionEvent.getY()), Annot);
		} else if (mDocType == SPView.DocType.OFD) {
		  
		  KgOfdAnnotation ofdAnnot = pdfView.ofdAnnotationOnTouch(pt);
		  if( ofdAnnot == null || isHideLongPressRect ) return;		    
		  handleMoveAnnotation(new PointF(motionEvent.getX(), motionEvent.getY()), ofdAnnot);
		}
	}
	
	/**
	 * Copies a PDF annotation into the Annotation object given to listeners. Numbers become
	 * strings, and the rectangle's lower-left corner becomes x and y. Text, sound, free-text and
	 * stamp annotations add their size and their own extras; other types carry only the common
	 * fields.
	 */
	protected Annotation spAnnot2Annotation( SPAnnotation Annot ) {
		Annotation annotation = new Annotation(); 
		annotation.setAuthorName(Annot.getTitle());
		annotation.setCreateTime(Annot.getCreationDate());
		annotation.setCurDateTime(Annot.getModifiedDate());
		annotation.setPageNo(String.valueOf(Annot.getPageIndex()));

		SPRect rect = Annot.getRect();
    	annotation.setX(String.valueOf(rect.llx));
    	annotation.setY(String.valueOf(rect.lly));

		long an = Annot.getType();
		if( an == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal() ) {
			annotation.setStyleName("Text");
			annotation.setAnnoContent(Annot.getContents());
			annotation.setWidth(String.valueOf(rect.width()));
	        annotation.setHeight(String.valueOf(rect.height()));
		} else if( an == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal() ) {
			String filename = "";
			// The sound file name comes from the "filename" entry of the annotation's JSON info.
			// If that info does not parse, the name stays an empty string.
			String info = Annot.getAnnotInfo();

			try {
				JSONObject jsonObject = new JSONObject(info);
				filename = jsonObject.optString("filename");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			annotation.setUnType(filename);
			annotation.setStyleName("Sound");

 	        System.out.println("====sound rect: (" + rect.llx + ", " + rect.lly + ", " + rect.urx + ", " + rect.ury + ")");
	        annotation.setWidth(String.valueOf(rect.width()));
	        annotation.setHeight(String.valueOf(rect.height()));
	        annotation.setSoundData(Annot.getAnnotSound());
	        annotation.setSoundRate(Annot.getAnnotSoundRate());
	        annotation.setSoundChannels(Annot.getAnnotSoundChannels());
	        System.out.println("====sound channels: " + Annot.getAnnotSoundChannels());
	        annotation.setSoundBitspersample(Annot.getAnnotSoundBitspersample());
		} else if (an == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal() ) {
			annotation.setStyleName("FreeText");
			annotation.setWidth(String.valueOf(rect.width()));
	        annotation.setHeight(String.valueOf(rect.height()));
	        annotation.setAnnoContent(Annot.getContents());
	        annotation.setAnnotFontColor(Annot.getFontColor());
	        annotation.setAnnotFontSize((int) Annot.getFontSize());
		} else if (an == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal() ) {
			annotation.setStyleName("Stamp");
			annotation.setWidth(String.valueOf(rect.width()));
	        annotation.setHeight(String.valueOf(rect.height()));
	        annotation.setUniqueName(Annot.getUniqueName());
	        annotation.setAnnotInfo(Annot.getAnnotInfo());
            String srcStampAP = Annot.getSrcStampAP();
            // A stamp with no source appearance is rendered to a PNG under tempsignatures. The
            // file name is the formatted time followed by three random numbers from 0 to 99, so
            // draws of 7, 42 and 5 add "7425". The path becomes the content only when
            // saveToPNGBySrc returns 0.
            if((srcStampAP==null)||((srcStampAP.equals("")))) {
            	String path = AlmetixConstant.FILEDIR_PATH+"/tempsignatures/";
            	String time = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
            	String pic = "";
            	Random random = new Random();
            	for(int index = 0;index < 3;index +=1)
            		pic += random.nextInt(100);
            	long result = 0;
            	String fileName = time+pic;
            	File f = new File(path);
            	if(!(f.exists()))
            		f.mkdirs();
            	result = Annot.saveToPNGBySrc(path+fileName);
				if(result==0){
					annotation.setAnnoContent(path+fileName);
					annotation.setPicTag(0);
				}
            } else 
                annotation.setAnnoContent(srcStampAP);
		}
		return annotation;
	}
	
	//封装成Json字符串
	protected String annotInfo2Json( String atype, String authorName, String filename, String keysn ) {
		String ret = "";
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("type", atype);
			jsonObject.put("author", authorName);
			jsonObject.put("customType", customType);
			jsonObject.put("filename", filename);
			if( keysn != null ){
				jsonObject.put("keySN", keysn);
			}
			
			ret = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Shows a dashed-style blue overlay around the annotation and a context menu next to it, then
	 * returns true. PDF annotation types outside the seven listed return false, and nothing is
	 * shown. The overlay and the menu both carry the annotation as their tag.
	 */
	public boolean handleMoveAnnotation(PointF pt, Object annotation){
		
		float f[] = new float[2];
		float ff[] = new float[2];
		RectF fr = new RectF();
		int pgIndex[] = new int[1];
		long at = 0;
		if (mDocType == SPView.DocType.PDF) {
	      SPAnnotation Annot = (SPAnnotation)annotation;
		  SPRect rect = Annot.getRect();
		  at = Annot.getType();
	      if( at == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_LINE.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal() ||
			at == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {		  	
		  }
	      else {
		    return false;
	  	  }
	  	  	
	  	  // Stops any running fling, so the page does not keep moving under the rectangle worked
	  	  // out from the current scroll.
	  	  pdfView.stopVelocity();				    
	  	  // In PDF user space llx,ury is the top-left corner and urx,lly the bottom-right. Both
	  	  // are turned into view coordinates and then shifted by the scroll to get overlay
	  	  // coordinates.
	  	  f[0] = rect.llx; f[1] = rect.ury;
	  	  ff[0] = rect.urx; ff[1] = rect.lly;
	  	  pgIndex[0] = Annot.getPageIndex();
	  	
	  	  System.out.println("====onLongpress annot:" + annotation);
	  	
	  	  pdfView.coordinateUserToView(pgIndex[0], f);		
		  pdfView.coordinateUserToView(pgIndex[0], ff);				
		  fr.set(f[0] - pdfView.getScrollX(), f[1] - pdfView.getScrollY(), 
				  ff[0] - pdfView.getScrollX(), ff[1] - pdfView.getScrollY());
		} else if (mDocType == SPView.DocType.OFD) {
          KgOfdAnnotation ofdAnnot = (KgOfdAnnotation)annotation; 
          
          pgIndex[0] = ofdAnnot.getPageIndex();
          
          // OFD annotations use the OFD_ANNOT menu type. Their rectangle array gives the two
          // corners in page coordinates, in the order x0, y0, x1, y1.
          at = SPAnnotsAdapter.OFD_ANNOT;
          
          float[] rectValue = ofdAnnot.getAnnotRect();
          System.out.println("====ofd annot rect:(" + rectValue[0] + ", " + rectValue[1] + ", " + rectValue[2] + ", " + rectValue[3] + ")");
          
          f[0] = rectValue[0];
          f[1] = rectValue[1];
          ff[0] = rectValue[2];
          ff[1] = rectValue[3];
          
          pdfView.coordinatePageToView(pgIndex[0], f);      
          pdfView.coordinatePageToView(pgIndex[0], ff);   
          System.out.println("====ofd annot convert rect:(" + f[0] + ", " + f[1] + ", " + ff[0] + ", " + ff[1] + ")");
          
          fr.set(f[0] - pdfView.getScrollX(), f[1] - pdfView.getScrollY(), 
                  ff[0] - pdfView.getScrollX(), ff[1] - pdfView.getScrollY());
		}
	  	
	  	// The page's bounds in view space. Drags are kept inside them after the same scroll shift.
	  	RectF fPgFr = pdfView.getPageViewBounds(pgIndex[0]);
		
		annotMoveView = new View(mContext){			
			Paint paint = createPaint();
		    PointF ptLast = new PointF();			
			boolean bMove=false;
			boolean bDown = false;
			RectF newRect = new RectF();

			Paint createPaint()
			{
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
		        paint.setStyle(Paint.Style.STROKE);
		        paint.setStrokeWidth(1);
		        paint.setColor(Color.BLUE);
		 
		        return paint;
			}
			
			public boolean onTouchEvent(MotionEvent event)
			{			
				super.onTouchEvent(event);
				performClick();
				
				float x = event.getX();
		        float y = event.getY();
		 
		        switch(event.getAction() & MotionEvent.ACTION_MASK)
		        {
		            case MotionEvent.ACTION_DOWN:
		            	if( !isCanMoveAnnot ) return true;
		            	
		            	annotMenuList.setVisibility(View.INVISIBLE);
		            	System.out.println("====menu invisible.");
		                // A touch outside the rectangle dismisses the overlay. The menu has
		                // already been hidden above.
		                if( !fr.contains(x, y) ) {
		                	rootLayout.removeView(annotMoveView);
		                	System.out.println("====remove view.");
		                	annotMoveView = null;
		                	return true;
		                }
		                
		                ptLast.set(x, y);
		                bDown = true;
		                break;
		 
		            case MotionEvent.ACTION_UP:
		                // A move is committed only when the drag began inside the rectangle. For
		                // PDF the author check must pass. The new rectangle is converted in place
		                // to user space and stored in the order left, bottom, right, top. OFD only
		                // shows a toast. In every case the overlay is removed.
		                if (bMove && bDown)
		                {
		                	bMove = false;
		                	bDown = false;
		                	if (mDocType == SPView.DocType.PDF) {
    		                	SPAnnotation Annot = (SPAnnotation)getTag();		                	
    		                	if (Annot.getTitle().equals(mUserName)) {
    		                		fr.left = newRect.left; fr.top = newRect.top;
        		                	fr.right = newRect.right; fr.bottom = newRect.bottom;
        		                	pdfView.coordinateViewToUser(pgIndex[0], newRect);
        		                	Annot.setRect(new float[] { newRect.left, newRect.bottom, newRect.right, newRect.top });
        		                	pdfDoc.refreshPage(pgIndex[0], false);
        		                	pdfView.refresh(pgIndex[0]);
    		                	} else {
    		                	  ToastUtils.showToast(mContext, SPStringConstant.NO_LIMIT_EDIT_ANNOT);
    		                	}
		                	} else if (mDocType == SPView.DocType.OFD) {
		                      ToastUtils.showToast(mContext, "暂不支持ofd文档移动批注功能。");
		                    }
		                	
		                	rootLayout.removeView(annotMoveView);
		                	annotMoveView = null;
		                }
		                
		                break;
		 
		            case MotionEvent.ACTION_MOVE:
		            	if( !isCanMoveAnnot ) {
		                	bMove = false;
		                	return true;
		                }
		            	
		                bMove = true;		                
		                // The offset is measured from the down point, because ptLast is set only
		                // on ACTION_DOWN.
		                float left = fr.left + x - ptLast.x;
		                float top = fr.top + y - ptLast.y;
		                float right = fr.right + x - ptLast.x;	
		                float bottom = fr.bottom + y - ptLast.y;		                
		                
		                // Each edge is clamped to the scrolled page bounds while the original
		                // width or height is kept. For example fr.left=100 dragged by -70 gives
		                // 30; with the page edge at 40 it becomes left=40 and right=40+width.
		                if( left < fPgFr.left - pdfView.getScrollX() ){
		                	left = fPgFr.left - pdfView.getScrollX();
		                	right = left + fr.width();
		                }
		                
		                if( right > fPgFr.right - pdfView.getScrollX() ){
		                	right = fPgFr.right - pdfView.getScrollX();
		                	left = right - fr.width();
		                }
		                
		                if( top < fPgFr.top - pdfView.getScrollY() ){
		                	top = fPgFr.top - pdfView.getScrollY();
		                	bottom = top + fr.height();
		                }
		                
		                if( bottom > fPgFr.bottom - pdfView.getScrollY() ){
		                	bottom = fPgFr.bottom - pdfView.getScrollY();
		                	top = bottom - fr.height();
		                }
		                
		                newRect.set(left, top, right, bottom);		                
		                invalidate();
		                break;
		        }
		        
		        return true;
			}
			
			public boolean performClick()
			{
				
				return super.performClick();
			}
			
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				
				canvas.drawRect(fr, paint);
				canvas.drawCircle(fr.left, fr.top, 3, paint);
				canvas.drawCircle(fr.left, fr.bottom, 3, paint);
				canvas.drawCircle(fr.right, fr.top, 3, paint);
				canvas.drawCircle(fr.right, fr.bottom, 3, paint);
				
				if( bMove ){
					canvas.drawRect(newRect, paint);
					canvas.drawCircle(newRect.left, newRect.top, 3, paint);
					canvas.drawCircle(newRect.left, newRect.bottom, 3, paint);
					canvas.drawCircle(newRect.right, newRect.top, 3, paint);
					canvas.drawCircle(newRect.right, newRect.bottom, 3, paint);
				}		
			}
		};
		
		annotMoveView.setTag(annotation);		
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		annotMoveView.setLayoutParams(blp);
		rootLayout.addView(annotMoveView);
		
		// The menu items depend on the annotation type, or on OFD_ANNOT for OFD.
		SPAnnotsAdapter adapter = new SPAnnotsAdapter(mContext, at);			
		annotMenuList.setAdapter(adapter);		
		
		annotMenuList.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)annotMenuList.getLayoutParams(); 		
		// Measuring with zero specs (UNSPECIFIED) gives the menu's natural size, which the
		// placement below needs.
		annotMenuList.measure(0, 0);
		int w = annotMenuList.getMeasuredWidth();
		int h = annotMenuList.getMeasuredHeight();
		
		//下方空间不足
		if( ff[1] + h >= pdfView.getScrollY() + getHeight() ){
			int l = (int)f[0] + (int)(ff[0] - f[0])/2 - 20 - pdfView.getScrollX();
			int t = (int)f[1] - pdfView.getScrollY() - 2 - h;
			
			rlp.setMargins(Math.min( Math.max(l, 0), getWidth() - w ), 
					t, 0, 0);
		}
		else{
			int l = (int)f[0] + (int)(ff[0] - f[0])/2 - 20 - pdfView.getScrollX();
			int t = (int)ff[1] - pdfView.getScrollY() + 2;
			
			rlp.setMargins(Math.min( Math.max(l, 0), getWidth() - w ), 
					t, 0, 0);
		}
		
		annotMenuList.setLayoutParams(rlp);
		annotMenuList.setTag(annotation);
		annotMenuList.bringToFront();
		
		return true;
	}
	
	//计算操作菜单位置
	private int[] computeMenuPosition( RectF rectF, View menuView ){
		int ret[] = new int[2];
		
		int w = (int)(rectF.right - rectF.left);
		int h = (int)(rectF.bottom - rectF.top);
		int screenW = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenH = mContext.getResources().getDisplayMetrics().heightPixels;
		
		menuView.measure(0, 0);
		int mw = menuView.getMeasuredWidth(), mh = menuView.getMeasuredHeight();				
		boolean bUpDown = screenH - rectF.top - h < mh;
		
		if( bUpDown ){ //显示在上方
			//水平方向：
			if( mw > w ){
				int xx = (mw - w)/2;
				int x = (int)rectF.left - xx;
				ret[0] = x < 0 ? 10 : x;
			}
			else{
				int xx = (w - mw)/2;
				int x = (int)rectF.left + xx;
				ret[0] = x < 0 ? 10 : x;
			}
			
			//垂直方向：
			ret[1] = (int)rectF.top - mh;
		}
		else{ //显示在下方
			if( mw > w ){
				int xx = (mw - w)/2;
				int x = (int)rectF.left - xx;
				ret[0] = x < 0 ? 10 : x;
			}
			else{
				int xx = (w - mw)/2;
				int x = (int)rectF.left + xx;
				ret[0] = x < 0 ? 10 : x;
			}
			
			ret[1] = (int)rectF.top + h;
		}
		
		return ret;
	}

	public boolean onSingleTapConfirmed(MotionEvent motionEvent)
	{
		System.out.println("====onSingleTapUp");
		// Taps less than 500 ms after the last handled tap are swallowed and do not move
		// lastTapTime. With a handled tap at 1000, taps at 1300 and 1600 are ignored and handled:
		// 300 ms and 600 ms after it.
		if( motionEvent.getEventTime() - lastTapTime < 500 ){
			return true;
		}
		
		if( signListView.getVisibility() == View.VISIBLE ){
			signListView.setVisibility(View.INVISIBLE);
		}
		
		if( annotMenuList.getVisibility() == View.VISIBLE ){
			annotMenuList.setVisibility(View.INVISIBLE);
		}
		
		lastTapTime = motionEvent.getEventTime();	
		PointF pf = new PointF( motionEvent.getX(), motionEvent.getY() );
		
		boolean isReturn = false;
		
		// Annotation-adding mode takes priority over every hit test and always consumes the tap.
		if( !isAnnotation && !isSound) {
			if (mDocType == SPView.DocType.PDF) {
			  SPAnnotation Annot = pdfView.annotationOnTouch(pf);
			  if( Annot != null ) {
				  long an = Annot.getType();
				  if (!isHideAnnotToast) {
					  ToastUtils.showToast(mContext, "用户名：" + Annot.getTitle() + "\n创建时间：" + Annot.getCreationDate());
				  }
				    // A tap on a signature widget is remembered in selectedAnnotation even when no
				    // signature listener is set, so a later request 1002 can sign it.
				    if (an == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal()) {
					   if (Annot.getAssociatedField().getType() == SPFields.FieldType.SIGNATURE.ordinal()) {
						 selectedAnnotation = Annot;
						 if (mOnClickSignatureListener != null) {
							  isReturn = true;
							  mOnClickSignatureListener.onClickSignature(Annot);
						  }
					  }
				    } else if (an == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {
					  if (showAnnotListener != null) {
						  isReturn = true;
						  Annotation annotation = spAnnot2Annotation(Annot);
						  showAnnotListener.onTouchTextAnnot(annotation);
					   }
				    } else if (an == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()) {
					  if (showAnnotListener != null) {
						  isReturn = true;
						  Annotation annotation = spAnnot2Annotation(Annot);
						  showAnnotListener.onTouchSoundAnnot(annotation);
					   }
				    } else if (an == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
					  if (showAnnotListener != null) {
						  isReturn = true;
						  Annotation annotation = spAnnot2Annotation(Annot);
						  showAnnotListener.onTouchFreeTextAnnot(annotation);
					   }
				    } else {
					  // Annotations whose subtype is the seal string are passed to the signature
					  // listener as well.
					  if (!TextUtils.isEmpty(Annot.getSubtype()) && Annot.getSubtype().equals("GoldGrid:AddSeal")) {
						  if (mOnClickSignatureListener != null) {
							  isReturn = true;
							  mOnClickSignatureListener.onClickSignature(Annot);
						  }
					   }
				    }
			   }
			  
			  // The field hit is tested separately from the annotation. The result of
			  // invokeFormFieldCheck replaces any earlier isReturn value.
			  SPField field = pdfView.fieldOnTouch(new PointF(motionEvent.getX(), motionEvent.getY()));
			  if (field != null) {
                if (mOnFieldTouchListener != null) {
                  Field mfield = new Field();
                  mfield.setFieldName(field.getName());
                  mfield.setFieldType(String.valueOf(field.getType()));
                  mfield.setFieldValue(field.getValue());
                  mfield.setPageNo(String.valueOf(field.getPageIndex()));

                  SPRect rect = field.getRect();
                  mfield.setX(String.valueOf(rect.llx));
                  mfield.setY(String.valueOf(rect.lly));
                  mfield.setWidth(String.valueOf(rect.width()));
                  mfield.setHeight(String.valueOf(rect.height()));
                  mOnFieldTouchListener.onFieldTouch(mfield, new PointF(motionEvent.getX(), motionEvent.getY()));
                }

                isReturn = invokeFormFieldCheck(motionEvent.getX(), motionEvent.getY(), field);
              }
			  
			  // The gesture listener gets the last word. It receives the annotation's type, or -1
			  // and null when none was hit, and a true answer ends the method at once.
			  if( Annot != null ) {
				  if( mOnViewGestureListener != null ){					  
					  Annotation annotation = spAnnot2Annotation(Annot);
					  isReturn = mOnViewGestureListener.onSingleTapUp(motionEvent, (int)Annot.getType(), annotation);
					  
					  if( isReturn ) return isReturn;
				  }
			  } else {
				  if( mOnViewGestureListener != null ){
					  isReturn = mOnViewGestureListener.onSingleTapUp(motionEvent, -1, null);
					  
					  if( isReturn ) return isReturn;
				  }
			  }
			} else if (mDocType == SPView.DocType.OFD) {
			  
			  // For OFD, a tapped annotation only shows its author and creation time. A signature
			  // under the tap goes to the signature listener and consumes the tap even if no
			  // listener is set.
			  int pgIndex = pdfView.pageIndexFromPoint(pf);
			  
			  KgOfdAnnotation ofdAnnot = pdfView.ofdAnnotationOnTouch(pf);
			  if( ofdAnnot != null ) {
                ToastUtils.showToast(mContext, "用户名：" + ofdAnnot.getTitle() + "\n创建时间：" + ofdAnnot.getCreationDate());
                isReturn = true;
              }
			  
			  KgOfdSignature ofdSign = ofdDoc.signatureFromPoint(pgIndex, (int)pf.x, (int)pf.y);
			  if (ofdSign != null) {
			    if (mOnClickSignatureListener != null) {
			      mOnClickSignatureListener.onClickOFDSignature(ofdSign);
			    }
			    isReturn = true;
			  }
			}
		} else {
		  if( addAnnotListener != null ){
            addAnnotListener.onTouch(pf.x, pf.y );
		  }
		  return true;
		}
		
		if( isReturn ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Read-only fields, disabled form filling, and field types other than text, combo box, list
	 * box, radio and check return false. Text fields get an inline editor, and combo and list
	 * boxes get a view that removes itself when closed. Radio and check buttons are toggled and
	 * their page is redrawn. Every branch that acts returns true.
	 */
	public boolean invokeFormFieldCheck(float x, float y, SPField curField) {
	  Log.d(LOG_TAG, "invokeFormFieldCheck(): called");
	  
	  if (curField != null) {
	      if (curField.isReadOnly()) {
	          return false;
	      } else if (formFillEnabled) {
              if (curField.getType() == SPFields.FieldType.TEXT.ordinal()) {
                  // 普通表单域编辑视图
                  Log.d(LOG_TAG, "invokeFormFieldCheck: click FieldType of TEXT!");
                  editFieldView = new SPFieldFromEditView(mContext, pdfView, pdfDoc, curField);
                  rootLayout.addView(editFieldView);
                  return true;
              } else if (curField.getType() == SPFields.FieldType.COMBOX.ordinal()) {
                  Log.d(LOG_TAG, "invokeFormFieldCheck: click ComboBox!");
                  
                  comboBoxView = new SPFieldListBoxView(mContext, pdfView, pdfDoc, curField);
                  comboBoxView.setCloseListBoxListener(new SPFieldListBoxView.ListBoxCloseListener() {
                    
                    @Override
                    public void closeListBox() {
                      rootLayout.removeView(comboBoxView);
                      comboBoxView = null;
                    }
                  });
                  rootLayout.addView(comboBoxView);
                  return true;
              } else if (curField.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
                  Log.d(LOG_TAG, "invokeFormFieldCheck: click ListBox!");
                  
                  listBoxView = new SPFieldListBoxView(mContext, pdfView, pdfDoc, curField);
                  listBoxView.setCloseListBoxListener(new SPFieldListBoxView.ListBoxCloseListener() {
                    
                    @Override
                    public void closeListBox() {
                      rootLayout.removeView(listBoxView);
                      listBoxView = null;
                    }
                  });
                  rootLayout.addView(listBoxView);
                  return true;
              } else if (curField.getType() == SPFields.FieldType.RADIO_BTN.ordinal()) {
                  Log.d(LOG_TAG, "invokeFormFieldCheck: click RADIO_BTN");

                  curField.checkButtonState();
                  pdfDoc.refreshPage(curField.getPageIndex(), false);
                  pdfView.refresh(curField.getPageIndex());
                  return true;
              } else if (curField.getType() == SPFields.FieldType.CHECK_BTN.ordinal()) {
                  Log.d(LOG_TAG, "invokeFormFieldCheck: click CHECK_BTN");

                  curField.checkButtonState();
                  pdfDoc.refreshPage(curField.getPageIndex(), false);
                  pdfView.refresh(curField.getPageIndex());
                  return true;
              }
          }
    }
	  return false;
	}

	/**
	 * Runs the check on an AsyncTask with a progress dialog. Only the "adbe.pkcs7.detached"
	 * subfilter, compared without case, is verified; any other subfilter returns a message
	 * containing its name. The listener gets success, text, and a code of 0 on success or -1
	 * otherwise.
	 */
	private void verifySignature(SPSignature signature) {
        final SPSignature sign = signature;
      new AsyncTask<Void, Integer, String>() {
          ProgressDialog progressDialog;
          long resultCode = -1;

          @Override
          protected String doInBackground(Void... params) {
              return verifyInBackground(params);
          }

          @Override
          protected void onPostExecute(String result) {
              showResult(result);
          }

          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              progressDialog = ProgressDialog.show(mContext, "", "正在验证...");
          }

          protected String verifyInBackground(Void... params) {
              String subfilter = sign.getSubFilter();
              String signC = "";
              String signResult = SPStringConstant.SIGN_VERIFY_1;
              String signResult2 = SPStringConstant.SIGN_VERIFY_2;

              if (subfilter.equalsIgnoreCase("adbe.pkcs7.detached")) {
                  int[] byteRange = sign.getByteRange();
                  byte[] signContent = sign.getSignatureContent();
                  // The signed bytes are read from the file named by pdfDoc.getFileName() using
                  // the signature's byte range. What is checked is the file on storage, not
                  // unsaved changes.
                  byte[] docData = sign.getByteFromRange(byteRange, pdfDoc.getFileName());
                  byte[] docDatahash = SignatureUtil.getInstance().digest(docData, docData.length);
                  int verify1 = SignatureUtil.getInstance().verifyP7SignData(signContent, docData);
                  int verify2 = SignatureUtil.getInstance().verifyP7SignData(signContent, docDatahash);
                  // The PKCS#7 data is checked against both the raw bytes and their digest, and
                  // either one passing counts as valid. Certificate entries 0 to 3 fill the
                  // issuer, the start and end of validity, and the subject.
                  if (verify1 == 0 || verify2 == 0) {
                      String[] certArray = SignatureUtil.getInstance().getSignatureCertificateInfo(signContent);
                      signC = "颁发者：" + certArray[0] + "\n有效期从" + certArray[1] + "到" + certArray[2] + "\n使用者：" + certArray[3];
                      resultCode = 0;
                  }
              } else {
                  return signResult + subfilter + signResult2;
              }

              return resultCode == 0 ? signC : SPStringConstant.SIGN_VERIFY_5;
          }

          protected void showResult(String result) {
              progressDialog.dismiss();
              System.out.println("====verify result: " + result);

              boolean success = resultCode == 0L;
              if (mOnVerifySignatureCompleteListener != null) {
                  mOnVerifySignatureCompleteListener.onVerifySignature(success, result,
                          (int) resultCode);
              }
          }
      }.execute();
    }
	
	/**
	 * Adds a full-size overlay where the user drags a rectangle for a new signature. Only one
	 * overlay exists at a time. If invokeSignDoc rejects the rectangle, the overlay stays so the
	 * user can draw again.
	 */
	public void OnBtnSignDocument(View view)
	{
		if( signRectView == null ){
			ToastUtils.showToast(mContext, SPStringConstant.SIGN_RECT_SEL);
			signRectView = new View(mContext){
				PointF startPoint = new PointF();
				PointF endPoint = new PointF();
				boolean bDrawing = false;
				Paint paint = createPaint();
 
		        private Paint createPaint()
		        {
		    		Paint paint = new Paint();
		    		paint.setAntiAlias(true);
		    		paint.setDither(true);
			        paint.setStyle(Paint.Style.STROKE);
			        paint.setStrokeWidth(1);
			        paint.setColor(Color.BLUE);
			 
			        return paint;
		    	}
		        
				public boolean onTouchEvent(MotionEvent event)
				{
					super.onTouchEvent(event);
					performClick();
					
					float x = event.getX();
			        float y = event.getY();
			 
			        switch(event.getAction() & MotionEvent.ACTION_MASK)
			        {
			            case MotionEvent.ACTION_DOWN:
			                startPoint.set(x, y);
			                endPoint.set(x, y);
			                bDrawing = true;
			                break;
			 
			            case MotionEvent.ACTION_UP:
			                endPoint.set(x, y);
			                bDrawing = false;
			                //回收视图
			                if( invokeSignDoc(startPoint, endPoint) ){
				                rootLayout.removeView(signRectView);
				                signRectView = null;
			                }
			                
			                break;
			 
			            case MotionEvent.ACTION_MOVE:
			                endPoint.set(x, y);
			                invalidate();
			                break;
			        }
			        
			        return true;
				}
				
				public boolean performClick()
				{
					
					return super.performClick();
				}
				
				protected void onDraw(Canvas canvas)
				{
					super.onDraw(canvas);
					
					// Corners are sorted before drawing, so a drag in any direction shows a proper
					// rectangle.
					if( bDrawing ){
						float left,right,top,bottom;						
						
						if( startPoint.x > endPoint.x ){
							left = endPoint.x;
							right = startPoint.x;
						}
						else{
							left = startPoint.x;
							right = endPoint.x;
						}
						
						if( startPoint.y > endPoint.y ){
							bottom = startPoint.y;
							top = endPoint.y;
						}
						else{
							top = startPoint.y;
							bottom = endPoint.y;
						}
						
						canvas.drawRect(left, top, right, bottom, paint);
					}
				}
			};
			
			rootLayout.addView(signRectView);
		}
	}

	/**
	 * Returns null when the asset cannot be opened. Otherwise the array is sized from available()
	 * and filled by a single read.
	 */
	byte[] readAssetBytes(String fileName) {
		byte b[] = null;
		try {
			final InputStream ips = mContext.getAssets().open(fileName);
			if( ips != null ){
				b = new byte[ips.available()];
				ips.read(b);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	public void Btn1_Test(View v){
	}
	
	public void Btnok_Test(View v){
	}
	
	/**
	 * startPoint and endPoint are converted in place to user space for the page under the start
	 * point, then sorted so start is the minimum corner. A negative page index returns false. So
	 * does a side shorter than 10 units: for example 8 wide shows the too-small toast.
	 */
	public boolean invokeSignDoc(PointF startPoint, PointF endPoint)
	{
		int pgIndex = pdfView.pageIndexFromPoint(startPoint);
		if( pgIndex < 0 ){
			return false;
		}
		
		pdfView.coordinateViewToUser(pgIndex, startPoint);
		pdfView.coordinateViewToUser(pgIndex, endPoint);
		if( startPoint.x > endPoint.x ){
			float x = startPoint.x;
			startPoint.x = endPoint.x;
			endPoint.x = x;
		}
		
		if( startPoint.y > endPoint.y ){
			float y = startPoint.y;
			startPoint.y = endPoint.y;
			endPoint.y = y;
		}
		
		if( endPoint.x - startPoint.x < 10 || endPoint.y - startPoint.y < 10 ){
			ToastUtils.showToast(mContext, SPStringConstant.SIGN_RECT_SMALL);
			return false;
		}
		
		byte[] pfxBuf = readAssetBytes("pdfsign.pfx");
		if( pfxBuf == null ){
			
			return false;
		}
		
		// The asset certificate is checked against its password before any UI opens. A verify
		// result of 1 means no certificate was found; any other non-zero value is reported as a
		// wrong password. Both return false.
		String signName = pdfDoc.verifyCertByePassword(pfxBuf, "PFX_PASSWORD_PLACEHOLDER");
		long verifyResult = pdfDoc.getVerifyResult();
		if( verifyResult != 0 ){
						
			AlertDialog dialog = alertBuilder.create();
		    dialog.setTitle("安全性验证");
		    if( verifyResult == 1 )
		      dialog.setMessage("未找到数字证书，请您检查是否安装数字证书");
		    else
		      dialog.setMessage("证书口令错误，请您重新操作");
		    dialog.show();
			
			return false;
		}
		
		// Packs the certificate, page, user-space rectangle and signer name, with request code
		// 1001 under "arg0", for SPSignDocViews. Its result later comes back through
		// onExecuteSignResult.
		Intent intent = new Intent();
		intent.putExtra("KeyFile", "pdfsign.pfx");
		intent.putExtra("KeyPwd", "PFX_PASSWORD_PLACEHOLDER");
		intent.putExtra("SignRect", new float[]
		{ startPoint.x, startPoint.y, endPoint.x, endPoint.y });
		intent.putExtra("SignPage", pgIndex);
		intent.putExtra("SignName", signName);
		intent.putExtra("arg0", 1001);
		signDocView = new SPSignDocViews(mContext, pdfView, this, intent);
		rootLayout.addView(signDocView);
		
		return true;
	}
	
	/**
	 * Creates a signature field on page index, named "Signature" plus the current signature count
	 * plus one, so two existing signatures give "Signature3". The image from bmpfile's bytes
	 * becomes the field's appearance, and the field is signed with the key asset. The signature
	 * object is freed and the page redrawn.
	 */
	void addSignatureField(int index, float[] rt, String keyfile, String keypwd,
			String bmpfile, String signName, float width, float height) {
		SPFields fields = pdfDoc.getFields();
		SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
		field.setName("Signature" + (fields.getSignatureCount() + 1));
		SPAnnotation annot = pdfDoc.getPages().getPage(index).addField(field);
		annot.setRect(rt);
		annot.setBlendMode("Multiply");
		annot.setFormAppearance(SPAnnotation.Appearance_Type.SIG, width, height,
				bmpfile.getBytes());
		SPSignature signature = field.createSignature();
		if (signature != null) {
			signature.setName(signName);
			signature.signSave("", readAssetBytes(keyfile), keypwd);
			signature.free();
		}
		pdfDoc.refreshPage(index, false);
		pdfView.refresh(index);
	}
	
	/**
	 * A result code of 0 counts as success. Request 1001 creates a new signature field from the
	 * extras, and request 1002 signs the field of selectedAnnotation, the signature field last
	 * tapped. The sign-document view is
	 * removed for any request or result code.
	 */
	public void onExecuteSignResult(int requestCode, int resultCode,
			Intent data)
	{
		// The extras read here are the ones the signing view fills. A missing SignRect or
		// SignResult leaves null values that reach addSignatureField.
		if( requestCode == 1001 ){
			if( resultCode == 0 ){
			  
			  ToastUtils.showToast(mContext, SPStringConstant.SIGN_SAVING);
			  	
			  String keyfile = data.getExtras().getString("KeyFile");
			  String keypwd = data.getExtras().getString("KeyPwd");
			  String bmpfile = data.getExtras().getString("SignResult");
			  String signName = data.getExtras().getString("SignName");
			  int pgIndex = data.getExtras().getInt("SignPage");
			  float[] rt = data.getExtras().getFloatArray("SignRect");
			  float width = data.getExtras().getFloat("FormWidth");
			  float height = data.getExtras().getFloat("FormHeight");
				
			  addSignatureField(pgIndex, rt, keyfile, keypwd, bmpfile, signName, width, height);
			}
		}
		else if( requestCode == 1002 ){
			if( resultCode == 0 ){
				ToastUtils.showToast(mContext, SPStringConstant.SIGN_SAVING);
				
				String keyfile = data.getExtras().getString("KeyFile");
				String keypwd = data.getExtras().getString("KeyPwd");
				String bmpfile = data.getExtras().getString("SignResult");
				String signName = data.getExtras().getString("SignName");
				int pgIndex = data.getExtras().getInt("SignPage");
				float width = data.getExtras().getFloat("FormWidth");
				float height = data.getExtras().getFloat("FormHeight");
				
				// selectedAnnotation must still be the tapped signature widget. Its field keeps
				// its existing rectangle, and only the appearance and signature are added.
				SPField field = selectedAnnotation.getAssociatedField();
				selectedAnnotation.setBlendMode("Multiply");
				selectedAnnotation.setFormAppearance(SPAnnotation.Appearance_Type.SIG, width, height, bmpfile.getBytes());
				SPSignature signature = field.createSignature();
				if( signature != null ){
					signature.setName(signName);
					signature.signSave("",readAssetBytes(keyfile),keypwd);
					signature.free();
				}			
				
				// The unsigned-field rectangles are recomputed before refreshUnsignedRect, so the
				// newly signed slot stops being marked.
				pdfDoc.getFields().getUnsignedFieldsRects(true);
				pdfDoc.refreshPage(pgIndex, false);
				pdfView.refresh(pgIndex);
				pdfView.refreshUnsignedRect(pgIndex);
			}
		}
		
		if( signDocView != null ){
			rootLayout.removeView(signDocView);
			signDocView = null;
		}
	}
	
	public void setOnViewTouchAddAnnotListener( OnViewTouchAddAnnotListener listener ){
		addAnnotListener = listener;
	}
	
	public void setOnViewTouchShowAnnotListener( OnViewTouchShowAnnotListener listener ){
		showAnnotListener = listener;
	}
	
	public void setOnFieldTouchListener( OnFieldTouchListener listener ){
		mOnFieldTouchListener = listener;
	}
	
	public void setOnViewGestureListener( OnViewGestureListener listener ){
		mOnViewGestureListener = listener;
	}
	
	/**
	 * Only reaches an existing pdfView and is not stored, so it must be called after showDocument.
	 */
	public void setOnPageChangeListener( OnPageChangeListener listener ){
		if( pdfView != null )
		  pdfView.setOnPageChangeListener(listener);
	}
	
	public void setOnHandwritingSavedListener( OnHandwritingSavedListener listener ){
		mOnHandwritingSavedListener = listener;
	}
	
	public void setOnClickSignatureListener( OnClickSignatureListener listener ){
		mOnClickSignatureListener = listener;
	}
	
	public void setOnVerifySignatureCompleteListener( OnVerifySignatureCompleteListener listener ){
		mOnVerifySignatureCompleteListener = listener;
	}
	
	public void setOnDeleteSignatureCompleteListener( OnDeleteSignatureListener listener ){
		mOnDeleteSignatureCompleteListener = listener;
	}
	
	public void setOnLongPressDeleteListener( OnLongPressDeleteListener listener ){
		mOnLongPressDeleteListener = listener;
	}

	public void setHighlightField(boolean highlight) {
		highlightField = highlight;
	}
	
	/**
	 * Also passed to pdfView when it exists. Together with doubleClickZoom, this flag gates
	 * double-tap zoom.
	 */
	public void setZoomState(boolean state){
		zoomState = state;
		if(pdfView!=null){
			pdfView.setZoomState(state);
		}
	}
	
	public void setDoubleClickZoomValue(float value){
		doubleClickZoomValue = value;
	}
	
	public void isDoubleClickZoom(boolean isZoom){
		doubleClickZoom = isZoom;
	}
	
	public boolean isFormFillEnabled() {
		return formFillEnabled;
	}
	
	public void setFormFillEnabled(boolean enabled) {
		this.formFillEnabled = enabled;
	}
	
	/**
	 * Joins the entries as "key=value\r\n" lines in the map's key order, encodes the text as
	 * UTF-16LE, and base64-encodes it with the given table. verifySealAnnotation sets the same
	 * table string before decoding base info. Returns null if encoding throws.
	 */
	protected String map2String( Map<String, String> map ){	
		KGBase64 base64 = new KGBase64();
        SignatureUtil.getInstance();
        String strTable = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		base64.setBase64Table(strTable);
		
		try {
			StringBuilder sb = new StringBuilder();
		
			for( String key : map.keySet() ){
				sb.append(key + "=" + map.get(key));
				sb.append("\r\n");
			}
			
			String baseInfo = base64.encode(sb.toString().getBytes("UTF-16LE"));
			Log.d(LOG_TAG, "baseInfo1: " + baseInfo);
			return baseInfo;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Parses plain "key=value" lines split on CRLF; it does not base64-decode. Each line is split
	 * at its first "=", so "a=b=c" gives key "a" and value "b=c". Lines without "=" are skipped,
	 * later duplicate keys overwrite earlier ones, and an empty or null input returns null.
	 */
	protected Map<String, String> string2Map( String baseInfo ){
		if( TextUtils.isEmpty(baseInfo) ){
			return null;
		}

		Map<String, String> ret = new HashMap<String, String>();
		String strs[] = baseInfo.split("\r\n");
		for( int i = 0; i < strs.length; i++ ){
			int pos = strs[i].indexOf("=");
			if (pos != -1) {
				ret.put(strs[i].substring(0, pos), strs[i].substring(pos + 1) );
			}
		}

		return ret;
	}
	
	/**
	 * Walks each page's linked annotation list from loadAnnotation through getNext and gathers
	 * every annotation in page order.
	 */
	protected ArrayList<SPAnnotation> getAllAnnotation() {
		ArrayList<SPAnnotation> annotArray = new ArrayList<SPAnnotation>();
		
		int pageCount = (int)pdfDoc.getPages().getCount();
		for( int i = 0; i < pageCount; i++ ){
			SPAnnotation firstAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
			SPAnnotation nextAnnot = firstAnnot;
			while( nextAnnot != null ){
				annotArray.add(nextAnnot);
				nextAnnot = nextAnnot.getNext();
			}
		}
		
		return annotArray;
	}
	
	/**
	 * Collects the strokes on the calling thread, which clears the handwriting layer, and then
	 * stamps them on an AsyncTask. Returns the number of pages with strokes, or 0 when there is
	 * nothing to save, in which case no task or dialog starts. When it finishes, the layer is
	 * removed, affected pages are redrawn if refresh is true, and the listener is called with
	 * null.
	 */
	public int doSaveVectorEBHandwriteInfoTask(final boolean refresh, final boolean isExport) {
		SparseArray<ExportData[]> array = getPennableLayoutData();
		AsyncTask<SparseArray<ExportData[]>, Integer, LinkedList<SPHandwritingInfo>> task = new AsyncTask<SparseArray<ExportData[]>, Integer, LinkedList<SPHandwritingInfo>>() {
			ProgressDialog progressDialog;

			@Override
			protected LinkedList<SPHandwritingInfo> doInBackground(SparseArray<ExportData[]>... params) {
				return saveInBackground(params);
			}

			@Override
			protected void onPostExecute(LinkedList<SPHandwritingInfo> result) {
				finishSave(result);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				updateProgress(values);
			}

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
				super.onPreExecute();
			}

			protected LinkedList<SPHandwritingInfo> saveInBackground(SparseArray<ExportData[]>... params) {
				SparseArray<ExportData[]> array = params[0];
				LinkedList<SPHandwritingInfo> handwritingInfos = saveEBHandwriteSubFun(array, isExport);
				// Reset after saving, so the next size change differs from the last scale and is
				// applied to a fresh layer.
				lastSizeScale = 0;
				return handwritingInfos;
			}

			protected void updateProgress(Integer... values) {
				super.onProgressUpdate(values);
			}

			protected void finishSave(LinkedList<SPHandwritingInfo> result) {
				super.onPostExecute(result);

				progressDialog.dismiss();

				if (mPennableLayout != null) {
					rootLayout.removeView(mPennableLayout);
					mPennableLayout = null;
				}

				if (result.size() != 0 && refresh) {
					for (int i = 0; i < result.size(); i++) {
						pdfView.refresh(result.get(i).getPageIndex());
					}
				}

				if (mOnHandwritingSavedListener != null) {
					mOnHandwritingSavedListener.onHandwritingSaved(null);
				}
			}
		};
		
		if (array == null || array.size() == 0 )
			return 0;

		task.execute(array);
		return array.size();
	}

	/**
	 * Same steps as the task version but synchronous on the calling thread, and no
	 * saved-handwriting listener is called.
	 */
	public void doSaveVectorEB(boolean refresh, boolean isExport){
		SparseArray<ExportData[]> array = getPennableLayoutData();
		if (array == null || array.size() == 0 )
			return;
		
		LinkedList<SPHandwritingInfo> handwritingInfos = saveEBHandwriteSubFun(array, isExport);
		if (mPennableLayout != null) {
			rootLayout.removeView(mPennableLayout);
			mPennableLayout = null;
		}

		if (handwritingInfos.size() != 0 && refresh) {
			for (int i = 0; i < handwritingInfos.size(); i++) {
				pdfView.refresh(handwritingInfos.get(i).getPageIndex());
			}
		}
		
		lastSizeScale = 0;
	}

	/**
	 * Returns null unless a handwriting layer exists with changed data. It keeps the current view
	 * transform, switches the layer to identity so exported points are untransformed, and exports
	 * the strokes that intersect each page's bounds, keyed by page index. It then clears the layer
	 * and restores the kept transform. The result may be empty when no strokes touch a page.
	 */
	public SparseArray<ExportData[]> getPennableLayoutData() {
		Matrix matrixNow = new Matrix();
		if (mPennableLayout != null && mPennableLayout.isDataModified()) {
			mPennableLayout.getTransform().getViewTransform(matrixNow);
			mPennableLayout.setTransform(new Matrix());
			mPennableLayout.getTransform().setExportTransform(new Matrix());
			Matrix m2 = new Matrix();
			float[] v2 = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
			m2.setValues(v2);
			mPennableLayout.setTransform(m2);

			int pageCount = (int) pdfDoc.getPages().getCount();
			SparseArray<ExportData[]> array = new SparseArray<ExportData[]>();
			for (int i = 0; i < pageCount; i++) {
				RectF rf = pdfView.getPageView1fBounds(i);
				if (mPennableLayout.select(rf,
						PennableLayout.SelectMode.INTERSECT).length == 0) {
					continue;
				}
				Log.i(LOG_TAG,"====getPennableLayoutData page: " + i + " rectF:" + rf);
				array.put(i, mPennableLayout.exportData(rf));
			}
			mPennableLayout.clear();
			mPennableLayout.setTransform(matrixNow);
			return array;
		}
		return null;
	}

	public LinkedList<SPHandwritingInfo> saveEBHandwriteSubFun(SparseArray<ExportData[]> array, boolean isExport){
		if (array == null || array.size() == 0 )
			return null;
		
		// Points are scaled by the last size scale but never shrunk. After a reset lastSizeScale
		// is 0, so the scale is 1; at 1.5 every coordinate is multiplied by 1.5 before the page's
		// left and top are subtracted.
		float scale = Math.max(lastSizeScale, 1);
		Log.i(LOG_TAG,"====getPennableLayoutData scale:" + scale);
		LinkedList<SPHandwritingInfo> handwritingInfos = new LinkedList<SPHandwritingInfo>();			
		for (int p = 0; p < array.size(); p++) {
			String info = annotInfo2Json("Stamp", mUserName, "", null);
			// One handwriting record per page, labelled with a "Stamp" JSON info. Pen width and
			// colour are set from each export entry before its points are added.
			SPHandwritingInfo spHandwritingInfo = new SPHandwritingInfo(pdfView, array.keyAt(p), false, mUserName,mUniqueName, info, isExport);
			RectF rf = pdfView.getPageView1fBounds(array.keyAt(p));
			ExportData pages[] = array.valueAt(p);
			for (int i = 0; i < pages.length; i++) {
				ExportData d = pages[i];
				int pencolor = d.getColor();
				spHandwritingInfo.setPenWidth(d.getWidth());
				spHandwritingInfo.setPenColor(pencolor);
				Strokes strokes = (Strokes) d.getData();								
				// Points are stored as x,y pairs, and the pressure for a pair is at index (j+1)/2.
				// Flag 0 marks the first point, 1 the last and 2 the ones between. For 6 values
				// that gives 0, 2, 1, and a single point ends up with flag 1 because the last
				// check overrides.
				for (int j = 0; j < strokes.getPoints().length - 1; j += 2) {
					float pointX = strokes.getPoints()[j] * scale - rf.left;
					float pointY = strokes.getPoints()[j + 1] * scale- rf.top;
					int flag = 2;
					if (j == 0) {
						flag = 0;
					}
					if(j==strokes.getPoints().length-2){
						flag = 1;
					}
					SPTimedPoint point = new SPTimedPoint(
							pointX, pointY,
							strokes.getPressures()[(j + 1) / 2], flag, 2);
					spHandwritingInfo.addPoint(point, flag);
				}
			}
			handwritingInfos.add(spHandwritingInfo);
		}
		//手写信息，加盖印章
		if (handwritingInfos.size()!=0) {
			SPHandwritingUtils utils = new SPHandwritingUtils(pdfView,handwritingInfos);
			utils.saveHandwriting();
		}
		return handwritingInfos;
	}
	
	/**
	 * Reports 3005 for a null annotation and 3006 for a non-widget or a non-signature field.
	 * Seal-subtype annotations go to verifySealAnnotation and signature widgets to
	 * verifySignature. Results arrive later through the verify listener.
	 */
	public void doVerifySignature(SPAnnotation annot) {
		
		if( annot == null ){
			if( mOnVerifySignatureCompleteListener != null ){
				mOnVerifySignatureCompleteListener.onVerifySignature(false, null, 3005);
			}
			
			return;
		}
		
		if( annot.getSubtype().equals("GoldGrid:AddSeal") ){
			verifySealAnnotation(annot);
		}
		else{
    		if( annot.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal() ){
    			if( mOnVerifySignatureCompleteListener != null ){
    				mOnVerifySignatureCompleteListener.onVerifySignature(false, null, 3006);
    			}
    			
    			return;
    		}
    		
    		SPField field = annot.getAssociatedField();
    		if( field.getType() != SPFields.FieldType.SIGNATURE.ordinal() ){
    			if( mOnVerifySignatureCompleteListener != null ){
    				mOnVerifySignatureCompleteListener.onVerifySignature(false, null, 3006);
    			}
    			
    			return;
    		}
    		
    		SPSignature sign = field.getSignature();
    		verifySignature(sign);
		}
	}	
	
	/**
	 * Recomputes the document hash and compares it with the seal's base info, decoded with the
	 * same base64 table and as UTF-16LE. The seal state is set on this seal and on every seal that
	 * shares its non-empty batch ID. Collected pages are redrawn on the UI thread, and the
	 * listener gets the state, the base info (empty when not verified), and 0, or 3004 after an
	 * exception.
	 */
	private void verifySealAnnotation( SPAnnotation annot ){
		final SPAnnotation an = annot;
		
		new AsyncTask<Void, Integer, Integer>(){
			ProgressDialog progressDialog;
			String deviceInfo = null;
			String hash = null;
			String baseInfo = null;
			ArrayList<Integer> refreshPageIndex = new ArrayList<Integer>();
			boolean bVerify = false;
			
			@Override
			protected Integer doInBackground(Void... params) {
			    return verifyInBackground(params);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
			    showResult(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在验证签章...");
			}
			
			protected Integer verifyInBackground(Void... params) {
				try {
                    SPAnnotation annot = an;
                    int total_kgSubVersion = annot.getKGSubVersion();
                    int kg_flags = annot.getKGFlags();
                    System.out.println("====subversion:" + total_kgSubVersion);
                    System.out.println("====kgflags:" + kg_flags);
                    hash = SignatureUtil.getInstance().getKGHash(pdfDoc);
                    System.out.println("====old hash:" + hash);

                    KGBase64 base64 = new KGBase64();
                    SignatureUtil.getInstance();
                    String strTable = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
                    base64.setBase64Table(strTable);

                    int pgIndex = annot.getPageIndex();
                    byte[] base = annot.getAnnotBaseInfo();
                    if (base != null) {
                        baseInfo = new String(base64.decode(base), "UTF-16LE");
                    }
                    
                    // Version -1 passes when the base info contains the hash. Other versions pass
                    // only when the flags equal 1 and the stored new hash also equals the
                    // recomputed one. Any other flag value leaves the seal unverified.
                    if (total_kgSubVersion == -1) {
                        if (baseInfo != null) {
                            if (baseInfo.contains(hash)) {
                                bVerify = true;
                            }
                        }
                    } else {
                        if (kg_flags == 1) {
                            String oldEncry = annot.getKGNewHash();
                            System.out.println("====newhash get:" + oldEncry);
                            String encry = SignatureUtil.getInstance().getKGNewHash(hash, pdfDoc, annot, base);
                            System.out.println("====newhash new:" + encry);
                            if (baseInfo != null) {
                                if (baseInfo.contains(hash) && oldEncry.equals(encry)) {
                                    bVerify = true;
                                }
                            }
                        }
                    }
                    
                    annot.setKGSealState(bVerify);
                    String batchID = annot.getAnnotBatchID();
                    // The same page can be added several times when several seals in a batch share
                    // it, so it is then refreshed several times.
                    refreshPageIndex.add(pgIndex);
                    if (!TextUtils.isEmpty(batchID)) {
                        ArrayList<SPAnnotation> annots = getAllAnnotation();
                        for (int i = 0; i < annots.size(); i++) {
                            SPAnnotation annotation = annots.get(i);
                            if (annotation.getSubtype().equals("GoldGrid:AddSeal")) {
                                String id = annotation.getAnnotBatchID();
                                if (!TextUtils.isEmpty(id) && id.equals(batchID)) {
                                    System.out.println("nativeAnnotSetKGSealState 18 rect page num: "
                                            + annotation.getPageIndex());
                                    annotation.setKGSealState(bVerify);
                                    System.out.println("native fun end");
                                    refreshPageIndex.add(annotation.getPageIndex());
                                }
                            }
                        }
                    }
                    
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
				return 3004;
			}
			
			protected void showResult(Integer result) {
	            super.onPostExecute(result);
	            progressDialog.dismiss();
	            if (refreshPageIndex.size() != 0) {
	                for (int i = 0; i < refreshPageIndex.size(); i++) {
	                    pdfDoc.refreshPage(refreshPageIndex.get(i), false);
	                    pdfView.refresh(refreshPageIndex.get(i));
	                }
	            }
	            
	            if (!bVerify) {
	              baseInfo = "";
	            }
	            
	            if (mOnVerifySignatureCompleteListener != null) {
	                mOnVerifySignatureCompleteListener.onVerifySignature(bVerify, baseInfo, result);
	            }
	        }
		}.execute();
	}
	
	/**
	 * Uses the same 3005 and 3006 checks as doVerifySignature. Seals are deleted asynchronously;
	 * signature widgets are deleted at once, field first and then annotation, followed by
	 * refreshing the unsigned rectangles and the page, and code 0.
	 */
	public void doDeleteSignature(SPAnnotation annot) {
		
		if( annot == null ){
			if( mOnDeleteSignatureCompleteListener != null ){
				mOnDeleteSignatureCompleteListener.onDeleteSignature(3005);
			}
			
			return;
		}
		
		if( annot.getSubtype().equals("GoldGrid:AddSeal") ){
			deleteSealAnnotation(annot);
		}
		else{
			if( annot.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal() ){
				if( mOnDeleteSignatureCompleteListener != null ){
					mOnDeleteSignatureCompleteListener.onDeleteSignature(3006);
				}
				
				return;
			}
			
			SPField field = annot.getAssociatedField();
			if( field.getType() != SPFields.FieldType.SIGNATURE.ordinal() ){
				if( mOnDeleteSignatureCompleteListener != null ){
					mOnDeleteSignatureCompleteListener.onDeleteSignature(3006);
				}
				
				return;
			}
			
		    int pageIndex = field.getPageIndex();			
			field.delete();
            annot.delete();
			if( pageIndex >= 0 ){							
				pdfDoc.getFields().getUnsignedFieldsRects(true);
				pdfView.refreshUnsignedRect(pageIndex);
				pdfDoc.refreshPage(pageIndex, false);
				pdfView.refresh(pageIndex);
			}
				
			if( mOnDeleteSignatureCompleteListener != null ){
				mOnDeleteSignatureCompleteListener.onDeleteSignature(0);
			}
		}
	}
	
	/**
	 * With a non-empty batch ID, every seal sharing that ID is deleted page by page: each page's
	 * list is walked first and the matches are deleted only after the walk. The result is true if
	 * any page had a match; a batch spanning pages 0 and 2 gives refresh indices [0, 2]. Without a
	 * batch ID only this seal is deleted and the result is true. The listener gets 0 for true and
	 * 3004 for false.
	 */
	private void deleteSealAnnotation( SPAnnotation an ){
		final SPAnnotation anArr[] = { an };
		
		new AsyncTask<SPAnnotation, Integer, Boolean>(){
			ProgressDialog progressDialog;
			ArrayList<Integer> refreshPageIndex = new ArrayList<Integer>();
			
			@Override
			protected Boolean doInBackground(SPAnnotation... params) {
				return deleteInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
			    showDeleteResult(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在删除签章...");
			}
			
			protected Boolean deleteInBackground(SPAnnotation... params) {
				SPAnnotation annot = params[0];
				String id = annot.getAnnotBatchID();
				Log.d(LOG_TAG, "batchId = " + id);
				boolean deleted = true;
				if( !TextUtils.isEmpty(id) ) {
					ArrayList<SPAnnotation> array = new ArrayList<SPAnnotation>();
					deleted = false;
					for( int i = 0; i < pdfDoc.getPages().getCount(); i++ ){
						SPAnnotation firstAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
						SPAnnotation nextAnnot = firstAnnot;
						while( nextAnnot != null ){
							if( nextAnnot.getSubtype().equals("GoldGrid:AddSeal") ){
								String idx = nextAnnot.getAnnotBatchID();
								Log.d(LOG_TAG, "verifyKGSignature id = " + idx);
								if( !TextUtils.isEmpty(idx) && idx.equals(id) ){
									array.add(nextAnnot);
								}
							}
							
							nextAnnot = nextAnnot.getNext();
						}
						
						if( array.size() != 0 ){
							for( int j = 0; j < array.size(); j++ ){
								int pageIndex = array.get(j).getPageIndex();
								refreshPageIndex.add(pageIndex);
								
								array.get(j).delete();
							}
							array.clear();
							
							deleted = true;
						}
					}
				}
				else {
					int pageIndex = annot.getPageIndex();
					refreshPageIndex.add(pageIndex);
					
					annot.delete();
				}
				
				return deleted;
			}
			
			protected void showDeleteResult(Boolean result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				
				if (refreshPageIndex.size() != 0) {
					for (int i = 0; i < refreshPageIndex.size(); i++) {
						int index = refreshPageIndex.get(i);
						pdfDoc.refreshPage(index, false);
						pdfView.refresh(index);
					}
				}
				
				if( mOnDeleteSignatureCompleteListener != null ){
					if( result ){
						mOnDeleteSignatureCompleteListener.onDeleteSignature(0);
					}
					else{
						mOnDeleteSignatureCompleteListener.onDeleteSignature(3004);
					}
				}
			}
		}.execute(anArr);
	}
}
