package com.almetix.iapppdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the library's tests share: the main looper run while background work finishes, and an OFD file. */
public final class LibraryTests {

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
}
