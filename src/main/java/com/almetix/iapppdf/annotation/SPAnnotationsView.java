/*
 * Shows one annotation's contents in a panel 4/5 of the screen wide. Once setEditState(true) has
 * been called, OK writes the edited text back into the annotation and redraws its page. The
 * constructor fills the text box from the annotation and starts read-only, so without that call OK
 * only closes the view. Both buttons end in finish, which calls the finished listener if one is
 * set and otherwise removes the view from its parent.
 */
package com.almetix.iapppdf.annotation;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SPView;

/**
 * Editor of a text or free-text comment laid over the document. OK writes the text into the
 * annotation and redraws its page; both buttons end with the finished listener.
 */
public class SPAnnotationsView extends LinearLayout {

    public enum CommentsType {
        Text, FreeText
    }

    public interface OnFinishedListener {
        void OnFinished(View v);
    }

    private final SPView pdfView;
    private final int pageIndex;
    private final EditText editText;
    private SPAnnotation annot;
    private boolean editState;
    private OnFinishedListener finishedListener;

    public SPAnnotationsView(Context context, SPView view, CommentsType type, int pageIndex, SPAnnotation annot) {
        super(context);
        this.pdfView = view;
        this.pageIndex = pageIndex;
        LinearLayout panel = SPLayoutUtil.overlayPanel(this);

        TextView title = new TextView(context);
        title.setText(type == CommentsType.FreeText ? "文本框注释" : "文本注释");
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        panel.addView(title);

        editText = new EditText(context);
        // The type changes only the title and the minimum height: 3 lines for FreeText and 5 for
        // Text.
        editText.setMinLines(type == CommentsType.FreeText ? 3 : 5);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setTextColor(Color.BLACK);
        panel.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button ok = new Button(context);
        ok.setText(SPStringConstant.OKAY);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // save runs first, so the listener sees an annotation and page that are already
                // updated. save does nothing when editing is off or there is no annotation.
                save();
                finish();
            }
        });
        Button cancel = new Button(context);
        cancel.setText(SPStringConstant.CANCEL);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        panel.addView(buttons);

        // For example, a screen 1080 px wide gives a panel 864 px wide.
        int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        addView(panel, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        setEditAnnotation(annot);
        setEditState(false);
    }

    /** true: the text can be changed and saved; false: it is only shown. */
    public void setEditState(boolean edit) {
        editState = edit;
        editText.setEnabled(edit);
    }

    public void setEditAnnotation(SPAnnotation annotation) {
        annot = annotation;
        // A null annotation or null contents shows an empty box instead of failing.
        editText.setText(annot != null && annot.getContents() != null ? annot.getContents() : "");
    }

    public void setOnFinishedListener(OnFinishedListener l) {
        finishedListener = l;
    }

    private void save() {
        if (!editState || annot == null) {
            return;
        }
        annot.setContents(editText.getText().toString());
        // After the contents change, the appearance is rebuilt, then the page is refreshed in the
        // document and then redrawn in the view.
        annot.updateAppearance();
        pdfView.getDocument().refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }

    private void finish() {
        // With a listener set, removing the view is left to the listener. Without one, the view
        // removes itself, and it does nothing if it has no parent.
        if (finishedListener != null) {
            finishedListener.OnFinished(this);
        } else if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
