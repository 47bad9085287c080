/*
 * Lists a choice field's options over the document and writes the tapped option as the field's
 * value. The view is a full-screen layer. Choosing an option, or tapping the layer outside the
 * list, calls the close listener. That listener must do the removal, because close does nothing
 * else.
 */
package com.almetix.iapppdf.combobox;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.viewer.SPView;

/**
 * Choice list of a combo box or list box field laid over the document. Choosing an entry writes
 * it as the field's value and redraws the page; a touch beside the list closes it unchanged.
 */
public class SPFieldListBoxView extends LinearLayout {

    public interface ListBoxCloseListener {
        void closeListBox();
    }

    private ListBoxCloseListener closeListener;

    public SPFieldListBoxView(Context context, final SPView pdfView, final SPDocument doc, final SPField field) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#80000000"));
        // Taps that miss the list land on this layer and close it without writing any value.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        final String[] options = field.getOptions();
        ListView list = new ListView(context);
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, options));
        // Every option equal to the current value is checked. In single choice mode the last match
        // stays checked, and a value that matches no option leaves nothing checked.
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(field.getValue())) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                field.setValue(options[position]);
                // The field's own page is refreshed in the document before the view redraws it,
                // and close runs last.
                int page = field.getPageIndex();
                doc.refreshPage(page, false);
                pdfView.refresh(page);
                close();
            }
        });
        // The list is 4/5 of the screen width, for example 864 px of 1080.
        int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        addView(list, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public void setCloseListBoxListener(ListBoxCloseListener l) {
        closeListener = l;
    }

    private void close() {
        if (closeListener != null) {
            closeListener.closeListBox();
        }
    }
}
