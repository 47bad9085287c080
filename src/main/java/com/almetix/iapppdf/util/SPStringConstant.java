package com.almetix.iapppdf.util;

/**
 * Texts of the reader's menus, dialogs and toasts. The annotation menu compares its items with
 * these constants by identity (==), so its adapter must hand out these very objects.
 */
public final class SPStringConstant {

	private SPStringConstant() {
	}

	public static final String OKAY = "确定";
	public static final String CANCEL = "取消";

	// Annotation long-press menu
	public static final String EDIT = "编辑";
	public static final String TIPS = "批注内容";
	public static final String DELETE = "删除";
	public static final String BORDER = "线宽";
	public static final String COLOR = "颜色";
	public static final String SELECT_FONT = "当前线宽";
	public static final String SWITCH_FONT = "拖动滑块调整线宽";
	public static final String NO_LIMIT_EDIT_ANNOT = "没有权限编辑该批注";

	// Placing annotations
	public static final String TEXT_COMMENT_POS = "请点击要插入文本批注的位置";
	public static final String SOUND_COMMENT_POS = "请点击要插入语音批注的位置";

	// Digital signatures
	public static final String SIGN_VERIFYING = "正在验证签名...";
	public static final String SIGN_VERIFY_INFO = "签名验证信息";
	public static final String SIGN_VERIFY_1 = "不支持验证该签名格式：";
	public static final String SIGN_VERIFY_2 = "，无法验证。";
	public static final String SIGN_VERIFY_5 = "签名验证失败，文档可能已被修改。";
	public static final String SIGN_RECT_SEL = "请在页面上拖动选择签名区域";
	public static final String SIGN_RECT_SMALL = "签名区域太小，请重新选择";
	public static final String SIGN_SAVING = "正在保存签名...";
	public static final String SIGNATURE_ERROR = "签名失败，请检查证书设置";
}
