/*
 * Converts dp to pixels using the display density, and reads the screen width in pixels.
 */
package com.fenterio.baoerji.utils;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DensityUtils {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5 instead of truncating to 4.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
