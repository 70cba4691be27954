/*
 * Turns text into whole numbers, giving 0 instead of an exception.
 */
package com.fenterio.baoerji.utils;

/**
 * 字符串转换
 */
public class StringUtils {

    /**
     * "MM:SS" 取分钟数，如 "12:34" 得 12；不能解析时为 0
     */
    public static int subTotwoTime(String time) {
        // Text without a colon is parsed whole, so "7" gives 7.
        return toInt(time.split(":")[0]);
    }

    /**
     * 转为整数，不是数字时为 0
     */
    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
