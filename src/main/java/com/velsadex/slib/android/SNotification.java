/*
 * Builds and posts Android notifications, one notification id per instance. The five-argument
 * constructor takes the next number from a shared counter, and the three-argument one uses the
 * fixed service id. send() passes through build(), which on Oreo and later first registers a
 * channel whose settings come from the ring and vibration flags, and then posts with that id.
 * get() returns the built notification without posting it, and only for service instances. The
 * static check() is separate: it prompts the user when notifications are disabled for the app.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;
    /**
     * The three-argument constructor copies this value and get() compares against it, so both must
     * see the same value; it is public and not final.
     */
    public static int SERVICE_NOTIFICATION_ID = 999;//服务提示的ID号

    private Context mContext;
    @DrawableRes private int mIconSmall;
    @DrawableRes private int mIconLarge;

    private boolean mNeedRing;
    private boolean mNeedVib;
    private int mId;

    /**
     * Shared by every instance created with the five-argument constructor, so ids run 1000, 1001,
     * 1002 and so on across the process.
     */
    private static int sId = 1000;

    private static final String DESC = "来自示例团队的提示";

    /**
     * Each call takes a fresh id, so notifications from separate instances stand side by side.
     * Reusing one instance replaces its earlier notification.
     */
    public SNotification(Context context, @DrawableRes int smallIcon, @DrawableRes int largeIcon, boolean needRing, boolean needVib) {
        mContext = context;
        mIconSmall = smallIcon;
        mIconLarge = largeIcon;
        mNeedRing = needRing;
        mNeedVib = needVib;
        mId = sId++;
    }

    /**
     * Every instance made here shares id 999 and never rings or vibrates, so a send from any of
     * them replaces the last service notification.
     */
    public SNotification(Context context, @DrawableRes int smallIcon, @DrawableRes int largeIcon) {
        mContext = context;
        mIconSmall = smallIcon;
        mIconLarge = largeIcon;
        mNeedRing = false;
        mNeedVib = false;
        mId = SERVICE_NOTIFICATION_ID;
    }

    public void send(String title, String content) {
        send(title, content, null);
    }

    public void send(String title, String content, Class<?> cls) {
        send(title, content, null, cls);
    }

    /**
     * Does nothing when the context or manager is missing or build() returns null. The views
     * replace contentView after building, so a custom layout overrides how the title and text are
     * shown.
     */
    public void send(String title, String content, RemoteViews views, Class<?> cls) {
        if (mContext != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return;
            }

            Notification notification = build(title, content, cls);
            if (notification != null) {
                if (views != null) notification.contentView = views;
                nm.notify(mId, notification);
            }
        }
    }

    /**
     * cancelAll() removes every notification this app has posted, not only the one with mId.
     */
    public void cancel() {
        if (mContext != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return;
            }
            nm.cancelAll();
        }
    }

    /**
     * Returns true only when the prompt is shown. Button 1 opens the app's system settings page.
     * Button 2 stores a flag so later calls skip the prompt. Any other close leaves the flag set,
     * so the prompt can appear again next time.
     */
    public static boolean check(final SActivityBase activity) {
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled() && SConfigsBase.needShowNotificationPermissionQuestion()) {
            SPromptWindow window = new SPromptWindow(activity);
            window.setupButtons(activity.getString(R.string.slib_enable_now), SPromptWindow.BUTTON_STYLE_MAJOR, activity.getString(R.string.slib_do_not_bother), SPromptWindow.BUTTON_STYLE_MINOR);
            window.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int id) {
                    if (id == 1) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    } else if (id == 2) {
                        SConfigsBase.setShowNotificationPermissionQuestion(false);
                    }
                }
            });
            window.open(0, activity.getString(R.string.slib_notification_require_msg), null);

            return true;
        }

        return false;
    }

    /**
     * Returns null when there is no context or no NotificationManager, and send() then posts
     * nothing.
     */
    private Notification build(String title, String content, Class<?> cls) {
        Notification notification = null;

        NotificationCompat.Builder builder;
        if (mContext != null) {
            final NotificationManager manager =
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return null;
            }

            if (SBuild.isOreo()) {
                // The channel id follows the notification id and the ring and vibration wishes, so
                // mId 1000 gives "channel_1000", or "channel_1000_ring_vib" with both. Once a
                // channel exists, Android keeps its importance, sound and vibration when it is
                // created again with the same id.
                String channelId = "channel_" + mId + (mNeedRing ? "_ring" : "") + (mNeedVib ? "_vib" : "");
                // With ring or vibration the channel is IMPORTANCE_HIGH, otherwise IMPORTANCE_LOW.
                NotificationChannel channel = new NotificationChannel(channelId, mContext.getString(R.string.slib_notification), mNeedVib || mNeedRing ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (mNeedRing) channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.setDescription(DESC);
                channel.enableLights(mNeedVib || mNeedRing);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(mNeedVib);
                // The pattern gives a wait first, then alternating on and off times in
                // milliseconds: 100 off, 200 on, 100 off, 200 on, 100 off.
                if (mNeedVib) channel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});
                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(mContext, channelId);
            } else {
                // Before Oreo the defaults come from the flags: both give DEFAULT_ALL, ring only
                // gives DEFAULT_SOUND, vibration only gives DEFAULT_VIBRATE, and neither gives 0.
                builder = new NotificationCompat.Builder(mContext);
                builder.setDefaults(mNeedRing && mNeedVib ? NotificationCompat.DEFAULT_ALL : mNeedRing ? NotificationCompat.DEFAULT_SOUND : mNeedVib ? NotificationCompat.DEFAULT_VIBRATE : 0);
            }

            // The large icon resource is decoded into a new bitmap on each build. Auto-cancel
            // removes the notification when the user taps it.
            builder.setSmallIcon(mIconSmall)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(content)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());

            // Request code 0 with FLAG_UPDATE_CURRENT means the system reuses a matching
            // PendingIntent for an equal intent instead of creating a second one.
            if (cls != null) {
                Intent intent = new Intent();
                intent.setClass(mContext, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            notification = builder.build();
        }

        return notification;
    }

    /**
     * Only service instances (id 999) get a notification here; all others get null.
     */
    public Notification get(String title, String content, Class<?> cls) {
        if (mId == SERVICE_NOTIFICATION_ID) return build(title, content, cls);
        return null;
    }

    /**
     * A no-op while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG) SLog.e(TAG, msg);
    }
}
