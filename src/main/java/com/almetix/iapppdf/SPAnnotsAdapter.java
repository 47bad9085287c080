package com.almetix.iapppdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.core.SPAnnotSubtype;

import java.util.ArrayList;

/**
 * Long-press menu of an annotation. getItem gives the SPStringConstant strings themselves, which
 * the menu's handler compares by identity. Text and free text can be edited; lines, squares and
 * circles take a comment, a border width and a colour; every annotation can be deleted. An OFD
 * annotation (type 12) can only be deleted.
 */
public class SPAnnotsAdapter extends BaseAdapter {

    static final long OFD_ANNOT = 12;
    private final Context context;
    private final ArrayList<String> items = new ArrayList<String>();

    public SPAnnotsAdapter(Context context, long annotType) {
        this.context = context;
        // an OFD annotation only gets Delete: the other entries act on PDF annotations
        if (annotType != OFD_ANNOT) {
            if (annotType == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()
                    || annotType == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
                items.add(SPStringConstant.EDIT);
            } else if (annotType == SPAnnotSubtype.SP_ANNOT_LINE.ordinal()
                    || annotType == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal()
                    || annotType == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal()) {
                items.add(SPStringConstant.TIPS);
                items.add(SPStringConstant.BORDER);
                items.add(SPStringConstant.COLOR);
            }
        }
        items.add(SPStringConstant.DELETE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return SPSignAdapter.menuRow(context, convertView, items.get(position));
    }
}
