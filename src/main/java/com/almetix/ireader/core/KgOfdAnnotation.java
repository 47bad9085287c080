/*
 * Wraps one native annotation handle and forwards each operation to a native method that takes
 * that handle as its first argument. Setters that receive a native return code only log it, so
 * callers never see whether the change succeeded. Boolean flags go to native code as -1 for true
 * and 0 for false, and any non-zero value read back counts as true. getNext and getPre walk the
 * page's annotation chain by wrapping neighbouring handles in new objects. Those objects share the
 * same owning page. deleteAnnot clears the handle, so later calls on this object pass 0.
 */
package com.almetix.ireader.core;

import android.util.Log;

public class KgOfdAnnotation {
	private static final String LOG_TAG = "KgOfdAnnotation";
	
	/**
	 * Opaque native handle; it is set to 0 by deleteAnnot and never reset after that.
	 */
	private long mNativeAnnot;
	/**
	 * Handed on unchanged to the wrappers that getNext and getPre create; no other method here
	 * reads it.
	 */
	private KgOfdPage mPage;
	
	public KgOfdAnnotation(long annotHandle, KgOfdPage page){
		mNativeAnnot = annotHandle;
		mPage = page;
	}
	
	//注释标题
	public String getTitle(){
		// The title is stored in the native creator field, so getTitle and setTitle read and write
		// the creator.
		return getCreator(mNativeAnnot);
	}
	public void setTitle(String creator){
		// The native result is logged and then dropped; setTitle returns nothing, so a failure is
		// invisible to callers.
		long ret = setCreator(mNativeAnnot, creator);
		Log.i(LOG_TAG, "====setTitle ret:" + ret);
	}
	
	//取得/设置注释的建档日期
	public String getCreationDate(){
		return getDate(mNativeAnnot);
	}
	public void setCreationDate(String date){
		long ret = setDate(mNativeAnnot, date);
		Log.i(LOG_TAG, "====setCreationDate ret:" + ret);
	}
	
	//删除注释对象
	public long deleteAnnot(){
		long ret = delete(mNativeAnnot);
		System.out.println("====annot delete result: " + ret);
		// Cleared even if delete failed, so this wrapper cannot reach the old annotation again.
		mNativeAnnot = 0;
		return ret;
	}
	
	//获取注释的矩形框
	public float[] getAnnotRect(){
		return getRect(mNativeAnnot);
	}
	public void setAnnotRect(float[] rect){
		long ret = setRect(mNativeAnnot, rect);
		Log.i(LOG_TAG, "====setAnnotRect ret:" + ret);
	}
	
	//获取注释所在的页索引
	public int getPageIndex(){
		// Native page numbers start at 1, so a native 3 becomes index 2, and a native 0 would
		// become -1.
		long pageNumber = getPageNumber(mNativeAnnot);
		//页码从1开始，转为从0开始的索引
		return (int) (pageNumber - 1);
	}
	
	//获取注释的Type
	public int getAnnotType(){
		return getType(mNativeAnnot);
	}
	
	//获取下一个注释
	public KgOfdAnnotation getNext(){
		// A zero handle marks the end of the chain and is turned into null.
		long ret = queryNext(mNativeAnnot);
		if (ret != 0){
			// Each call builds a fresh wrapper, so two calls for the same neighbour give distinct
			// objects and identity comparison does not match them.
			return new KgOfdAnnotation(ret, mPage);
		}
		else {
			return null;
		}
	}
	
	//获取上一个注释
	public KgOfdAnnotation getPre(){
		long ret = queryPrev(mNativeAnnot);
		if (ret != 0){
			return new KgOfdAnnotation(ret, mPage);
		}
		else {
			return null;
		}
	}
	
	//判断x,y点是否在线上
	public long isAtLine(int x, int y){
		return atLine(mNativeAnnot, x, y);
	}
	
	//获取/设置注释是否隐藏
	public boolean isAnnotHide(){
		// Only the low 32 bits are tested after the cast; any non-zero value in them means hidden.
		return (int) isHide(mNativeAnnot) != 0;
	}
	public void setAnnotHide(boolean hide){
		// Encoding true as -1 and false as 0 matches the getter, which treats any non-zero as
		// true; the same pattern holds for read-only, print and visible.
		setHide(mNativeAnnot, hide? -1 : 0);
	}
	
	//获取/设置注释是否只读
	public boolean isAnnotReadOnly(){
		return (int) isReadOnly(mNativeAnnot) != 0;
	}
	public void setAnnotReadOnly(boolean ro){
		setReadOnly(mNativeAnnot, ro? -1 : 0);
	}
	
	//获取/设置注释是否可打印
	public boolean isAnnotPrint(){
		return (int) isPrint(mNativeAnnot) != 0;
	}
	public void setAnnotPrint(boolean print){
		setPrint(mNativeAnnot, print ? -1 : 0);
	}
	
	//获取/设置注释是否可见
	public boolean isAnnotVisable(){
		return (int) isVisable(mNativeAnnot) != 0;
	}
	public void setAnnotVisable(boolean visable){
		setVisable(mNativeAnnot, visable ? -1 : 0);
	}
	
	//获取/设置注释透明度阿尔法
	public float getAnnotAlpha(){
		return getAlpha(mNativeAnnot);
	}
	public void setAnnotAlpha(float alpha){
		setAlpha(mNativeAnnot, alpha);
	}
	
	//获取/设置注释内容
	public String getAnnotContents(){
		return getContents(mNativeAnnot);
	}
	public void setAnnotContents(String contents){
		setContents(mNativeAnnot, contents);
	}
	
	//获取/设置注释字体的WEIGHT，对于Bold
	public int getAnnotTextWeight(){
		return getWeight(mNativeAnnot);
	}
	public void setAnnotTextWeight(int weight){
		setWeight(mNativeAnnot, weight);
	}
	
	//获取注释字体的Style，对于Italic
	public int getAnnotTextItalic(){
		return getItalic(mNativeAnnot);
	}
	
	//获取/设置注释备注
	public String getAnnotRemark(){
		return getRemark(mNativeAnnot);
	}
	public void setAnnotRemark(String remark){
		setRemark(mNativeAnnot, remark);
	}
	
	//移动注释
	public void moveAnnot(float xDelta, float yDelta){
		move(mNativeAnnot, xDelta, yDelta);
	}
	
	//获取注释的Path
	public String getAnnotPath(){
		return getPath(mNativeAnnot);
	}
	
	//获取Picture Annot的图形数据
	public long getAnnotPicData(){
		// Returns the native long unchanged; this wrapper does not interpret it.
		return getPictureData(mNativeAnnot);
	}
	public void setAnnotPictureData(byte[] data, int width, int height){
		// Width and height go to native code together with the byte array, and the result is only
		// logged.
		long ret = setPictureData(mNativeAnnot, data, width, height);
		Log.i(LOG_TAG, "====setAnnotPictureData ret:" + ret);
	}
	
	//设置Line Annot的坐标
	public void setAnnotLinePath(float[] pts){
		long ret = setLinePath(mNativeAnnot, pts);
		Log.i(LOG_TAG, "====setAnnotLinePath:" + ret);
	}
	
	//设置注释的组合ID
	public void setAnnotCompositeID(int compositeID){
		// The native return code is discarded.
		setCompositeID(mNativeAnnot, compositeID);
	}
	
	/**
	 * getPosition and setPosition are declared but no wrapper method in this class calls them.
	 */
	public native long delete(long annotHandle);
	public native String getCreator(long annotHandle);
	public native long setCreator(long annotHandle, String creator);
	public native String getDate(long annotHandle);
	public native long setDate(long annotHandle, String date);
	public native float[] getPosition(long annotHandle);
	public native float setPosition(long annotHandle, float[] pos);
	public native float[] getRect(long annotHandle);
	public native long setRect(long annotHandle, float[] rect);
	public native long getPageNumber(long annotHandle);
	public native int getType(long annotHandle);
	public native long queryNext(long annotHandle);
	public native long queryPrev(long annotHandle);
	public native long atLine(long annotHandle, int x, int y);
	
	public native long isHide(long annotHandle);
	public native long setHide(long annotHandle, int hide);
	public native long isReadOnly(long annotHandle);
	public native long setReadOnly(long annotHandle, int ro);
	public native long isPrint(long annotHandle);
	public native long setPrint(long annotHandle, int print);
	public native long isVisable(long annotHandle);
	public native long setVisable(long annotHandle, int visible);
	public native float getAlpha(long annotHandle);
	public native long setAlpha(long annotHandle, float alpha);
	public native String getContents(long annotHandle);
	public native long setContents(long annotHandle, String contents);
	public native int getWeight(long annotHandle);
	public native long setWeight(long annotHandle, int weight);
	public native int getItalic(long annotHandle);
	public native String getRemark(long annotHandle);
	public native long setRemark(long annotHandle, String remark);
	public native long move(long annotHandle, float xDelta, float yDelta);
	public native String getPath(long annotHandle);
	public native long getPictureData(long annotHandle);
	public native long setPictureData(long annotHandle, byte[] BufPathOrData, int width, int height);
	public native long setLinePath(long annotHandle, float[] pts);
	public native long setCompositeID(long annotHandle, int compositeID);
}
