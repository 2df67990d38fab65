/*
 * Maps a background style index to drawables. setBg paints a view with the full-size background,
 * and showImage puts the small preview into an ImageView. Both tables share the same indices, and
 * index 0 holds resource 0, meaning no drawable. StyleBgDialog offers every index from 0 to size()
 * - 1.
 */
package com.velsadex.qdiary;

import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class StyleBg {
    private static final boolean DEBUG = false;
    private static final String TAG = "StyleBg";
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Index 0 is the no-style entry, and 1 to 11 are the styles, giving 12 entries in all.
     */
    @DrawableRes
    private static final int[] STYLE_BG_DRAWABLE_RES = {
            0,
            R.drawable.img_style_bg_01,
            R.drawable.img_style_bg_02,
            R.drawable.img_style_bg_03,
            R.drawable.img_style_bg_04,
            R.drawable.img_style_bg_05,
            R.drawable.img_style_bg_06,
            R.drawable.img_style_bg_07,
            R.drawable.img_style_bg_08,
            R.drawable.img_style_bg_09,
            R.drawable.img_style_bg_10,
            R.drawable.img_style_bg_11
    };

    @DrawableRes
    private static final int[] STYLE_BG_S_DRAWABLE_RES = {
            0,
            R.drawable.img_style_bg_01s,
            R.drawable.img_style_bg_02s,
            R.drawable.img_style_bg_03s,
            R.drawable.img_style_bg_04s,
            R.drawable.img_style_bg_05s,
            R.drawable.img_style_bg_06s,
            R.drawable.img_style_bg_07s,
            R.drawable.img_style_bg_08,
            R.drawable.img_style_bg_09,
            R.drawable.img_style_bg_10,
            R.drawable.img_style_bg_11
    };

    public int index = 0;

    public StyleBg() {}

    public StyleBg(int index) {
        this.index = index;
    }

    public static int size() {
        return STYLE_BG_DRAWABLE_RES.length;
    }

    public static void setBg(View view, int index) {
        if (view == null) return;

        // Out-of-range indices fall back to plain white. Index 0 passes this check and sets
        // resource 0, which clears the background instead.
        if (index < 0 || index >= STYLE_BG_DRAWABLE_RES.length) {
            view.setBackgroundColor(Color.WHITE);
            return;
        }

        view.setBackgroundResource(STYLE_BG_DRAWABLE_RES[index]);
    }

    public static void showImage(ImageView imageView, int index) {
        // Unlike setBg, this clears the image for index 0 as well as for out-of-range values. For
        // example, showImage(v, 12) clears the image because the table has only indices 0 to 11.
        if (index <= 0 || index >= STYLE_BG_S_DRAWABLE_RES.length) {
            imageView.setImageResource(0);
            return;
        }

        imageView.setImageResource(STYLE_BG_S_DRAWABLE_RES[index]);
    }
}
