/*
 * Debug-only wrappers over android.util.Log; in release builds every call does nothing.
 */
package com.mivitra.taxi.library.util;

import com.mivitra.taxi.BuildConfig;

/**
 * The app's log: the android.util.Log levels it uses, written only in debug builds.
 */
public class Log {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            // String.valueOf writes a null message as the text null instead of passing null on.
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }
}
