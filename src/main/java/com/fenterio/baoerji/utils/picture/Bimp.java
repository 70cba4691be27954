/*
 * Keeps the images currently picked in one static list shared across the app.
 */
package com.fenterio.baoerji.utils.picture;

import java.util.ArrayList;

/**
 * 当前选中的图片
 */
public class Bimp {
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
