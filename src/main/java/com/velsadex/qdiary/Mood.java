/*
 * Maps a mood index to its face drawable and to a calendar cell background. The int constants name
 * indices 0 to 9, and these line up with two parallel resource arrays, so a new mood has to extend
 * both arrays in the same order. size reports the face count. getCalBg falls back to a white
 * background for out-of-range indices, and showImage ignores a null view or an index outside the
 * table.
 */
package com.velsadex.qdiary;

import android.support.annotation.DrawableRes;
import android.util.Log;
import android.widget.ImageView;

public class Mood {
    private static final boolean DEBUG = false;
    private static final String TAG = "Mood";

    /**
     * These values are positions in MOOD_DRAWABLE_RES and MOOD_CAL_BG_RES.
     */
    public static int NONE  = 0;
    public static int SAD   = 1;
    public static int SMILE = 2;
    public static int LAUGH = 3;
    public static int CUTE  = 4;
    public static int DEVIL = 5;
    public static int DAZE  = 6;
    public static int CRY   = 7;
    public static int YES   = 8;
    public static int SICK  = 9;

    @DrawableRes
    private static final int[] MOOD_DRAWABLE_RES = {
        R.drawable.img_mood_none,
        R.drawable.img_mood_sad,
        R.drawable.img_mood_smile,
        R.drawable.img_mood_laugh,
        R.drawable.img_mood_cute,
        R.drawable.img_mood_devil,
        R.drawable.img_mood_daze,
        R.drawable.img_mood_cry,
        R.drawable.img_mood_yes,
        R.drawable.img_mood_sick
    };

    /**
     * Several moods share a colour; for example, SAD (1) and DEVIL (5) both give the r background.
     */
    @DrawableRes
    private static final int[] MOOD_CAL_BG_RES = {
        R.drawable.img_cal_bg_g,
        R.drawable.img_cal_bg_r,
        R.drawable.img_cal_bg_g,
        R.drawable.img_cal_bg_y,
        R.drawable.img_cal_bg_y,
        R.drawable.img_cal_bg_r,
        R.drawable.img_cal_bg_g,
        R.drawable.img_cal_bg_b,
        R.drawable.img_cal_bg_y,
        R.drawable.img_cal_bg_b
    };

    public int index = 0;

    public Mood() {}

    public Mood(int index) {
        this.index = index;
    }

    public static int size() {
        return MOOD_DRAWABLE_RES.length;
    }

    @DrawableRes
    public static int getCalBg(int index) {
        // Example: getCalBg(-1), which PageCalendar passes for a day without a record, returns
        // img_cal_bg_w, while getCalBg(3) returns img_cal_bg_y.
        if(index < 0 || index >= MOOD_CAL_BG_RES.length) return R.drawable.img_cal_bg_w;
        return MOOD_CAL_BG_RES[index];
    }

    public static void showImage(ImageView iv, int index) {
        // An index past the table leaves the view's current image unchanged.
        if(iv == null || index < 0) return;
        if(index < MOOD_DRAWABLE_RES.length) iv.setImageResource(MOOD_DRAWABLE_RES[index]);
    }

    private static void log(String msg) {
        if(DEBUG) Log.d(TAG, msg);
    }
}
