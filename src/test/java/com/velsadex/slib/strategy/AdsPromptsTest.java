/*
 * Tests the prompts and screens that SActivityBase-based screens start when created or resumed.
 * These are the ad screen that the app's main activity starts at most once an hour, the ad
 * screen's own closing rules, the notification prompt, and the scoring and account-security
 * questions. Every prompt shows a message read by prompt() and two buttons, slib_pw_btn_1 and
 * slib_pw_btn_2. started() gives the next started activity's class, or an implicit intent's action
 * and data. setUp points the API at a refused port and reloads configs before each test.
 */
package com.velsadex.slib.strategy;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.velsadex.qdiary.MainActivity;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SAccInfoActivity;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsPromptsTest {
    /** a library user's screen that allows both questions */
    public static class AskActivity extends SActivityBase {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // Both flags are set before super.onCreate so they are in place when the base class
            // runs.
            allowAskScoring = true;
            allowAskAccSecurity = true;
            super.onCreate(savedInstanceState);
        }
    }

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/");
        SConfigsBase.load(RuntimeEnvironment.getApplication());
    }

    private static String prompt(Activity a) {
        TextView tv = a.findViewById(R.id.slib_pw_tv_message);
        // null when no prompt is showing.
        return tv == null ? null : tv.getText().toString();
    }

    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Explicit intents give their class name, and implicit ones give "action data", as for the
        // settings or store link.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void returnFromOutsideOpensAdScreenOncePerHour() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The first setup starts the ad screen at once.
        assertEquals(SAdActivity.class.getName(), started(c.get()));
        // 3500 seconds ago is inside the hour, so the two resumes below start nothing.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime() - 3500);
        c.pause().resume(); // back from the ad screen
        c.pause().resume(); // back from outside, within the hour
        assertNull(started(c.get()));
        // 3700 seconds is past the hour, so the next resume starts the ad screen again.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime() - 3700);
        c.pause().resume();
        assertEquals(SAdActivity.class.getName(), started(c.get()));
    }

    private SAdActivity runAdScreen(String flags) {
        // All four permissions are granted, so the screen skips its request and goes straight to
        // its timed close.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SConfigsBase.setServerFlags(flags);
        SAdActivity ad = Robolectric.buildActivity(SAdActivity.class).setup().get();
        // The screen is still open after 5 seconds and closed after 8 seconds in total.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ad.isFinishing());
        return ad;
    }

    @Test
    public void adScreenClosesForNoAdsFlagAndWhenNoAdIsReady() {
        runAdScreen("N");
        // With the "N" flag, the close records the show time as now.
        assertTrue(SDateTime.getEpochTime() - SConfigsBase.getLastShowAdTime() < 60);
        SConfigsBase.setLastShowAdTime(0);
        runAdScreen("");
        // With no flag and no ad ready, the screen closes without recording a show time.
        assertEquals(0, SConfigsBase.getLastShowAdTime());
    }

    @Test
    public void deniedPermissionsPromptClosesForcedScreen() {
        SAdActivity ad = Robolectric.buildActivity(SAdActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(ad).getLastRequestedPermission();
        assertEquals(SActivityBase.REQUEST_CODE_PERMISSION, req.requestCode);
        // -1 is PERMISSION_DENIED for each of the four requested permissions.
        ad.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1, -1, -1, -1});
        assertEquals(ad.getString(R.string.slib_need_permission), prompt(ad));
        // The second button of the permission prompt closes the forced screen.
        ad.findViewById(R.id.slib_pw_btn_2).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void adScreenClosedByRefusedPermissionsLeavesAppLocked() {
        // A stored password with protection on, so returning to the main screen must ask for it.
        SConfigsBase.setPassword("81aaec388138a8a2b5d0e79943c660c6");
        SConfigsBase.setPasswordProtection(true, true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent adIntent = shadowOf(c.get()).getNextStartedActivity();
        SAdActivity ad = Robolectric.buildActivity(SAdActivity.class, adIntent).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(ad).getLastRequestedPermission();
        ad.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1, -1, -1, -1});
        ad.findViewById(R.id.slib_pw_btn_2).performClick();
        c.pause();
        // The ad's result is delivered between pause and resume, as on a real return.
        shadowOf(c.get()).receiveResult(adIntent, shadowOf(ad).getResultCode(), null);
        c.resume();
        // An ad screen closed by refusing permissions does not unlock the app, so the password
        // screen starts.
        assertEquals(SPasswordActivity.class.getName(), started(c.get()));
    }

    @Test
    public void screenDestroyedWhileAskingForPermissionsIsReleased() throws Exception {
        ActivityController<SAdActivity> c = Robolectric.buildActivity(SAdActivity.class).setup();
        WeakReference<SAdActivity> ad = new WeakReference<>(c.get());
        c.pause().stop().destroy();
        // Drops the controller's strong reference, so only the weak one can keep the destroyed
        // screen alive.
        c = null;
        // Up to 50 collections, 20 ms apart; the screen must be collectable even though its
        // permission request never got an answer.
        for (int i = 0; i < 50 && ad.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ad.get());
    }

    @Test
    public void notificationPromptUntilDoNotBother() {
        // The show time is set to now so the ad screen does not start, leaving the notification
        // prompt to show.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        Context app = RuntimeEnvironment.getApplication();
        // Notifications turned off is what triggers the prompt.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.slib_notification_require_msg), prompt(c.get()));
        c.get().findViewById(R.id.slib_pw_btn_1).performClick();
        // The first button opens this package's app details settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.velsadex.qdiary", started(c.get()));
        // After a return the prompt shows again; the second button stops it on every later resume.
        c.pause().resume();
        c.get().findViewById(R.id.slib_pw_btn_2).performClick();
        c.pause().resume();
        assertNull(prompt(c.get()));
    }

    @Test
    public void askScoringOnThirdDayOnce() {
        SConfigsBase.setAskScoringDays(2);
        // With two days set and today's day number stored, no question shows; one day earlier, it
        // shows on the next resume.
        SConfigsBase.setAskScoringDepoch(SDateTime.getDepoch(0));
        ActivityController<AskActivity> c = Robolectric.buildActivity(AskActivity.class).setup();
        assertNull(prompt(c.get()));
        SConfigsBase.setAskScoringDepoch(SDateTime.getDepoch(0) - 1);
        c.pause().resume();
        assertEquals(c.get().getString(R.string.slib_ask_scoring_msg), prompt(c.get()));
        c.get().findViewById(R.id.slib_pw_btn_1).performClick();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.velsadex.qdiary", started(c.get()));
        // After the first button was used, even a long-past day number brings no further question.
        SConfigsBase.setAskScoringDepoch(0);
        c.pause().resume();
        assertNull(prompt(c.get()));
    }

    @Test
    public void accSecurityPromptForAccountWithoutEmailOrPhoneOnce() {
        SConfigsBase.setUserAccId(5);
        // An account with an email gets no security question; clearing the email makes it show on
        // the next resume.
        SConfigsBase.setUserAccEmail("me@example.com");
        ActivityController<AskActivity> c = Robolectric.buildActivity(AskActivity.class).setup();
        assertNull(prompt(c.get()));
        SConfigsBase.setUserAccEmail("");
        c.pause().resume();
        assertEquals(c.get().getString(R.string.slib_acc_security_msg), prompt(c.get()));
        // The first button opens the account screen, and the question does not come back after
        // that.
        c.get().findViewById(R.id.slib_pw_btn_1).performClick();
        assertEquals(SAccInfoActivity.class.getName(), started(c.get()));
        c.pause().resume();
        assertNull(prompt(c.get()));
    }
}
