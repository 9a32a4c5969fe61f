/*
 * Stand-in for the native licence calls of the adas library, which can't be had here.
 * It gives no secure code and refuses every secret key: the licence check stays in force.
 */
package com.drarilio.adas;

import android.content.Context;

public class AdasJniInterface {

    public static String getSecureCode() {
        return "";
    }

    public static boolean verifySecretKey(Context context, String key, String tag) {
        return false;
    }
}
