/*
 * Robolectric test that runs the browser screen from start to finish. A bare caller activity
 * starts it through the static helper, and the captured intent is used to build the browser
 * activity. The test then checks the title text, the URL handed to the WebView, the share chooser
 * built by the action button, and that the back button finishes the screen.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SBrowserActivityTest {
    /**
     * Empty subclass, so the test has a concrete SActivityBase to use as the starting context.
     */
    public static class Caller extends SActivityBase {
    }

    @Test
    public void showsTitleLoadsUrlSharesItAndCloses() {
        // The assertion reads the URL that the shadow WebView recorded, so no page has to be
        // served from this address.
        String url = "http://127.0.0.1:1/help.html";
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        SBrowserActivity.startActivity(caller, "Help", url, "Share help", null);
        // The screen is built from the intent the helper started, so the extras checked below are
        // exactly the ones the helper wrote.
        Intent intent = shadowOf(caller).getNextStartedActivity();

        SBrowserActivity b = Robolectric.buildActivity(SBrowserActivity.class, intent).setup().get();
        assertEquals("Help", ((TextView) b.findViewById(R.id.slib_browser_tv_title)).getText().toString());
        WebView web = b.findViewById(R.id.slib_browser_wv_cont);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        b.findViewById(R.id.slib_browser_sib_action).performClick();
        // The action button is expected to start a chooser that wraps a plain-text send intent,
        // titled with the share label given to the helper.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share help", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        b.findViewById(R.id.slib_browser_sib_back).performClick();
        assertTrue(b.isFinishing());
    }
}
