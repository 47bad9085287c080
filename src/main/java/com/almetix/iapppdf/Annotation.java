/*
 * A plain holder with one private field and a get/set pair for each field. No method checks or
 * converts anything, so a getter returns exactly what its setter received. Reference fields that
 * were never set stay null, and numeric ones stay 0. Page, position and size are kept as text, so
 * the caller parses them and decides what an empty or malformed value means.
 */
package com.almetix.iapppdf;

/**
 * One annotation as the view hands it out and takes it in: its page (0-based, as text), position
 * (lower-left corner) and size in user space as text, style name ("Text", "FreeText", "Sound",
 * "Stamp"), author, times, content (text, or the image file or vector stream of a stamp) and the
 * data of its style (font, sound).
 */
public class Annotation {
	/**
	 * Id and name are stored independently; nothing keeps them consistent with each other.
	 */
	private String authorId;
	private String authorName;
	private String pageNo;
	private String x;
	private String y;
	private String width;
	private String height;
	private String styleName;
	/**
	 * Both times are free text; no format is enforced or parsed here.
	 */
	private String createTime;
	private String curDateTime;
	private String annoContent;
	private String unType;
	private String annotId;
	private String uniqueName;
	private String annotInfo;
	/**
	 * The int and long fields default to 0, and nothing tells a value that was never set apart
	 * from one set to 0.
	 */
	private int annotFontColor;
	private int annotFontSize;
	private int picTag;
	/**
	 * The setter stores the given array itself and the getter hands that same array back, so a
	 * change made through either side is seen by the other.
	 */
	private byte[] soundData;
	/**
	 * Rate, channels and bits per sample are needed together to interpret soundData; none of them
	 * is checked against the data.
	 */
	private long soundRate;
	private long soundChannels;
	private long soundBitspersample;

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCurDateTime() {
		return curDateTime;
	}

	public void setCurDateTime(String curDateTime) {
		this.curDateTime = curDateTime;
	}

	public String getAnnoContent() {
		return annoContent;
	}

	public void setAnnoContent(String annoContent) {
		this.annoContent = annoContent;
	}

	public String getUnType() {
		return unType;
	}

	public void setUnType(String unType) {
		this.unType = unType;
	}

	public String getAnnotId() {
		return annotId;
	}

	public void setAnnotId(String annotId) {
		this.annotId = annotId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getAnnotInfo() {
		return annotInfo;
	}

	public void setAnnotInfo(String annotInfo) {
		this.annotInfo = annotInfo;
	}

	public int getAnnotFontColor() {
		return annotFontColor;
	}

	public void setAnnotFontColor(int annotFontColor) {
		this.annotFontColor = annotFontColor;
	}

	public int getAnnotFontSize() {
		return annotFontSize;
	}

	public void setAnnotFontSize(int annotFontSize) {
		this.annotFontSize = annotFontSize;
	}

	public int getPicTag() {
		return picTag;
	}

	public void setPicTag(int picTag) {
		this.picTag = picTag;
	}

	public byte[] getSoundData() {
		return soundData;
	}

	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
	}

	public long getSoundRate() {
		return soundRate;
	}

	public void setSoundRate(long soundRate) {
		this.soundRate = soundRate;
	}

	public long getSoundChannels() {
		return soundChannels;
	}

	public void setSoundChannels(long soundChannels) {
		this.soundChannels = soundChannels;
	}

	public long getSoundBitspersample() {
		return soundBitspersample;
	}

	public void setSoundBitspersample(long soundBitspersample) {
		this.soundBitspersample = soundBitspersample;
	}
}
