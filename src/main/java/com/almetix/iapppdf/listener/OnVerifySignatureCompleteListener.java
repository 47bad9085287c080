package com.almetix.iapppdf.listener;

/**
 * Told of the end of a signature or seal check: valid or not, the message (certificate details
 * when valid) and the result code.
 */
public interface OnVerifySignatureCompleteListener {

	void onVerifySignature(boolean isVerifySuccess, String infos, int errorCode);
}
