/*
 * Error logging under the tag Adas, in every build, unlike AdasUtils.d.
 */
package com.drarilio.adas.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "Adas";

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }
}
