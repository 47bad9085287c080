package com.almetix.iapppdf.listener;

import org.json.JSONArray;

/**
 * Told when handwriting has been saved into the document; data describes the saved images, or
 * is null.
 */
public interface OnHandwritingSavedListener {

	void onHandwritingSaved(JSONArray data);
}
