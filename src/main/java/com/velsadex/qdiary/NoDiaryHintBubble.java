/*
 * Tappable hint bubble that PageCalendar shows below an empty calendar day to offer creating an
 * entry. The whole body view is one click target. goingToShow wires it to the EventHandler, if one
 * is set, and then hides the bubble. show moves the anchor down by the combined gap constants
 * before delegating to SBubbleBase, and the body is a fixed 185 by 80 dp.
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
public class NoDiaryHintBubble extends SBubbleBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "NoDiaryHintBubble";

    /**
     * Added together in show: 13 + 10 = 23 dp below the anchor, so the bubble sits under the cell
     * centre it is given.
     */
    private static final int CENTER_GAP_IN_DP = 13;
    private static final int CAL_MARGIN_TOP_IN_DP = 10;

    public interface EventHandler {
        void onClick();
    }

    private EventHandler mEventHandler;

    public NoDiaryHintBubble(Context context) {
        this(context, null);
    }

    public NoDiaryHintBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoDiaryHintBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoDiaryHintBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();

        params.width = SScreen.dp2Px(185);
        params.height = SScreen.dp2Px(80);

        return params;
    }

    @Override
    protected void goingToShow() {
        // Rebinds the body click each time the bubble is about to show. The callback runs before
        // hide, so the handler sees the bubble still up.
        findViewById(R.id.sib_ndb_body).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventHandler != null) {
                    mEventHandler.onClick();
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
        super.show(parent, x, y + SScreen.dpToPx(CENTER_GAP_IN_DP + CAL_MARGIN_TOP_IN_DP));
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_no_diary_hint_bubble;
    }

    private static void log(String msg) {
        if(DEBUG) Log.d(TAG, msg);
    }
}
