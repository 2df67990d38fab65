/*
 * Calendar tab that colours each day by the mood stored for it and shows a writing-progress hint.
 * init wires CalendarView: a month change reloads mCatBgList from DataController for that month,
 * and the display handler turns each day's mood into a background through Mood.getCalBg. Selecting
 * a day with a record sends MainActivity to the list tab. Selecting an empty day toggles
 * NoDiaryHintBubble, and tapping the bubble opens EditActivity to create an entry for that day.
 * Taps on the body, blank clicks, scrolling, the top button and the back key all hide the bubble.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.calendarview.SCalendarViewBase;

@SuppressWarnings("unused")
public class PageCalendar extends STabFragmentBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PageCalendar";

    private DataController mDc;

    private CalendarView mCalendarView;
    private RelativeLayout mLayBody;
    /**
     * Mood values for the shown month, keyed by depoch, from DataController.getBgList. Rebuilt on
     * each month change and each update.
     */
    private SparseIntArray mCatBgList;

    /**
     * Start of the shown month as reported by onMonthChanged; 0 until the calendar first reports
     * one.
     */
    private int mMonthBeginDepoch;

    private NoDiaryHintBubble mNdhBubble;

    public static PageCalendar newInstance(int pageIndex) {
        PageCalendar fragment = new PageCalendar();
        fragment.setArguments(newArguments(pageIndex, R.layout.page_calendar));

        return fragment;
    }

    @Override
    protected void init() {
        log("init");

        final MainActivity ma = (MainActivity)getHost();
        if(ma == null) return;

        mDc = DataController.getInstance(getContext());

        mLayBody = (RelativeLayout) findViewById(R.id.lay_calendar_body);
        mLayBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the page body outside the bubble dismisses it.
                mNdhBubble.hide();
            }
        });

        mMonthBeginDepoch = 0;

        mCalendarView = (CalendarView)findViewById(R.id.scv_calendar_view);
        mCalendarView.setEventHandler(new SCalendarViewBase.EventHandler() {
            @Override
            public void onMonthChanged(int monthBeginDepoch) {
                log("mCatBgList monthBeginDepoch: " + monthBeginDepoch);
                mMonthBeginDepoch = monthBeginDepoch;

                // Data is reloaded before update, so the redraw uses the new month's values.
                mCatBgList = mDc.getBgList(mMonthBeginDepoch);
                log("mCatBgList: " + mCatBgList.size());

                mCalendarView.update();
            }

            @Override
            public boolean onSelected(int depoch, int r, int c) {
                log("onSelected " + depoch + ", " + r + ", " + c);
                // Days with a record jump to the list. Empty days toggle the hint, so a second tap
                // on an empty day closes the bubble instead of moving it.
                if(mDc.hasRecord(depoch)) {
                    ma.scrollToList(depoch);
                    mNdhBubble.hide();
                } else {
                    if(mNdhBubble.isShowing()) {
                        mNdhBubble.hide();
                    } else {
                        PointF pt = mCalendarView.getCenterPoint(r, c);
                        // getCenterPoint may return null, and then no bubble appears.
                        if(pt != null) openBubble(pt.x, pt.y, depoch);
                    }
                }

                return false;
            }

            @Override
            public void onBlankClicked(int depoch, int r, int c) {
                mNdhBubble.hide();
            }

            @Override
            public void onScrollStatusChanged(boolean scrolling) {
                mNdhBubble.hide();
            }
        });

        mCalendarView.setDisplayEventHandler(new CalendarView.DisplayEventHandler() {
            @Override
            public int getBarBg(int depoch, int r, int c) {
                log("mCatBgList at getBarBg: " + mCatBgList.size());
                log("getBarBg " + depoch + " at r" + r + "c" + c);
                // Days missing from the list give -1, which getCalBg maps to the white background.
                int mood = mCatBgList.get(depoch, -1);
                log("getBarBg mood " + mood);
                int res = Mood.getCalBg(mood);
                log("getBarBg bg " + res);
                return res;
            }
        });

        mCalendarView.init(ma, this);

        mNdhBubble = (NoDiaryHintBubble)findViewById(R.id.lay_calendar_ndh_bub);
    }

    @Override
    public void update() {
        log("update");

        // Reloads the current month's data, then redraws and refreshes the hint.
        mCatBgList = mDc.getBgList(mMonthBeginDepoch);
        log("mCatBgList: " + mCatBgList.size());
        
        mCalendarView.update();

        updateHint();
    }

    @Override
    public void onTopBtnClick() {
        mNdhBubble.hide();

        MainActivity ma = (MainActivity)getHost();
        if(ma == null) return;

        mCalendarView.returnToday();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        if(mNdhBubble.isShowing()) {
            mNdhBubble.hide();
            return true;
        }

        return super.onBackPressed();
    }

    private void openBubble(float x, float y, final int depoch) {
        // A fresh handler for each opening captures the tapped depoch, so the edit screen opens
        // for the day the bubble points at.
        mNdhBubble.setEventHandler(new NoDiaryHintBubble.EventHandler() {
            @Override
            public void onClick() {
                EditActivity.startActivityForResult((MainActivity) getHost(), EditActivity.ID_TO_CREATE_NEW, depoch);
            }
        });
        mNdhBubble.show(mLayBody, x, y);
    }

    /**
     * Picks one of three hints from the last record time. Example: a last depoch of 100 with today
     * at 103 gives the gap hint with X = 2. A last depoch of 102 or 103 gives the streak count
     * from getWriteDays instead. A last time of 0 or less asks the user to start writing.
     */
    private void updateHint() {
        int lastTime = mDc.getLastRecordTime();
        int todayTime = SDateTime.getDayBeginEpoch(0);

        log("updateHint last: " + lastTime);
        log("updateHint today: " + todayTime);

        String hint;
        if(lastTime > 0) {
            int lastD = SDateTime.getDepoch(lastTime);
            int todayD = SDateTime.getDepoch(todayTime);
            log("updateHint lastDay d: " + lastD);
            log("updateHint todayDay d: " + todayD);
            if(lastD < todayD - 1) {
                hint = getString(R.string.some_days_not_write);
                hint = hint.replace("X", "" + (todayD - lastD - 1));
            } else {
                int days = mDc.getWriteDays(lastTime);
                hint = getString(R.string.continue_for_some_days);
                hint = hint.replace("X", "" + days);
            }
        } else {
            hint = getString(R.string.start_write_diray);
        }

        TextView tv = (TextView) findViewById(R.id.tv_calendar_hint);
        tv.setText(hint);
    }

    private static void log(String msg) {
        if(DEBUG) Log.d(TAG, msg);
    }
}
