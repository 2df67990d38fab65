/*
 * Exercises the app's use of platform services under Robolectric: location and geocoding in the
 * editor, sharing through chooser intents, and the writing reminder through alarms, jobs and
 * notifications. Setup points slib.api.url at a loopback address and sets the ad time to now.
 * Editor and viewer screens are started from one lazily built MainActivity and then built from the
 * intents it recorded. A shadow replaces the geocoder. Some tests move the default time zone to
 * fix the local hour, and tearDown restores it.
 */
package com.velsadex.qdiary;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemJobsTest.GeoShadow.class)
public class SystemJobsTest {
    /** the platform geocoder answers "Berlin", "Mitte" */
    @Implements(Geocoder.class)
    public static class GeoShadow {
        /**
         * Ignores the coordinates and count and always returns one address. The editor shows its
         * locality and sub-locality joined by a space.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setLocality("Berlin");
            a.setSubLocality("Mitte");
            return Collections.singletonList(a);
        }
    }

    /**
     * Captured when JUnit creates the test instance, before any test changes the default zone, so
     * tearDown can restore it.
     */
    private final TimeZone mTz = TimeZone.getDefault();
    private Application mApp;
    private MainActivity mMain;

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/");
        mApp = RuntimeEnvironment.getApplication();
        SConfigsBase.load(mApp);
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTz);
    }

    /**
     * Builds the main screen on first use and returns the same instance afterwards, so every start
     * within one test goes through one activity.
     */
    private MainActivity main() {
        if (mMain == null) mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        return mMain;
    }

    /**
     * The editor is started through its own static helper, so the intent carries what the app puts
     * into it. It is then built from the intent the shadow recorded.
     */
    private EditActivity openEditor() {
        EditActivity.startActivityForResult(main(), EditActivity.ID_TO_CREATE_NEW, 0);
        return Robolectric.buildActivity(EditActivity.class, shadowOf(main()).getNextStartedActivity()).setup().get();
    }

    /** switches position on with the network provider off, then locates through the row */
    private TextView locate(EditActivity edit) throws InterruptedException {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        edit.findViewById(R.id.sis_edit_pos).performClick();
        TextView tv = edit.findViewById(R.id.tv_edit_position);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_edit_position).getVisibility());
        assertEquals(edit.getString(R.string.slib_loc_failed), tv.getText().toString());

        // The failure shown just before proves the retry: with the network provider now on,
        // tapping the position text starts a fresh attempt.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tv.performClick();
        assertEquals(edit.getString(R.string.slib_loc_locating), tv.getText().toString());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Waits up to about 3 seconds (300 rounds of 10 ms) for the text to leave the locating
        // state. Each round idles the main looper so posted results can run.
        for (int i = 0; i < 300 && tv.getText().toString().equals(edit.getString(R.string.slib_loc_locating)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Berlin Mitte", tv.getText().toString());
        return tv;
    }

    private Record save(EditActivity edit) {
        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("a day");
        edit.findViewById(R.id.sib_edit_save).performClick();
        // Reads back the record with id 1, which the test takes to be the entry just saved in its
        // fresh store.
        return DataController.getInstance(mApp).getRecord(1);
    }

    @Test
    public void positionFailsThenLocatesAndEntryKeepsAddress() throws Exception {
        EditActivity edit = openEditor();
        locate(edit);
        assertEquals("Berlin Mitte", save(edit).address);
    }

    @Test
    public void positionSwitchedOffDropsAddress() throws Exception {
        EditActivity edit = openEditor();
        locate(edit);
        // Switching position off again hides the row and clears the address, so the saved entry
        // keeps an empty string.
        edit.findViewById(R.id.sis_edit_pos).performClick();
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.lay_edit_position).getVisibility());
        assertEquals("", save(edit).address);
    }

    @Test
    public void shareEntryAsImage() {
        Record r = new Record();
        r.content = "shared entry";
        r.createdAt = SDateTime.getEpochTime();
        DataController.getInstance(mApp).addRecord(r);
        ViewActivity.startActivityForResult(main(), r.id);
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, shadowOf(main()).getNextStartedActivity()).setup().get();
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A stream is registered for this image Uri so that the bytes the viewer writes there are
        // captured and their count can be checked.
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(mApp.getContentResolver()).registerOutputStream(uri, image);
        view.findViewById(R.id.sib_view_share).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.size() > 0);
    }

    @Test
    public void shareApp() {
        main().scrollToPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        main().findViewById(R.id.lay_me_share).performClick();
        Intent chooser = shadowOf(main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    /** makes the local time now hour:30 by choosing the default time zone */
    private static void setLocalHour(int hour) {
        // Finds a zone offset that makes local time hour:30 now; the half hour keeps the test away
        // from an hour's edge. Java's % can be negative, so adding a day and taking % again keeps
        // the value in 0 to one day, and values of half a day or more become negative. Example at
        // 14:00 UTC: hour 21 gives 77,400,000 - 50,400,000 = 27,000,000 ms, a +7:30 zone, so local
        // time is 21:30. Hour 10 gives -12,600,000, then 73,800,000, then -12,600,000, a -3:30
        // zone, so local time is 10:30.
        long day = 86400000L;
        long off = ((hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (off >= day / 2 ? off - day : off), "T"));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void minuteTickPostsReminderOpeningMain() {
        setLocalHour(21);
        // Building the main screen schedules an alarm. Its PendingIntent's intent must be limited
        // to this app's package.
        PendingIntent tick = shadowOf((AlarmManager) main().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation;
        assertEquals(mApp.getPackageName(), shadowOf(tick).getSavedIntent().getPackage());
        // Sending that intent by hand stands in for the alarm firing. At 21:30 local time it posts
        // exactly one reminder, whose content intent opens MainActivity.
        mApp.sendBroadcast(shadowOf(tick).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void recreatedMainKeepsOneReminderJob() {
        main();
        // A second MainActivity is built while the first exists, yet the scheduler must still hold
        // one pending job.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }

    @Test
    public void reminderRules() {
        // The checks run in order on one store and one notification manager. Nothing is posted
        // before 20:00, with reminders off, or with an entry written today. Once that entry is
        // deleted, one reminder is posted. After cancelling it, no further reminder comes the same
        // day.
        Configs.setNotificationOn(true);
        setLocalHour(10);
        DataController.checkForNotification(mApp);
        assertEquals("before 20:00", 0, notifications().size());

        setLocalHour(21);
        Configs.setNotificationOn(false);
        DataController.checkForNotification(mApp);
        assertEquals("reminders off", 0, notifications().size());

        Configs.setNotificationOn(true);
        Record r = new Record();
        r.content = "today";
        r.createdAt = SDateTime.getEpochTime();
        DataController.getInstance(mApp).addRecord(r);
        DataController.checkForNotification(mApp);
        assertEquals("written today", 0, notifications().size());

        DataController.getInstance(mApp).delRecord(r);
        DataController.checkForNotification(mApp);
        assertEquals(1, notifications().size());
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        DataController.checkForNotification(mApp);
        assertEquals("reminded today", 0, notifications().size());
    }
}
