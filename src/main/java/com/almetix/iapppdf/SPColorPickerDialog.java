/*
 * Shows a dialog with one horizontal row of eight fixed colour swatches, sized in dp. A tap calls
 * the listener with that swatch's colour and then dismisses the dialog. No other way of closing
 * the dialog reports anything.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches; a tap on one reports its colour and closes the dialog. The current
 * colour has a thick frame.
 */
public class SPColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * An initialColor that is not in this list leaves every swatch with a thin frame.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.parseColor("#FF8000"),
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    public SPColorPickerDialog(Context context, int initialColor, final OnColorChangedListener listener) {
        super(context);
        setTitle("颜色");
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp and converted with the screen density; at density 2 a swatch is 72 px
        // with 8 px margins.
        int size = (int) (36 * density);
        int margin = (int) (4 * density);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        for (final int color : COLORS) {
            View swatch = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            // The frame is as wide as the margin for the swatch that exactly matches initialColor,
            // alpha included, and 1 px for every other swatch.
            shape.setStroke(color == initialColor ? margin : 1, Color.GRAY);
            swatch.setBackgroundDrawable(shape);
            swatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(swatch, lp);
        }
        setContentView(row);
    }
}
