/*
 * Hosts the app's three tabbed pages and keeps them current with the clock. onFrameworkCreate sets
 * the framework flags and starts the job and alarm services through initServices. It then returns
 * the tab descriptions, which getSTabPage turns into fragments by the same index. onResume records
 * the current depoch, registers BasicReceiver and starts the alarm service, and onDestroy undoes
 * both. BasicReceiver refreshes the visible page when the depoch, time, date or locale changes,
 * and on minute ticks restarts the alarm service and runs DataController's notification check. The
 * calendar tab passes a target depoch to the list tab through scrollToList, getListTargetDepoch
 * and clrListTargetDepoch.
 */
package com.velsadex.qdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.tab.STabActivityBase;
import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.activity.tab.STabPageInfo;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class MainActivity extends STabActivityBase {
    public static int REQUEST_CODE_EDIT      = 20001;
    public static int REQUEST_CODE_VIEW      = 20002;
    public static int REQUEST_CODE_FULL_VIEW = 20003;

    private static final boolean DEBUG = false;
    private static final String TAG = "MainActivity";

    /**
     * Depoch seen at the last check. BasicReceiver compares against it, so a minute tick refreshes
     * the page only when the value has changed.
     */
    private int mCurDepoch = 0;
    /**
     * Depoch the list tab should scroll to, set by scrollToList. Zero, both initially and after
     * clrListTargetDepoch, means no pending target.
     */
    private int mListTargetDepoch = 0;

    private BasicReceiver mBasicReceiver;

    private SAlarmService mAlarmService;

    @Override
    protected STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
        // These fields belong to STabActivityBase and are set here, before the page array is
        // returned.
        autoQueryStatInterval = 120;

        tabStyle = 1;
        isMainActivity = true;
        adActivityClass = SAdActivity.class;
        needNotificationPermission = true;

        SScreen.setStatusBarLightTheme(this);

        // Must run here, because onResume and onDestroy use mAlarmService without a null check.
        initServices();

        // Three pages in tab order, and getSTabPage must map the same indices to fragments. Only
        // the calendar tab (index 1) gets a top-button drawable; the others pass 0 instead of a
        // resource id.
        STabPageInfo[] pageInfo = new STabPageInfo[3];

        pageInfo[0] = new STabPageInfo();
        pageInfo[0].pageBgIconResId = R.drawable.img_tab_diary_d;
        pageInfo[0].pageHiIconResId = R.drawable.img_tab_diary_h;
        pageInfo[0].tabNameResId = R.string.diary;
        pageInfo[0].titleColorResId = R.color.colorMajorBlack;
        pageInfo[0].pageTopBtnResId = 0;

        pageInfo[1] = new STabPageInfo();
        pageInfo[1].pageBgIconResId = R.drawable.img_tab_calendar_d;
        pageInfo[1].pageHiIconResId = R.drawable.img_tab_calendar_h;
        pageInfo[1].tabNameResId = R.string.calendar;
        pageInfo[1].titleColorResId = R.color.colorMajorBlack;
        pageInfo[1].pageTopBtnResId = R.drawable.img_calendar_today;

        pageInfo[2] = new STabPageInfo();
        pageInfo[2].pageBgIconResId = R.drawable.img_tab_me_d;
        pageInfo[2].pageHiIconResId = R.drawable.img_tab_me_h;
        pageInfo[2].tabNameResId = R.string.me;
        pageInfo[2].titleColorResId = R.color.colorMajorBlack;
        pageInfo[2].pageTopBtnResId = 0;

        return pageInfo;
    }

    @Override
    protected STabFragmentBase getSTabPage(int index) {
        // Indices match the pageInfo array; anything outside 0 to 2 yields null.
        switch (index) {
            case 0: return PageToday.newInstance(index);
            case 1: return PageCalendar.newInstance(index);
            case 2: return PageMe.newInstance(index);
            default: return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Taking the depoch before registering gives the receiver a fresh baseline for its change
        // check.
        mCurDepoch = SDateTime.getDepoch(0);
        registerBasicReceiver();
        mAlarmService.start();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterBasicReceiver();
        mAlarmService.stop();

        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String params) {
        log("onAccParamsUpdated " + (params == null ? "NULL" : params));

        Params.accParamsUpdated(this, params);
    }

    /**
     * The target is stored before switching to page 0, so the list page can read it through
     * getListTargetDepoch when it shows.
     */
    void scrollToList(int depoch) {
        mListTargetDepoch = depoch;
        scrollToPage(0);
    }

    int getListTargetDepoch() {
        return mListTargetDepoch;
    }

    void clrListTargetDepoch() {
        mListTargetDepoch = 0;
    }

    private void registerBasicReceiver() {
        // One receiver instance is reused. The filter covers the system time broadcasts plus the
        // alarm service's own minute tick.
        if (mBasicReceiver == null) { mBasicReceiver = new BasicReceiver(); }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        registerReceiver(mBasicReceiver, intentFilter);
    }

    private void unregisterBasicReceiver() {
        // The null check and reset make a second call harmless.
        if(mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped, which also keeps the string switch from
            // throwing on null.
            if(intent == null || intent.getAction() == null) return;

            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_TIME_TICK: {
                    // Example: with 500 stored and 500 current, the refresh is skipped; with 501
                    // current, 501 is stored and the page refreshes once.
                    int depoch = SDateTime.getDepoch(0);
                    if (depoch != mCurDepoch) {
                        mCurDepoch = depoch;
                        updateCurrentPage();
                    }
                    mAlarmService.start();

                    DataController.checkForNotification(MainActivity.this);

                    break;
                }
                // Clock, date or locale changes refresh the page every time and leave mCurDepoch
                // untouched.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_LOCALE_CHANGED:
                    updateCurrentPage();
                    break;
                // Does the same work as ACTION_TIME_TICK, minus the depoch check.
                case SAlarmService.ACTION_MINUTE_TICK:
                    mAlarmService.start();

                    DataController.checkForNotification(MainActivity.this);
                    break;
            }

        }
    }

    private void initServices() {
        // The short-circuit keeps NotifyJobService.schedule from running before Lollipop. On those
        // builds, or if scheduling fails, only an error is logged. The alarm service is created in
        // every case.
        if(!SBuild.isLollipop() || !NotifyJobService.schedule(this)) {
            Log.e(TAG, "系统不支持JobScheduler！");
        }

        mAlarmService = new SAlarmService(this);
    }

    private static void log(String msg) {
        if(DEBUG) Log.d(TAG, msg);
    }
}
