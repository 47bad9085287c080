package com.almetix.iapppdf.listener;

/**
 * Told of the end of a signature delete: 0 deleted, 3004 failed, 3005 no annotation, 3006 not a
 * signature.
 */
public interface OnDeleteSignatureListener {

	void onDeleteSignature(int errorCode);
}
