/*
 * Integer codes for the pen and handwriting write modes.
 */
package com.solrotra.cloud.office.busi.smartlink.bridge;

public class Constant {
    public static final int WRITE_MODE_PEN = 0; //画笔模式
    public static final int WRITE_MODE_HAND = 1; //手写模式
}
