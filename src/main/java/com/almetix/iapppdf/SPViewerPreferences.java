package com.almetix.iapppdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The reader's stored settings: the recently opened files, newest first, one Uri a line.
 */
public class SPViewerPreferences {

	private static final String PREFS_NAME = "SPViewerPreferences";
	private static final String KEY_RECENT = "recent";
	private static final int MAX_RECENT = 10;

	private final SharedPreferences prefs;

	public SPViewerPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Puts the Uri at the head of the list, taking out an earlier entry of the same Uri and the
	 * oldest ones past MAX_RECENT.
	 */
	public void addRecent(Uri uri) {
		String entry = uri.toString();
		StringBuilder recent = new StringBuilder(entry);
		int count = 1;
		for (String old : prefs.getString(KEY_RECENT, "").split("\n")) {
			if (count == MAX_RECENT)
				break;
			if (old.length() == 0 || old.equals(entry))
				continue;
			recent.append('\n').append(old);
			count++;
		}
		prefs.edit().putString(KEY_RECENT, recent.toString()).apply();
	}
}
