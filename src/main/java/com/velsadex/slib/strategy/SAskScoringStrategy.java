/*
 * Counts the distinct local days on which check runs and, on reaching three, opens a single rating
 * prompt whose first button opens the app's store page. The day count and the last counted depoch
 * live in SConfigsBase. Setting the count to -1 ends all later checks.
 */
package com.velsadex.slib.strategy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

/**
 * Asks once for a rating, after the app has been started on DAYS_BEFORE_ASKING different days.
 */
public class SAskScoringStrategy {
    private static final String TAG = "SAskScoringStrategy";
    private static final boolean DEBUG = false;

    private static final int DAYS_BEFORE_ASKING = 3;

    /**
     * Counts the day of this start; returns true when it opened the prompt.
     */
    public static boolean check(final SActivityBase activity) {
        int days = SConfigsBase.getAskScoringDays();
        // -1: already asked
        if (days < 0) return false;
        int depoch = SDateTime.getDepoch(0);
        // Several starts on one day count once. Example: starts on depochs 100, 100, 101 and 103
        // give counts 1, 1, 2 and 3, so the prompt opens on the start on day 103.
        if (depoch != SConfigsBase.getAskScoringDepoch()) {
            SConfigsBase.setAskScoringDepoch(depoch);
            SConfigsBase.setAskScoringDays(++days);
        }
        log("days " + days);
        if (days < DAYS_BEFORE_ASKING) return false;

        // Stored before the window opens, so the rating is asked once whatever the answer.
        SConfigsBase.setAskScoringDays(-1);
        SPromptWindow window = new SPromptWindow(activity);
        window.setupButtons(activity.getString(R.string.slib_rate_now), SPromptWindow.BUTTON_STYLE_MAJOR, activity.getString(R.string.slib_not_now), SPromptWindow.BUTTON_STYLE_MINOR);
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int id) {
                if (id == 1) {
                    // The market scheme opens the app's page in a store app. With none installed,
                    // ActivityNotFoundException is caught and the tap does nothing more.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        log("no store app");
                    }
                }
            }
        });
        window.open(0, activity.getString(R.string.slib_ask_scoring_msg), null);
        return true;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
