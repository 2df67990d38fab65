package com.velsadex.slib.ad.activity.ad;

import android.app.Activity;

/**
 * STAND-IN: an interstitial ad that shows no ad. There is no ad network here; show() always
 * reports "NOT_READY_YET", so SAdActivity closes.
 */
public class SInterstitialAd {
    public interface AdEventHandler {
        void done();
        void fail(String msg);
    }

    private AdEventHandler mHandler;

    public SInterstitialAd(Activity activity, AdEventHandler handler) {
        mHandler = handler;
    }

    public void show() {
        if (mHandler != null) mHandler.fail("NOT_READY_YET");
    }
}
