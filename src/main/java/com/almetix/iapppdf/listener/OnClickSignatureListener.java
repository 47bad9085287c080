package com.almetix.iapppdf.listener;

import com.almetix.ireader.core.KgOfdSignature;
import com.sydanor.pdf.core.SPAnnotation;

/**
 * Told of a tap on a signature or seal: a PDF annotation, or an OFD signature.
 */
public interface OnClickSignatureListener {

	void onClickSignature(SPAnnotation annotation);

	void onClickOFDSignature(KgOfdSignature signature);
}
