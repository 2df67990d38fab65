package com.velsadex.slib.utils;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;

public class SNet {
    /** opens url in the app's own browser screen, under an empty title (the screen does not show the page's title) */
    public static void openBrowser(SActivityBase activity, String url) {
        SBrowserActivity.startActivity(activity, "", url, "", url);
    }
}
