package com.dalledor.apps.iform.core.util;

import android.util.Log;

/**
 * Static logging shortcuts over android.util.Log; a null message is logged as "null".
 */
public final class ZLog {
    private ZLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
