/*
 * Writes error-level messages to the Android log under the fixed tag Logger.
 */
package com.yuncun.smart.base.utils;

import android.util.Log;

public class Logger {
    public static void e(String msg) {
        Log.e("Logger", msg);
    }
}
