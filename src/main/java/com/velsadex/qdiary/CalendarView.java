package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;

import com.velsadex.slib.widget.calendarview.SCalendarViewBase;

/**
 * The diary's calendar: behind each day it shows the drawable its DisplayEventHandler gives.
 */
public class CalendarView extends SCalendarViewBase {
    public interface DisplayEventHandler {
        int getBarBg(int depoch, int r, int c);
    }

    private DisplayEventHandler mDisplayEventHandler;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayEventHandler(DisplayEventHandler displayEventHandler) {
        mDisplayEventHandler = displayEventHandler;
    }

    @Override
    protected int getDayBg(int depoch, int r, int c) {
        return mDisplayEventHandler != null ? mDisplayEventHandler.getBarBg(depoch, r, c) : 0;
    }
}
