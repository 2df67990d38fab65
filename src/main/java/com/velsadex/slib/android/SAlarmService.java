/*
 * Schedules a single wake-up alarm that broadcasts an action to this app's package only, at a time
 * taken from an optional callback or else at the next whole minute. Each alarm fires once, so
 * repeated ticks need start to be called again. start cancels any pending alarm first, which keeps
 * at most one outstanding. The AlarmManager and PendingIntent are created on the first start and
 * reused, so calling stop before any start does nothing.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.AlarmManagerCompat;
import android.util.Log;

/**
 * Schedules an alarm that broadcasts the given action (ACTION_MINUTE_TICK by default) to this
 * app's package.
 * A receiver for that action has to be declared, e.g.:
 *
 * <receiver android:name=".MinuteTickReceiver" android:exported="false">
 *   <intent-filter>
 *       <action android:name="com.velsadex.slib.ACTION_MINUTE_TICK" />
 *   </intent-filter>
 * </receiver>
 *
 */
public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;
    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    public interface TickCallback {
        /**
         * Must be an absolute wall-clock time in milliseconds, like System.currentTimeMillis,
         * because it is scheduled with RTC_WAKEUP.
         */
        long next(); //return time in millisecond
    }

    private static final int MINUTE_INTERVAL = 60*1000; //millisecond

    private Context mContext;
    private String mActionName;
    private AlarmManager mAlarmManager;
    private PendingIntent mPi;

    private TickCallback mTickCallback;

    private static void log(String txt) {
        if (DEBUG) {
            Log.i(TAG, txt);
        }
    }

    public SAlarmService(@NonNull Context context) {
        this(context, null);
    }

    public SAlarmService(@NonNull Context context, String action) {
        mContext = context;
        // A null or empty action falls back to ACTION_MINUTE_TICK.
        if (action != null && !action.isEmpty()) {
            mActionName = action;
        } else {
            mActionName = ACTION_MINUTE_TICK;
        }
    }

    public void setTickCallback(TickCallback callback) {
        mTickCallback = callback;
    }

    public void start() {
        stop();

        //prepare the broadcast pending intent
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mActionName);
            intent.setPackage(mContext.getPackageName());
            // Built only once, with request code 0, so every start schedules this same intent.
            mPi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        }
        long triggerAt;
        if (mTickCallback != null) {
            triggerAt = mTickCallback.next();
        } else {
            // Rounds down to the minute and adds one: at 125000 ms, 125000/60000 = 2, so the
            // trigger is 3*60000 = 180000; at exactly 120000 it is also 180000, never the current
            // time.
            triggerAt = (System.currentTimeMillis()/MINUTE_INTERVAL+1)*MINUTE_INTERVAL; //next minute
        }

        //schedule the alarm
        if (SBuild.isMarshmallow()) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerAt, mPi);
        } else if (SBuild.isKitKat()) {
            AlarmManagerCompat.setExact(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerAt, mPi);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, mPi);
        }
    }

    public void stop() {
        if (mAlarmManager != null) {
            // mPi is created together with mAlarmManager, so it is set whenever this cancel runs.
            mAlarmManager.cancel(mPi);
        }
    }
}
