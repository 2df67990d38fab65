package com.velsadex.slib.ad.activity.ad;

import android.app.Activity;
import android.os.Bundle;

/**
 * STAND-IN: a splash ad screen that shows no ad. There is no ad network here; tryShowAd() always
 * answers false (nothing shown), and the screen closes at once if started.
 */
public class STcSplashActivity extends Activity {
    public static boolean tryShowAd(Activity activity, String flags) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
