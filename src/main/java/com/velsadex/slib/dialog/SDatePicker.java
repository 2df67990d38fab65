/*
 * Opens the platform date picker at a yyyy-MM-dd date, optionally bounded by earliest and latest
 * dates in the same form, and passes the chosen day to a listener. All three strings go through
 * parse(), which turns a null, empty or unreadable string into null.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

import com.velsadex.slib.activity.SActivityBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The platform date picker opened at a yyyy-MM-dd date (today when it cannot be read).
 */
public class SDatePicker {
    private static final String TAG = "SDatePicker";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public interface OnDateSetListener {
        /** month counts from 0 */
        void onDateSet(int year, int month, int dayOfMonth);
    }

    /**
     * minDate and maxDate (yyyy-MM-dd) bound the choice; null or unreadable means no bound.
     */
    public static void showDialog(SActivityBase activity, String date, String minDate, String maxDate, final OnDateSetListener listener) {
        if (activity == null) return;
        Calendar cal = parse(date);
        // The dialog opens at the current day when date is null, empty or invalid.
        if (cal == null) cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                log("onDateSet " + year + "-" + month + "-" + dayOfMonth);
                if (listener != null) listener.onDateSet(year, month, dayOfMonth);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        Calendar min = parse(minDate);
        // Each bound is midnight of the parsed day in the default time zone.
        if (min != null) dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        Calendar max = parse(maxDate);
        if (max != null) dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        dialog.show();
    }

    private static Calendar parse(String date) {
        if (date == null || date.isEmpty()) return null;
        // Locale.US keeps the digit parsing the same whatever the device locale; with lenient off
        // an out-of-range field, such as a day of 32, throws ParseException instead of rolling
        // into the next month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(format.parse(date));
            return cal;
        } catch (ParseException e) {
            log("ParseException: " + e.getMessage());
            return null;
        }
    }
}
