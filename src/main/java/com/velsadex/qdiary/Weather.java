/*
 * Maps weather codes 0 to 9 to drawables through one array indexed by the code, so the array order
 * must match the code values, and showImage ignores codes outside that range.
 */
package com.velsadex.qdiary;

import android.support.annotation.DrawableRes;
import android.widget.ImageView;

public class Weather {
    private final static boolean DEBUG = false;
    private final static String TAG = Weather.class.getSimpleName();

    /**
     * The codes are non-final static ints, each one more than the previous: NONE 0, SUNNY 1, up to
     * SHOWER 9.
     */
    public static int NONE = 0;
    public static int SUNNY = NONE + 1;
    public static int FINE = SUNNY + 1;
    public static int CLOUDY = FINE + 1;
    public static int RAINY_S = CLOUDY + 1;
    public static int SNOW = RAINY_S + 1;
    public static int THUNDER = SNOW + 1;
    public static int RAINY = THUNDER + 1;
    public static int FOG = RAINY + 1;
    public static int SHOWER = FOG + 1;

    //MUST be order by 0,1,2,...
    @DrawableRes
    private final static int[] WEATHER_DRAWABLE_RES = {
            R.drawable.img_weather_none, R.drawable.img_weather_sunny, R.drawable.img_weather_fine,
            R.drawable.img_weather_cloudy, R.drawable.img_weather_rainy_s, R.drawable.img_weather_snow,
            R.drawable.img_weather_thunder, R.drawable.img_weather_rainy, R.drawable.img_weather_fog,
            R.drawable.img_weather_shower
    };

    /**
     * Holds one weather code; both constructors leave it 0 unless a code is passed.
     */
    public int index = NONE;

    public Weather() {
        this.index = 0;
    }

    public Weather(int index) {
        this.index = index;
    }

    /**
     * Counts all drawables, NONE included, so it returns 10.
     */
    public static int size() {
        return WEATHER_DRAWABLE_RES.length;
    }

    /**
     * A null view or an out-of-range code leaves the image unchanged; for example a code of 10 or
     * -1 does nothing.
     */
    public static void showImage(ImageView imageView, int index) {
        if ((imageView != null) && (index >= 0) && (index < WEATHER_DRAWABLE_RES.length)) {
            imageView.setImageResource(WEATHER_DRAWABLE_RES[index]);
        }
    }

    private static void log(String msg) {
    }
}
