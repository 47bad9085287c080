package com.almetix.iapppdf.listener;

/**
 * Told of the buttons of the signature-placement box: the page, the box's lower-left corner in
 * user space and its size in page units.
 */
public interface OnClickLocateViewOkBtnListener {

	void clickOkBtn(int pageIndex, float x, float y, float width, float height);

	void clickCancelBtn(int pageIndex, float x, float y, float width, float height);
}
