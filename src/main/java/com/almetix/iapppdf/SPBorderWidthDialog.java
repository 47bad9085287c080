package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builder of a dialog choosing a width from 0 to max with a SeekBar; the caller sets its buttons
 * and follows the SeekBar to update the text line.
 */
public class SPBorderWidthDialog {

    private final AlertDialog.Builder builder;
    private final SeekBar seekBar;
    private final TextView textView;

    public SPBorderWidthDialog(Context context, int max, int current, String text, String title) {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(current);
        layout.addView(seekBar);
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(layout);
    }

    public AlertDialog.Builder getDialog() {
        return builder;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTextView() {
        return textView;
    }
}
