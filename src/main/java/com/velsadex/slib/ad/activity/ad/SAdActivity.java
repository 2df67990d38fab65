/*
 * Adds storage, phone-state and location permissions to the inherited permission list, then, when
 * asked to show an ad, chooses between no ad, the STcSplashActivity provider and an AdMob
 * interstitial. A server flag string containing 'N' skips ads entirely and closes after one
 * second. Otherwise STcSplashActivity.tryShowAd gets the first attempt, and only when it returns
 * false is the interstitial shown.
 */
package com.velsadex.slib.ad.activity.ad;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velsadex.slib.activity.SAdActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdActivity extends SAdActivityBase {
    private static final String TAG = "SAdActivity";
    private static final boolean DEBUG = true;

    private SInterstitialAd mSInterstitialAd;

    /**
     * Stamps the current epoch time as the last ad time even though no ad was shown, then closes.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            close();
        }
    };

    private static void log(String txt) {
        if (DEBUG) Log.i(TAG, txt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the REQUEST_CODE_AD_S1 result ends the activity; other request codes get just the
        // base handling.
        if (requestCode == REQUEST_CODE_AD_S1) {
            setResult(RESULT_CODE_OK);
            close();
        }
    }

    @Override
    protected void showAd() {
        super.showAd();

        String flags = SConfigsBase.getServerFlags();
        log("flags: "+flags);
        // For example, flags "AN" contain 'N' and show no ad, while null or empty flags fall
        // through to the ad providers.
        if (flags != null && !flags.isEmpty() && flags.indexOf('N') >= 0) {
            log("SAdActivity SYS Not allow any ads");
            //no ads
            new Handler().postDelayed(mRunnable, 1000);
            return;
        }

        if (!STcSplashActivity.tryShowAd(this, flags)) {
            log("try ADMOB now...");
            //AdMob interstitial Ad
            if (mSInterstitialAd == null) {
                mSInterstitialAd = new SInterstitialAd(this, new SInterstitialAd.AdEventHandler() {
                    @Override
                    public void done() {
                        log("done");
                        SAdActivity.this.close();
                    }

                    @Override
                    public void fail(String msg) {
                        log("ERR: " + msg);
                        // Other failure messages are only logged and leave the activity open.
                        if (msg.equals("NOT_READY_YET")) {
                            //If the AD is not ready, close the activity
                            SAdActivity.this.close();
                        }
                    }
                });
            }
            mSInterstitialAd.show();
        }

    }
}
