/*
 * Full-screen ad screen that adCheck in SActivityBase opens for a result. Once resumed, a Handler
 * ticks once per second, counting mCountdownTime down from 6 and mDisableTime down from 1. Taps on
 * the ad container work only after the first tick, and reaching zero calls showAd. close() either
 * opens the password check or finishes, and a password result is passed back to the caller.
 * onPause cancels the ticks and resets both counters, so a later resume starts the full countdown
 * again.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

@SuppressWarnings("unused")
public abstract class SAdActivityBase extends SActivityBase {
    private static final String TAG = "SAdActivityBase";
    private static final boolean DEBUG = true;

    private static void log(String s) {
        Log.i(TAG, s);
    }

    public static final String EXTRA_PATTERN_ID = "EXTRA_PATTERN_ID";

    private static final int DEF_COUNTDOWN_TIME = 6;
    private static final int DEF_DISABLE_TIME = 1;

    private int mCountdownTime = DEF_COUNTDOWN_TIME;
    private int mDisableTime = DEF_DISABLE_TIME;
    private Handler mHandler;
    private boolean mClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which reads fullscreen for the window flags; disableBackKey
        // makes the back key do nothing.
        fullscreen = true;
        disableBackKey = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_ad);
        findViewById(R.id.slib_aad_lay_ad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With mDisableTime starting at 1, taps are ignored until the first tick one
                // second after resume.
                if (mDisableTime <= 0) showAd();
            }
        });
        ImageView ivAdSlogan = findViewById(R.id.slib_aad_iv_ad_slogan);
        switch (SAppInfo.getLang()) {
            case "zh-cn":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            default:
                ivAdSlogan.setImageResource(R.drawable.img_ad_slogan);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the base onResume opened another screen, the countdown does not start.
        if (isOnResumeFinished) return;
        SScreen.hideNavigationBar(this);
        begin();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        // Resetting to 6 and 1 here makes the countdown restart from the top on the next resume.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = DEF_COUNTDOWN_TIME;
            mDisableTime = DEF_DISABLE_TIME;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_PWD_START__ equals REQUEST_CODE_PWD_CHECK (10010). Forwarding the result
        // code lets the caller's onActivityResult tell whether the password was checked.
        if (requestCode == REQUEST_CODE_PWD_START__) {
            setResult(resultCode);
            finish();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void begin() {
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 1000L);
    }

    protected void showAd() {
        mClosed = false;
    }

    /**
     * mClosed makes repeated calls do nothing until showAd clears it.
     */
    protected void close() {
        if (mClosed) return;
        mClosed = true;
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this);
        } else {
            finish();
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: ticks go 6/1 to 5/0, which enables taps, then 4, 3, 2, 1, 0. At 0, six
            // seconds after resume, showAd runs and nothing more is posted.
            --mCountdownTime;
            if (mDisableTime > 0) --mDisableTime;
            if (mCountdownTime <= 0) {
                showAd();
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };
}
