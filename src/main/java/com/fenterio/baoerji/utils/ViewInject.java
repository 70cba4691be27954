/*
 * Shows a given text to the user as a short toast on the given context.
 */
package com.fenterio.baoerji.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class ViewInject {

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
