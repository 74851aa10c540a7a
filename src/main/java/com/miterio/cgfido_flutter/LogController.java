/*
 * Sends tagged info, debug and error messages to Android's Log while isShow is true. Nothing here
 * ever changes isShow, so output is always on.
 */
package com.miterio.cgfido_flutter;

import android.util.Log;

/**
 * LOG輸出
 */
class LogController {
    private static boolean isShow = true;

    public static void i(String tag, String message) {
        if (isShow) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (isShow) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isShow) {
            Log.e(tag, message);
        }
    }
}
