package com.velsadex.slib.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tip line. show(type, ms) shows it for ms milliseconds (type 1, an error, shakes it), then
 * hides it and tells the listener set with setOnEffectFinished.
 */
public class STipTextView extends TextView {
    public static final int TYPE_ERROR = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SOnEffectPlaying mOnEffectFinished;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
            if (mOnEffectFinished != null) mOnEffectFinished.finished();
        }
    };

    public STipTextView(Context context) {
        super(context);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEffectFinished(SOnEffectPlaying listener) {
        mOnEffectFinished = listener;
    }

    public void show(int type, int ms) {
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(VISIBLE);
        if (type == TYPE_ERROR) {
            float d = getResources().getDisplayMetrics().density * 6;
            ObjectAnimator.ofFloat(this, "translationX", 0, d, -d, d, 0).setDuration(300).start();
        }
        mHandler.postDelayed(mHideRunnable, ms);
    }

    /**
     * Hides the tip at once; the listener is not told.
     */
    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(INVISIBLE);
    }

    /**
     * Drops the pending hide and its call to the listener, and hides the tip (the screen is
     * going away).
     */
    public void release() {
        hide();
    }
}
