/*
 * Keeps the app's settings and the signed-in account's fields as typed key/value pairs in one
 * private preferences file, through a single static handle that every accessor shares. The
 * protected primitives for int, long, boolean and String each check that handle first, and each
 * public getter/setter pair binds one key and its default to them, so a subclass can add keys the
 * same way. Call load before relying on any value. Writes go through apply, except when
 * setPasswordProtection is asked to commit.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings of the app (SharedPreferences). load(Context) takes the preferences of the
 * Context given each time, so a later load with another Context reads that one's values. Before
 * any load, getters give their defaults and setters store nothing. Strings read back as "" when
 * unset; setting null removes the value.
 */
public class SConfigsBase {
    private static final String PREFS_NAME = "slib_configs";

    /**
     * Static, so one handle serves the whole process. It stays null until load gets a non-null
     * Context.
     */
    private static SharedPreferences sPrefs;

    public static void load(Context context) {
        // A null Context leaves the earlier handle in place, so a failed load never clears
        // settings that were already readable.
        if (context != null) {
            // The application Context is stored so that the static field does not keep the passed
            // activity or service alive.
            sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected static int getInt(String key, int def) {
        // def comes back both when no handle is loaded and when the key was never written.
        return sPrefs == null ? def : sPrefs.getInt(key, def);
    }

    protected static void setInt(String key, int value) {
        // apply updates the in-memory map at once, so a following getInt already sees the value,
        // and writes to disk in the background.
        if (sPrefs != null) sPrefs.edit().putInt(key, value).apply();
    }

    protected static long getLong(String key, long def) {
        return sPrefs == null ? def : sPrefs.getLong(key, def);
    }

    protected static void setLong(String key, long value) {
        if (sPrefs != null) sPrefs.edit().putLong(key, value).apply();
    }

    protected static boolean getBoolean(String key, boolean def) {
        return sPrefs == null ? def : sPrefs.getBoolean(key, def);
    }

    protected static void setBoolean(String key, boolean value) {
        if (sPrefs != null) sPrefs.edit().putBoolean(key, value).apply();
    }

    protected static String getString(String key) {
        // With a loaded handle an unset key yields the "" default. The null check below covers the
        // missing-handle branch, so callers never receive null.
        String value = sPrefs == null ? null : sPrefs.getString(key, "");
        return value == null ? "" : value;
    }

    protected static void setString(String key, String value) {
        if (sPrefs == null) return;
        if (value == null) {
            // Removing the key is how a null value is stored; a later getString falls back to "".
            sPrefs.edit().remove(key).apply();
        } else {
            sPrefs.edit().putString(key, value).apply();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static int getColorfulMode() { return getInt("colorful_mode", 0); }
    public static void setColorfulMode(int mode) { setInt("colorful_mode", mode); }

    /** 0 small, 1 normal, 2 large */
    public static int getFontSize() { return getInt("font_size", 1); }
    public static void setFontSize(int size) { setInt("font_size", size); }

    public static String getPassword() { return getString("password"); }
    public static void setPassword(String password) { setString("password", password); }

    public static boolean needPasswordProtection() { return getBoolean("password_protection", false); }

    /** now: true writes it at once (commit), false in the background (apply). */
    public static void setPasswordProtection(boolean on, boolean now) {
        if (sPrefs == null) return;
        // In both branches getters in this process see the new value as soon as this returns.
        // commit blocks the calling thread until the disk write ends, and its success result is
        // not checked.
        SharedPreferences.Editor editor = sPrefs.edit().putBoolean("password_protection", on);
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * The time fields hold whole seconds as SDateTime.getEpochTime gives them, stored as int.
     */
    public static int getLastQueryStatTime() { return getInt("last_query_stat_time", 0); }
    public static void setLastQueryStatTime(int epoch) { setInt("last_query_stat_time", epoch); }

    public static String getServerFlags() { return getString("server_flags"); }
    public static void setServerFlags(String flags) { setString("server_flags", flags); }

    /**
     * SAdStrategy.pass subtracts this from the current epoch. With the default 0 the gap is far
     * above 3600, so pass returns false until an ad time is set. Example: set to 1000 and read at
     * 1500, elapsed 500 gives true.
     */
    public static int getLastShowAdTime() { return getInt("last_show_ad_time", 0); }
    public static void setLastShowAdTime(int epoch) { setInt("last_show_ad_time", epoch); }

    public static int getGuideStepId() { return getInt("guide_step_id", 0); }
    public static void setGuideStepId(int id) { setInt("guide_step_id", id); }

    public static int getDiscoveryLastTimestamp() { return getInt("discovery_last_timestamp", 0); }
    public static void setDiscoveryLastTimestamp(int timestamp) { setInt("discovery_last_timestamp", timestamp); }

    /**
     * Unlike the other flags this one defaults to true, so it reads as true until it is set to
     * false.
     */
    public static boolean needShowNotificationPermissionQuestion() { return getBoolean("show_notification_permission_question", true); }
    public static void setShowNotificationPermissionQuestion(boolean show) { setBoolean("show_notification_permission_question", show); }

    public static int getParamsLastSyncTimestamp() { return getInt("params_last_sync_timestamp", 0); }
    public static void setParamsLastSyncTimestamp(int timestamp) { setInt("params_last_sync_timestamp", timestamp); }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** the stored account, loaded */
    public static SUserAcc getUserAccInfo() {
        // A new SUserAcc is built on each call, so two callers never share one returned object.
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        return userAcc;
    }

    /**
     * Defaults to 0. SAccSecurityPromptStrategy treats an id of 0 or less as no signed-in account.
     */
    public static long getUserAccId() { return getLong("user_acc_id", 0L); }
    public static void setUserAccId(long id) { setLong("user_acc_id", id); }

    public static String getUserAccToken() { return getString("user_acc_token"); }
    public static void setUserAccToken(String token) { setString("user_acc_token", token); }

    public static String getUserAccSiType() { return getString("user_acc_si_type"); }
    public static void setUserAccSiType(String type) { setString("user_acc_si_type", type); }

    public static String getUserAccSiId() { return getString("user_acc_si_id"); }
    public static void setUserAccSiId(String siid) { setString("user_acc_si_id", siid); }

    public static String getUserAccSiToken() { return getString("user_acc_si_token"); }
    public static void setUserAccSiToken(String token) { setString("user_acc_si_token", token); }

    public static String getUserAccSiName() { return getString("user_acc_si_name"); }
    public static void setUserAccSiName(String name) { setString("user_acc_si_name", name); }

    public static int getUserAccSiGender() { return getInt("user_acc_si_gender", 0); }
    public static void setUserAccSiGender(int gender) { setInt("user_acc_si_gender", gender); }

    public static String getUserAccSiAvatar() { return getString("user_acc_si_avatar"); }
    public static void setUserAccSiAvatar(String avatar) { setString("user_acc_si_avatar", avatar); }

    public static String getUserAccUname() { return getString("user_acc_uname"); }
    public static void setUserAccUname(String uname) { setString("user_acc_uname", uname); }

    public static String getUserAccEmail() { return getString("user_acc_email"); }
    public static void setUserAccEmail(String email) { setString("user_acc_email", email); }

    public static String getUserAccPhone() { return getString("user_acc_phone"); }
    public static void setUserAccPhone(String phone) { setString("user_acc_phone", phone); }

    public static int getUserAccGender() { return getInt("user_acc_gender", 0); }
    public static void setUserAccGender(int gender) { setInt("user_acc_gender", gender); }

    /** a day number, as SDateTime.getDepoch gives */
    public static int getUserAccBirthday() { return getInt("user_acc_birthday", 0); }
    public static void setUserAccBirthday(int birthday) { setInt("user_acc_birthday", birthday); }

    public static String getUserAccSignature() { return getString("user_acc_signature"); }
    public static void setUserAccSignature(String signature) { setString("user_acc_signature", signature); }

    public static String getUserAccAvatar() { return getString("user_acc_avatar"); }
    public static void setUserAccAvatar(String avatar) { setString("user_acc_avatar", avatar); }

    public static String getUserAccScode() { return getString("user_acc_scode"); }
    public static void setUserAccScode(String scode) { setString("user_acc_scode", scode); }

    /** days the app was started on, for SAskScoringStrategy; -1 once asked */
    public static int getAskScoringDays() { return getInt("ask_scoring_days", 0); }
    public static void setAskScoringDays(int days) { setInt("ask_scoring_days", days); }

    /**
     * The depoch of the last counted day. SAskScoringStrategy adds a day only when today's depoch
     * differs from it, so with the default 0 the first start on any later day counts.
     */
    public static int getAskScoringDepoch() { return getInt("ask_scoring_depoch", 0); }
    public static void setAskScoringDepoch(int depoch) { setInt("ask_scoring_depoch", depoch); }

    /**
     * SAccSecurityPromptStrategy sets this to true before opening its prompt. Only
     * setAccSecurityAsked(false) would let that prompt open again.
     */
    public static boolean getAccSecurityAsked() { return getBoolean("acc_security_asked", false); }
    public static void setAccSecurityAsked(boolean asked) { setBoolean("acc_security_asked", asked); }
}
