/*
 * Pop-up grid of mood icons that reports the chosen mood to a listener. goingToShow binds each of
 * nine icon views to a click handler. Each handler passes its Mood constant and matching drawable
 * to the EventHandler, if one is set, and then hides the bubble; NONE has no button. show shifts
 * the anchor up and left by small dp gaps before handing it to SBubbleBase. getItemLayout and
 * getBodyParams supply the layout and a fixed 155 by 155 dp body.
 */
package com.velsadex.qdiary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

@SuppressWarnings("unused")
public class MoodBubble extends SBubbleBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "MoodBubble";

    /**
     * Subtracted from the anchor in show. If dpToPx gives 10 and 4 px for these, an anchor at
     * (100, 100) becomes (90, 96).
     */
    private static final int GAP_X_IN_DP = 5;
    private static final int GAP_Y_IN_DP = 2;

    /**
     * Receives both the Mood index and the matching face drawable id, so a caller can store one
     * and display the other without a lookup.
     */
    public interface EventHandler {
        void onItemClick(int index, int iconResId);
    }

    /**
     * Optional. Every click handler checks it for null, so the bubble still hides when none is
     * set.
     */
    private EventHandler mEventHandler;

    public MoodBubble(Context context) {
        this(context, null);
    }

    public MoodBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoodBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MoodBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        // Fixed square size, independent of the anchor point.
        params.width = SScreen.dp2Px(155);
        params.height = SScreen.dp2Px(155);

        return params;
    }

    @Override
    protected void goingToShow() {
        // Runs each time the bubble is about to show and replaces any listeners set earlier. The
        // nine handlers differ only in the mood and drawable they report.
        findViewById(R.id.sib_mdb_devil).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.DEVIL, R.drawable.img_mood_devil);
                }
                // hide comes after the callback, so the handler runs while the bubble is still
                // showing.
                hide();
            }
        });

        findViewById(R.id.sib_mdb_sad).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.SAD, R.drawable.img_mood_sad);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_daze).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.DAZE, R.drawable.img_mood_daze);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_smile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.SMILE, R.drawable.img_mood_smile);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_cute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.CUTE, R.drawable.img_mood_cute);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_laugh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.LAUGH, R.drawable.img_mood_laugh);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_cry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.CRY, R.drawable.img_mood_cry);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_yes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.YES, R.drawable.img_mood_yes);
                }
                hide();
            }
        });

        findViewById(R.id.sib_mdb_sick).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onItemClick(Mood.SICK, R.drawable.img_mood_sick);
                }
                hide();
            }
        });
    }

    @Override
    protected void goingToHide() {

    }

    @Override
    public void show(View parent, float x, float y) {
        // Moves the anchor left and up by the gap constants before SBubbleBase positions the body.
        super.show(parent, x - SScreen.dpToPx(GAP_X_IN_DP), y - SScreen.dpToPx(GAP_Y_IN_DP));
    }

    /**
     * A new handler replaces the previous one; passing null turns the callbacks off.
     */
    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_mood_bubble;
    }

    private static void log(String msg) {
        if(DEBUG) Log.d(TAG, msg);
    }
}
