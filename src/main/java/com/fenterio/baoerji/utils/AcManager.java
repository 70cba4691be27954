/*
 * Collects activities to finish together: callers add themselves to list, and finishall finishes
 * each one and then empties the list.
 */
package com.fenterio.baoerji.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录要一起关闭的界面
 */
public class AcManager {

    public static List<Activity> list = new ArrayList<>();

    public static void finishall() {
        for (Activity activity : list) {
            activity.finish();
        }
        list.clear();
    }
}
