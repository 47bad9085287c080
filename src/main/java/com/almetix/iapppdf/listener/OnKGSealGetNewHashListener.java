package com.almetix.iapppdf.listener;

/**
 * Asked to sign a seal's new document hash; returns JSON with certData, signData and subVersion,
 * or null.
 */
public interface OnKGSealGetNewHashListener {

	String onGetNewHash(String newHash, String oldHash);
}
