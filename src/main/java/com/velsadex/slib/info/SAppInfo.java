/*
 * Reads facts about the running app from the Android package manager and its manifest meta-data,
 * plus the device locale, and returns them as strings. Each static method does its own lookup and
 * shares no state. Most catch their exceptions and return a default string instead, and several
 * lookups also pick a default base address by group id.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Locale;

public class SAppInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAppInfo";

    /**
     * Catches any exception, so a missing package or label gives "" rather than a crash.
     */
    public static String getName(Activity activity) {
        String name = "";
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Only NameNotFoundException is caught; any other exception reaches the caller.
     */
    public static String getVer(Activity activity) {
        String ver = "";
        try {
            ver = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    public static String getPackageName(Activity activity) {
        String packageName = "";
        try {
            packageName = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Locale.toString gives forms such as "zh_CN_#Hans", which is cut to "zh_CN" and maps to
     * "zh-cn". A short form such as "en" stays whole and falls to "en-us".
     */
    public static String getLang() {
        String locale = Locale.getDefault().toString();
        String lang = locale.length() >= 5 ? locale.substring(0, 5) : locale;
        log("lang " + lang);
        switch (lang) {
            case "zh_CN": return "zh-cn";
            case "zh_TW": return "zh-tw";
            default: return "en-us";
        }
    }

    /**
     * Null meta-data throws and is caught, leaving "1". A missing key makes Bundle.getInt return
     * 0, so the result is "0", not "1".
     */
    public static String getGroupId(Context context) {
        String groupId = "1";
        try {
            groupId = "" + context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("slightfun.GROUP_ID");
        } catch (Exception e) {
            log(e.getMessage());
        }
        return groupId;
    }

    /**
     * Bundle.getString returns null for a missing key, so this can return null instead of "".
     */
    public static String getWxAppId(Context context) {
        String wxAppId = "";
        try {
            wxAppId = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("slightfun.WX_APP_ID");
        } catch (Exception e) {
            log(e.getMessage());
        }
        return wxAppId;
    }

    /**
     * Same lookup pattern as getWxAppId, including a possible null result.
     */
    public static String getWxAppSecret(Context context) {
        String wxAppSecret = "";
        try {
            wxAppSecret = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("slightfun.WX_APP_SECRET");
        } catch (Exception e) {
            log(e.getMessage());
        }
        return wxAppSecret;
    }

    /**
     * Drops the first seven characters. A null or shorter value throws and is caught, leaving "".
     */
    public static String getQQAppId(Context context) {
        String qqAppId = "";
        try {
            qqAppId = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("slightfun.QQ_APP_ID").substring(7);
        } catch (Exception e) {
            log(e.getMessage());
        }
        return qqAppId;
    }

    /**
     * Only a group id of exactly 2 selects the second base. Any other value, a missing key (read
     * as 0) or a failed lookup keeps the first.
     */
    public static String getWebUrl(Context context) {
        String url = "http://www.studio.example/#/";
        try {
            if (context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("slightfun.GROUP_ID") == 2) {
                url = "http://www.apps.example/#/";
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return url;
    }

    /**
     * A uri that starts with "http" gets an empty prefix. A null uri takes the else branch and
     * gets a base address.
     */
    public static String getResUrl(Context context, String uri) {
        if (uri != null && uri.indexOf("http") == 0) {
            return "";
        } else {
            String url = "http://www.studio.example/";
            try {
                if (context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getInt("slightfun.GROUP_ID") == 2) {
                    url = "http://www.apps.example/";
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
            return url;
        }
    }

    /**
     * DEBUG is false, so nothing is logged unless that constant is changed.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }
}
