/*
 * Static checks of whether the device's API level is at least KitKat, Lollipop, Marshmallow or
 * Oreo, each comparing Build.VERSION.SDK_INT with that version code.
 */
package com.velsadex.slib.android;

import android.os.Build;

public class SBuild {
    public static boolean isKitKat() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }
    public static boolean isLollipop() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }
    public static boolean isMarshmallow() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; }
    public static boolean isOreo() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }
}
