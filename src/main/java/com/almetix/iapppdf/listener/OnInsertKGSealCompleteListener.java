package com.almetix.iapppdf.listener;

/**
 * Told of the end of a seal insert: success and the result code (0 when it worked).
 */
public interface OnInsertKGSealCompleteListener {

	void onResult(boolean result, int resultCode);
}
