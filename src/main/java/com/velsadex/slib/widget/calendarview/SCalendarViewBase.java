/*
 * Builds a month grid in code and keeps it in step with a shown month. setMonth derives the year,
 * month, first cell, day count and first day's depoch; update maps each of the 42 cells to a day
 * by subtracting the first cell from the cell index, then fills or blanks it. Taps go to
 * onSelected or onBlankClicked through the same mapping. A horizontal drag shifts the grid and, if
 * far enough, changes the month, reporting the drag's start and end and the new month to the
 * handler.
 */
package com.velsadex.slib.widget.calendarview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month of days: its title, a row of weekday names and 6 rows (r) of 7 columns (c), Sunday
 * first. A horizontal swipe moves a month. Days are depochs (SDateTime's local day numbers).
 */
public class SCalendarViewBase extends LinearLayout {
    /**
     * Six rows fit any month: one of 31 days starting on Saturday takes cells 6 to 36, past the 35
     * of five rows.
     */
    public static final int ROWS = 6;
    public static final int COLS = 7;

    private static final int CELL_HEIGHT_IN_DP = 42;
    /**
     * A drag must pass this distance to change the month; shorter drags snap back.
     */
    private static final int SWIPE_THRESHOLD_IN_DP = 48;

    public interface EventHandler {
        /** every month shown, the first one during init */
        void onMonthChanged(int monthBeginDepoch);

        /** a tap on a day of the month */
        boolean onSelected(int depoch, int r, int c);

        /** a tap on a cell of no day of the month; depoch is the day it would be */
        void onBlankClicked(int depoch, int r, int c);

        void onScrollStatusChanged(boolean scrolling);
    }

    private EventHandler mEventHandler;
    private final TextView mTvTitle;
    private final LinearLayout mLayGrid;
    /**
     * Cells by row and column; cell r, c has index r * COLS + c, the number the day mapping starts
     * from.
     */
    private final TextView[][] mCells = new TextView[ROWS][COLS];

    /** the shown month: year, month (from 0), its first day's depoch and its first cell */
    private int mYear, mMonth, mMonthBeginDepoch, mFirstCell, mDaysInMonth;

    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * True from the moment a horizontal drag is recognised until the finger lifts or the gesture
     * is cancelled.
     */
    private boolean mDragging = false;

    public SCalendarViewBase(Context context) {
        this(context, null);
    }

    public SCalendarViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mTvTitle = new TextView(context);
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTvTitle.setPadding(0, dp(8), 0, dp(8));
        addView(mTvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout row = newRow(context, dp(24));
        for (int c = 0; c < COLS; c++) {
            TextView tv = newCell(context, row);
            // getShortWeekdays is indexed by Calendar's day constants, so SUNDAY + c reads Sunday
            // through Saturday for c 0 to 6.
            tv.setText(weekdays[Calendar.SUNDAY + c]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        addView(row);

        mLayGrid = new LinearLayout(context);
        mLayGrid.setOrientation(VERTICAL);
        for (int r = 0; r < ROWS; r++) {
            row = newRow(context, dp(CELL_HEIGHT_IN_DP));
            for (int c = 0; c < COLS; c++) {
                final int fr = r, fc = c;
                mCells[r][c] = newCell(context, row);
                mCells[r][c].setTag(r * COLS + c);
                mCells[r][c].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCellClick(fr, fc);
                    }
                });
            }
            mLayGrid.addView(row);
        }
        addView(mLayGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The constructor shows today's month without telling a handler, which cannot be set yet;
        // init reports it.
        setMonthOfToday();
        update();
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Shows today's month and reports it through onMonthChanged.
     */
    public void init(Activity activity, Fragment fragment) {
        returnToday();
    }

    /**
     * Redraws the days of the shown month.
     */
    public void update() {
        mTvTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(monthCalendar(mYear, mMonth).getTime()));
        // Depoch each shown day is compared with to decide its bold face.
        int today = SDateTime.getDepoch(0);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                TextView tv = mCells[r][c];
                // Example: a month starting on Wednesday has mFirstCell 3, so cell 0,3 is day 0
                // and shows 1, while cells 0,0 to 0,2 give negative days and stay blank.
                int day = r * COLS + c - mFirstCell;
                if (day >= 0 && day < mDaysInMonth) {
                    int depoch = mMonthBeginDepoch + day;
                    tv.setText(String.valueOf(day + 1));
                    tv.setTypeface(null, depoch == today ? Typeface.BOLD : Typeface.NORMAL);
                    tv.setBackgroundResource(getDayBg(depoch, r, c));
                } else {
                    tv.setText("");
                    // Blank cells drop any drawable left from a previous month.
                    tv.setBackgroundResource(0);
                }
            }
        }
    }

    public void returnToday() {
        setMonthOfToday();
        monthChanged();
    }

    /**
     * The centre of cell r, c in the coordinates of this view's parent; null before layout.
     */
    public PointF getCenterPoint(int r, int c) {
        if (r < 0 || r >= ROWS || c < 0 || c >= COLS) return null;
        View v = mCells[r][c];
        // A cell with no width has not been laid out, so its position would be meaningless.
        if (v.getWidth() == 0) return null;
        float x = v.getWidth() / 2.0f, y = v.getHeight() / 2.0f;
        // getX and getY are positions within each parent, translation included, so adding them up
        // to this view and then this view's own position gives parent coordinates; during a drag
        // the grid's shift is counted.
        while (v != this) {
            x += v.getX();
            y += v.getY();
            v = (View) v.getParent();
        }
        return new PointF(x + getX(), y + getY());
    }

    /**
     * The drawable behind a day; none here.
     */
    protected int getDayBg(int depoch, int r, int c) {
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Only movement past the touch slop and more horizontal than vertical starts a
                // drag, so taps still reach the cells and vertical gestures stay with the
                // ancestors.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    startDrag();
                }
                break;
            default:
        }
        // Returning true once dragging makes the rest of the gesture come to onTouchEvent instead
        // of the cells.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // dx is taken from the down point recorded here or in onInterceptTouchEvent, whichever saw
        // the ACTION_DOWN.
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Here any horizontal distance past the slop starts the drag; this path runs when
                // no child took the down, for example on the title or weekday row.
                if (!mDragging && Math.abs(dx) > mTouchSlop) startDrag();
                // The grid follows the finger while the title and weekday row stay put.
                if (mDragging) mLayGrid.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mLayGrid.setTranslationX(0);
                    // A cancel never changes the month, and an up does only past the swipe
                    // threshold. Example: dx of -60dp moves to the next month, dx of 30dp snaps
                    // back.
                    boolean move = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > dp(SWIPE_THRESHOLD_IN_DP);
                    // mMonth + 1 may be 12 and mMonth - 1 may be -1; setMonth lets Calendar carry
                    // it into the year.
                    if (move) setMonth(mYear, mMonth + (dx < 0 ? 1 : -1));
                    // The handler hears the drag ended before it hears of the new month.
                    if (mEventHandler != null) mEventHandler.onScrollStatusChanged(false);
                    if (move) monthChanged();
                }
                break;
            default:
        }
        // Claims every event so the following moves and the up keep arriving here.
        return true;
    }

    private void startDrag() {
        mDragging = true;
        // Keeps ancestors from taking the swipe once this view has claimed it.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mEventHandler != null) mEventHandler.onScrollStatusChanged(true);
    }

    private void onCellClick(int r, int c) {
        if (mEventHandler == null) return;
        int day = r * COLS + c - mFirstCell;
        if (day >= 0 && day < mDaysInMonth) {
            mEventHandler.onSelected(mMonthBeginDepoch + day, r, c);
        } else {
            // day is negative before the first and at least mDaysInMonth after the last, so the
            // depoch lands in the previous or next month. Example: with mFirstCell 3, cell 0,0
            // gives the depoch three days before the first.
            mEventHandler.onBlankClicked(mMonthBeginDepoch + day, r, c);
        }
    }

    /**
     * The handler hears of the month first, so what update() asks of a subclass (a day's
     * drawable) is already about the new month.
     */
    private void monthChanged() {
        if (mEventHandler != null) mEventHandler.onMonthChanged(mMonthBeginDepoch);
        update();
    }

    private void setMonthOfToday() {
        Calendar now = Calendar.getInstance();
        setMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    /**
     * month may run over 0..11; Calendar carries it into the year.
     */
    private void setMonth(int year, int month) {
        Calendar cal = monthCalendar(year, month);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        // Sunday gives 0 and Saturday 6, the column of the month's first day.
        mFirstCell = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // 28 to 31, for the month and year in question.
        mDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // noon, so that no DST shift can move the moment to another day
        cal.set(Calendar.HOUR_OF_DAY, 12);
        // The Calendar time is in milliseconds and is divided down to whole seconds for getDepoch.
        mMonthBeginDepoch = SDateTime.getDepoch((int) (cal.getTimeInMillis() / 1000));
    }

    private static Calendar monthCalendar(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear wipes all fields, so the result is midnight at the start of the 1st in the default
        // time zone, with any month overflow normalized when fields are read.
        cal.clear();
        cal.set(year, month, 1);
        return cal;
    }

    private LinearLayout newRow(Context context, int height) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        return row;
    }

    private TextView newCell(Context context, LinearLayout row) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 splits each row equally among its cells.
        row.addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return tv;
    }

    private int dp(int dp) {
        // Example: 42dp at density 2.625 is 110.25, rounded to 110 pixels.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
