package com.almetix.iapppdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.signatureserver.OfdServerSignInfo;

import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERSequence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the library's tests share: the main looper run while background work finishes, a stylus stroke, and an OFD
 * file.
 */
public final class LibraryTests {
	private static long clock = 10000;

	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper while background tasks (rendering, saving) finish. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			settle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** The down time of a new gesture, a second after the one before. */
	public static long nextDownTime() {
		return clock += 1000;
	}

	/** A stylus stroke going right and down from (x, y), dispatched to the view as a user would. */
	public static void stroke(View target, float x, float y) {
		long down = nextDownTime();
		target.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, x, y));
		for (int i = 1; i <= 10; i++)
			target.dispatchTouchEvent(event(down, down + i * 10, MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, x + i * 8, y + i * 5));
		target.dispatchTouchEvent(event(down, down + 120, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_STYLUS, x + 88, y + 55));
		settle();
	}

	/** A touch of the given tool with one pointer for each (x, y) pair. */
	public static MotionEvent event(long down, long time, int action, int tool, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = tool;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
			coords[i].pressure = 0.5f;
			coords[i].size = 1f;
		}
		int source = tool == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, source, 0);
	}

	/** Writes a two-page OFD package (a zip with Pages/Page_0/ and Pages/Page_1/ entries) to file. */
	public static File twoPageOfd(File file) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String name : new String[]{"OFD.xml", "Doc_0/Document.xml", "Doc_0/Pages/Page_0/Content.xml",
				"Doc_0/Pages/Page_1/Content.xml"}) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write("<ofd/>".getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	/** Seal data (DER), with OFD seals signed by the sign-server stand-in (OFDMGSYS and its settings). */
	public static byte[] ofdSealOnSignServer() throws IOException {
		SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.OFDMGSYS);
		OfdServerSignInfo info = OfdServerSignInfo.getInstance();
		info.setAuthcode("code");
		info.setKeysn("sn");
		info.setCerUrlPath("http://127.0.0.1:18080/cert");
		info.setSignUrlPath("http://127.0.0.1:18080/sign");
		return new DERSequence(new DERIA5String("seal")).getEncoded();
	}
}
