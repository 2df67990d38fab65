package com.velsadex.slib.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;

/**
 * A "please wait" cover with a spinner and a line of text, laid over the given frame; it takes
 * the touches while open. style 1 dims what lies under it.
 */
public class SWaitingWindow {
    private final ViewGroup mFrame;
    private final int mStyle;
    private View mView;

    public SWaitingWindow(ViewGroup frame, int style) {
        mFrame = frame;
        mStyle = style;
    }

    public void open(Activity activity, String text) {
        if (mFrame == null) return;
        if (mView == null) {
            mView = LayoutInflater.from(activity).inflate(R.layout.slib_window_waiting, mFrame, false);
            if (mStyle != 1) mView.setBackgroundColor(Color.TRANSPARENT);
            mFrame.addView(mView);
        }
        ((TextView) mView.findViewById(R.id.slib_ww_tv_text)).setText(text);
    }

    public void close() {
        if (mView == null) return;
        mFrame.removeView(mView);
        mView = null;
    }
}
