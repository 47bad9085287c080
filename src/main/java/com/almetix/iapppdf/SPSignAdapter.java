/*
 * A fixed two-row list adapter for the signature pop-up menu; getItemId returns the row position,
 * so a handler can pick the action by position. menuRow builds each row and is shared with
 * SPAnnotsAdapter, so both menus look the same.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Menu of a digital signature: row 0 verifies it, row 1 deletes it.
 */
public class SPSignAdapter extends BaseAdapter {

    private static final String[] ITEMS = {"验证签名", "删除签名"};
    private final Context context;

    public SPSignAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return ITEMS.length;
    }

    public Object getItem(int position) {
        return ITEMS[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return menuRow(context, convertView, ITEMS[position]);
    }

    /** One row of a pop-up menu: white text on dark grey. */
    static View menuRow(Context context, View convertView, String text) {
        // A convertView is reused only when it is a TextView, and every property is set again
        // below, so a recycled row never keeps its old text.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        // With 10 dp as the unit, rows get 20 dp of horizontal and 10 dp of vertical padding.
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        tv.setTextSize(16);
        tv.setTextColor(Color.WHITE);
        // The E0 alpha makes the dark background slightly see-through.
        tv.setBackgroundColor(Color.parseColor("#E0303030"));
        tv.setText(text);
        return tv;
    }
}
