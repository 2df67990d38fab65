package com.velsadex.qdiary;

import android.content.Context;
import android.graphics.Typeface;

import com.velsadex.slib.info.SConfigsBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The diary's own stored settings, next to the library's ones (same preferences).
 */
public class Configs extends SConfigsBase {
    public static final int SYNC_OFF = 0;
    public static final int SYNC_WIFI = 1;
    public static final int SYNC_WIFI_AND_DATA = 2;

    private static final Map<String, Typeface> sFonts = new HashMap<>();

    public static int getDefBgId() { return getInt("def_bg_id", 0); }
    public static void setDefBgId(int bgId) { setInt("def_bg_id", bgId); }

    public static boolean isGuideOn() { return getBoolean("guide_on", true); }
    public static void setGuideOn(boolean on) { setBoolean("guide_on", on); }

    public static boolean isNotificationOn() { return getBoolean("notification_on", true); }
    public static void setNotificationOn(boolean on) { setBoolean("notification_on", on); }

    /** SYNC_OFF, SYNC_WIFI or SYNC_WIFI_AND_DATA */
    public static int getSynchronization() { return getInt("synchronization", SYNC_OFF); }
    public static void setSynchronization(int sync) { setInt("synchronization", sync); }

    public static String getParamsLastSyncVersion() { return getString("params_last_sync_version"); }
    public static void setParamsLastSyncVersion(String version) { setString("params_last_sync_version", version); }

    /** the day (depoch) of the last daily reminder */
    public static int getLastNotifyDepoch() { return getInt("last_notify_depoch", 0); }
    public static void setLastNotifyDepoch(int depoch) { setInt("last_notify_depoch", depoch); }

    /** a font from the assets, loaded once */
    public static Typeface getFont(Context context, String assetName) {
        Typeface font = sFonts.get(assetName);
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), assetName);
            sFonts.put(assetName, font);
        }
        return font;
    }
}
