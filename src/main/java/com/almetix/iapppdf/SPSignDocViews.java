/*
 * An overlay that asks the user to confirm a signature request, shown over the reader. The request
 * Intent supplies SignName, SignPage, SignRect and arg0. Both buttons end in finish, which passes
 * arg0 to the owner as the request code together with a copy of the request's extras. If writing
 * the image fails, OK reports result 1, just as Cancel does.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.viewer.SPView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Confirmation overlay of a digital signature. It shows the signer from the request; OK draws the
 * signer's name as the appearance image (a PNG file whose path goes back as SignResult, with the
 * signature box size as FormWidth and FormHeight) and hands the request's extras back to the
 * owner with result 0. Cancel hands them back with result 1.
 */
public class SPSignDocViews extends LinearLayout {

    private final SPReaderViews owner;
    private final Intent request;

    public SPSignDocViews(Context context, SPView view, SPReaderViews owner, Intent req) {
        super(context);
        this.owner = owner;
        this.request = req;
        LinearLayout panel = SPLayoutUtil.overlayPanel(this);
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setTextSize(16);
        // SignPage is 0-based, so the default 0 is shown as page 1.
        text.setText("签名人：" + req.getStringExtra("SignName") + "\n第 " + (req.getIntExtra("SignPage", 0) + 1) + " 页");
        panel.addView(text);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(SPStringConstant.CANCEL);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // new Intent(request) copies the request's extras, so the owner gets them back
                // unchanged.
                finish(1, new Intent(request));
            }
        });
        Button ok = new Button(context);
        ok.setText(SPStringConstant.OKAY);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sign();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        panel.addView(buttons);
        addView(panel);
    }

    private void sign() {
        // SignRect is read as two corners x0, y0, x1, y1; abs makes the corner order irrelevant,
        // so {100, 200, 250, 260} gives w = 150 and h = 60.
        float[] rect = request.getFloatArrayExtra("SignRect");
        float w = Math.abs(rect[2] - rect[0]);
        float h = Math.abs(rect[3] - rect[1]);
        String name = request.getStringExtra("SignName");
        File dir = new File(AlmetixConstant.FILEDIR_PATH + "/tempsignatures/");
        // The current time in milliseconds goes into the name, so repeated signings write new
        // files instead of overwriting one.
        File file = new File(dir, "sign" + System.currentTimeMillis() + ".png");
        // two pixels a point
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (w * 2)), Math.max(1, (int) (h * 2)), Bitmap.Config.ARGB_8888);
        // For a 150 by 60 box the bitmap is 300 by 120 px; Math.max keeps at least one pixel for a
        // zero-size box.
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text starts at a third of the bitmap height, 40 px in the example above.
        paint.setTextSize(bmp.getHeight() / 3f);
        String label = name != null ? name : "";
        // A name wider than the bitmap has its text size scaled so its width just fits; text 600
        // px wide at size 40 on a 300 px bitmap drops to size 20.
        if (paint.measureText(label) > bmp.getWidth()) {
            paint.setTextSize(paint.getTextSize() * bmp.getWidth() / paint.measureText(label));
        }
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the middle line.
        canvas.drawText(label, bmp.getWidth() / 2f, bmp.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        Intent data = new Intent(request);
        try {
            // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
            // throws and the catch below handles it.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write reports result 1 with no SignResult extra.
            finish(1, data);
            return;
        }
        data.putExtra("SignResult", file.getPath());
        // Width and height are given in the units of SignRect, not in bitmap pixels.
        data.putExtra("FormWidth", w);
        data.putExtra("FormHeight", h);
        finish(0, data);
    }

    private void finish(int resultCode, Intent data) {
        // arg0 defaults to 1001 when the request carries none.
        owner.onExecuteSignResult(request.getIntExtra("arg0", 1001), resultCode, data);
    }
}
