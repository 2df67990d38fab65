/*
 * Error logging that writes the text null for a null message.
 */
package com.velsadex.slib.android;

import android.util.Log;

public class SLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }
}
