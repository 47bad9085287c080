/*
 * Places an editor over a text field. The field's corners are mapped from user space to view
 * coordinates, and the panel is sized and positioned from them. OK writes the text as the field
 * value, refreshes the page in the document and then in the view, and removes the editor from its
 * parent. Cancel, or a tap beside the panel, removes it without writing.
 */
package com.almetix.iapppdf.edittext;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

/**
 * Editor of a text field, laid over the field on the page. OK writes the text as the field's
 * value and redraws the page; OK, cancel and a touch beside the editor close it.
 */
public class SPFieldFromEditView extends FrameLayout {

    public SPFieldFromEditView(Context context, final SPView pdfView, final SPDocument doc, final SPField field) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        final int page = field.getPageIndex();
        SPRect rect = field.getRect();
        // These are the top-left (llx, ury) and bottom-right (urx, lly) corners, because PDF user
        // space has y growing upward. Each array is converted in place by the next two calls.
        float[] a = {rect.llx, rect.ury};
        float[] b = {rect.urx, rect.lly};
        pdfView.coordinateUserToView(page, a);
        pdfView.coordinateUserToView(page, b);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // The panel is clickable so that taps on its blank areas stop here, instead of reaching
        // the layer and closing it.
        panel.setClickable(true);
        final EditText editText = new EditText(context);
        editText.setText(field.getValue() != null ? field.getValue() : "");
        editText.setTextColor(Color.BLACK);
        panel.addView(editText);

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(SPStringConstant.CANCEL);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        Button ok = new Button(context);
        ok.setText(SPStringConstant.OKAY);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                field.setValue(editText.getText().toString());
                doc.refreshPage(page, false);
                pdfView.refresh(page);
                close();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        panel.addView(buttons);

        // The panel is at least 200 dp wide; for example, a field 150 px wide on screen at density
        // 2 gets a 400 px panel.
        LayoutParams lp = new LayoutParams((int) Math.max(Math.abs(b[0] - a[0]), 200 * density),
                LayoutParams.WRAP_CONTENT);
        // The panel's corner is the field's top-left minus the view's scroll offset, clamped at 0.
        // A field partly scrolled off the top or left therefore puts the panel at the edge.
        lp.leftMargin = Math.max(0, (int) (Math.min(a[0], b[0]) - pdfView.getScrollX()));
        lp.topMargin = Math.max(0, (int) (Math.min(a[1], b[1]) - pdfView.getScrollY()));
        addView(panel, lp);
        editText.requestFocus();
    }

    private void close() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
