/*
 * Launches the library's reader activity on the file named by the reader.file system property,
 * lets the main looper run for a second so the document opens, then walks the window's view tree
 * and prints the document type and page count of the document view and the label of each shown
 * button.
 */
package com.almetix.iapppdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.ShadowArgb4444Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the reader screen on a file here, Robolectric being the Android host, and prints what it shows.
 * Run: bash build.sh test -Dtest=ReaderExample -Dreader.file=/path/x.pdf (or .ofd)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArgb4444Bitmap.class)
public class ReaderExample {

	@Test
	public void start() {
		// With the property unset, the empty path resolves to the working directory.
		File file = new File(System.getProperty("reader.file", "")).getAbsoluteFile();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		SPReaderViewActivity activity = Robolectric.buildActivity(SPReaderViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ArrayList<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		// views grows while it is read, so the loop walks the tree breadth-first without
		// recursion.
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			// A document type of 0 is printed as PDF and any other value as OFD.
			if (v instanceof IAppPDFView)
				System.out.println("shows " + file + ": " + (((IAppPDFView) v).getDocType() == 0 ? "PDF" : "OFD")
						+ ", " + ((IAppPDFView) v).getPageCount() + " pages");
			else if (v instanceof Button && v.isShown())
				System.out.println("button " + ((Button) v).getText());
			if (v instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++)
					views.add(((ViewGroup) v).getChildAt(j));
		}
	}
}
