/*
 * An in-app web page viewer. A caller opens it through one of the static startActivity methods,
 * which pack a title, URL, share title and share text into intent extras. onCreate sets up the
 * WebView with its two clients and the back and share buttons, then parseIntentExtra reads the
 * extras, shows the title and loads the URL. Links open inside the same WebView, and a bar's width
 * follows loading progress. The WebView is paused, resumed and destroyed together with the
 * activity.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;

public class SBrowserActivity extends SActivityBase {
    private static final String TAG = "SBrowserActivity";
    static final boolean DEBUG = false;

    /**
     * These keys are written by both startActivity methods and read by parseIntentExtra, so both
     * sides must use the same names.
     */
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONT = "EXTRA_SHARE_CONT";

    private WebView mWebView;
    private String mShareTitle;
    private String mShareCont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base field is assigned before super.onCreate, so the browser's own layout id is
        // already in place while the base class's onCreate runs.
        passwordProtectLayResId = R.id.slib_browser_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_browser);

        mWebView = findViewById(R.id.slib_browser_wv_cont);
        mWebView.setWebViewClient(new SWebViewClient());
        mWebView.setWebChromeClient(new SWebChromeClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        findViewById(R.id.slib_browser_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.slib_browser_sib_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Runs last, after the clients are attached, so the first page load already goes through
        // SWebViewClient and reports progress to SWebChromeClient.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes onPause; resumeTimers reverses pauseTimers, which acts on every WebView in the
        // process, not only this one.
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras at all, no page is loaded and the title text stays as the layout sets it.
        if (bundle != null) {
            String title = bundle.getString(EXTRA_TITLE, "");
            String url = bundle.getString(EXTRA_URL, "");
            mShareTitle = bundle.getString(EXTRA_SHARE_TITLE, "");
            // A missing or null share-content extra falls back to the page URL, so a caller that
            // passes null shareCont shares the link itself.
            mShareCont = bundle.getString(EXTRA_SHARE_CONT, url);

            ((TextView)findViewById(R.id.slib_browser_tv_title)).setText(title);

            log("url " + url);
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mWebView.pauseTimers();
        mWebView.onPause();

        // Plays the exit animation: the screen slides out to the left while the one underneath
        // stays put.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onDestroy() {
        // Cache and history are cleared and the WebView destroyed before super.onDestroy, while
        // the view is still usable.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();

        super.onDestroy();
    }

    private class SWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        public void onPageFinished(WebView view, String url) {

        }

        /**
         * Loads the requested link in this same WebView and returns true, so tapped links stay on
         * this screen instead of going to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private class SWebChromeClient extends WebChromeClient {
        public void onReceivedTitle(WebView view, String title) {

        }

        public void onReceivedIcon(WebView view, Bitmap icon) {

        }

        /**
         * The progress view is sized as a fraction of the WebView width, e.g. a 1080-pixel-wide
         * WebView at 40 percent gives a 1080 * 40 / 100 = 432-pixel bar; at 100 it is hidden.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            log("onProgressChanged " + newProgress);
            if (newProgress >= 100) {
                findViewById(R.id.slib_browser_v_progress).setVisibility(View.GONE);
            } else {
                int width = findViewById(R.id.slib_browser_wv_cont).getWidth();
                View vProgress = findViewById(R.id.slib_browser_v_progress);
                ViewGroup.LayoutParams layoutParams = vProgress.getLayoutParams();
                layoutParams.width = width * newProgress / 100;
                vProgress.setLayoutParams(layoutParams);
                vProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void share() {
        new SShare(this).share(mShareTitle, mShareCont);
    }

    /**
     * Does nothing when the activity is null or the URL is null or empty; otherwise it starts the
     * browser and slides it in from the right while the caller stays put.
     */
    public static void startActivity(SActivityBase activity, String title, String url, String shareTitle, String shareCont) {
        if ((activity != null) && (url != null) && (!url.isEmpty())) {
            Intent intent = new Intent(activity, SBrowserActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
            intent.putExtra(EXTRA_SHARE_CONT, shareCont);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    public static void startActivity(SDialogBase dialog, String title, String url, String shareTitle, String shareCont) {
        if ((dialog != null) && (url != null) && (!url.isEmpty())) {
            Intent intent = new Intent(dialog.getContext(), SBrowserActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
            intent.putExtra(EXTRA_SHARE_CONT, shareCont);
            // Starts the activity through the dialog; the transition is applied only when the
            // dialog is attached to an activity.
            dialog.startActivity(intent);
            Activity activity = dialog.getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
