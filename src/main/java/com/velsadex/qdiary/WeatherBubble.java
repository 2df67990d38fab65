/*
 * Shows a popup picker of weather icons on top of SBubbleBase, with a 155 dp square body drawn
 * from lay_weather_bubble. Before each showing, nine buttons, one per code from SUNNY to SHOWER,
 * get listeners; a click reports the code and its drawable to the current EventHandler and then
 * closes the bubble. NONE has no button. show moves the requested position up and to the left by
 * small dp gaps before passing it to the base class.
 */
package com.velsadex.qdiary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class WeatherBubble extends SBubbleBase {
    private final static boolean DEBUG = false;
    private final static String TAG = WeatherBubble.class.getSimpleName();

    /**
     * Offsets in dp that show subtracts from the requested x and y.
     */
    private final static int GAP_X_IN_DP = 5;
    private final static int GAP_Y_IN_DP = 2;

    /**
     * May stay null; a click then just closes the bubble without reporting anything.
     */
    private EventHandler mEventHandler = null;

    /**
     * Receives both the weather code and its drawable id, so the caller can show the choice
     * without looking it up.
     */
    public interface EventHandler {
        void onItemClick(int weather, int resId);
    }

    /**
     * The constructors chain down with a null attribute set and a default style of 0, ending in
     * the base class constructors.
     */
    public WeatherBubble(Context context) {
        this(context, null);
    }

    public WeatherBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeatherBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_weather_bubble;
    }

    @Override
    protected BodyParams getBodyParams() {
        // Width and height are both 155 dp, converted to pixels for the current screen.
        BodyParams params = new BodyParams();
        params.width = SScreen.dp2Px(155);
        params.height = SScreen.dp2Px(155);
        return params;
    }

    /**
     * Listeners are set again before every showing, each replacing the one set before. The handler
     * is read at click time, so setEventHandler can be called after the bubble is shown.
     */
    @Override
    protected void goingToShow() {
        findViewById(R.id.sib_wtb_sunny).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.SUNNY, R.drawable.img_weather_sunny);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_fine).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.FINE, R.drawable.img_weather_fine);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_cloudy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.CLOUDY, R.drawable.img_weather_cloudy);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_rainy_s).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.RAINY_S, R.drawable.img_weather_rainy_s);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_snow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.SNOW, R.drawable.img_weather_snow);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_thunder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.THUNDER, R.drawable.img_weather_thunder);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_rainy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.RAINY, R.drawable.img_weather_rainy);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_fog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.FOG, R.drawable.img_weather_fog);
                }
                hide();
            }
        });
        findViewById(R.id.sib_wtb_shower).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventHandler != null) {
                    mEventHandler.onItemClick(Weather.SHOWER, R.drawable.img_weather_shower);
                }
                hide();
            }
        });
    }

    /**
     * Nothing to undo when hiding; the listeners stay attached.
     */
    @Override
    protected void goingToHide() {
    }

    @Override
    public void show(View parent, float x, float y) {
        // Moves the bubble up and left by the gaps; for example, where 1 dp is 2 px, a request at
        // (100, 200) shows at (90, 196).
        super.show(parent, x - SScreen.dpToPx(GAP_X_IN_DP), y - SScreen.dpToPx(GAP_Y_IN_DP));
    }

    /**
     * Replaces any earlier handler; passing null stops the reports but clicks still close the
     * bubble.
     */
    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Empty body, so log calls have no effect.
     */
    private static void log(String msg) {
    }
}
