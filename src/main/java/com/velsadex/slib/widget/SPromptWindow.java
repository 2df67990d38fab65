package com.velsadex.slib.widget;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * A prompt laid over the activity's content: an optional title, a message and two buttons. The
 * first button closes it with id 1, the second with id 2.
 */
public class SPromptWindow {
    /** Button style: the main choice. */
    public static final int BUTTON_STYLE_MAJOR = 0;
    /** Button style: the lesser choice. */
    public static final int BUTTON_STYLE_MINOR = 1;

    private final SActivityBase mActivity;
    private View mView;
    private String mText1 = "", mText2 = "";
    private int mStyle1 = BUTTON_STYLE_MAJOR, mStyle2 = BUTTON_STYLE_MINOR;
    private SOnWindowClosed mOnWindowClosed;

    public SPromptWindow(SActivityBase activity) {
        mActivity = activity;
    }

    /**
     * An empty or null text hides that button.
     */
    public void setupButtons(String text1, int style1, String text2, int style2) {
        mText1 = text1;
        mStyle1 = style1;
        mText2 = text2;
        mStyle2 = style2;
    }

    public void setOnWindowClosed(SOnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }

    /**
     * style is kept for callers (0: plain); a null or empty title shows none.
     */
    public void open(int style, String message, String title) {
        if (mView != null || mActivity == null) return;
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        mView = LayoutInflater.from(mActivity).inflate(R.layout.slib_window_prompt, content, false);
        TextView tv = mView.findViewById(R.id.slib_pw_tv_title);
        tv.setText(title);
        tv.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        tv = mView.findViewById(R.id.slib_pw_tv_message);
        tv.setText(message);
        setupButton(mView.findViewById(R.id.slib_pw_btn_1), mText1, mStyle1, 1);
        setupButton(mView.findViewById(R.id.slib_pw_btn_2), mText2, mStyle2, 2);
        content.addView(mView);
    }

    public void close(int id) {
        if (mView == null) return;
        ((ViewGroup) mView.getParent()).removeView(mView);
        mView = null;
        if (mOnWindowClosed != null) mOnWindowClosed.onClosed(id);
    }

    private void setupButton(TextView button, String text, int style, final int id) {
        if (text == null || text.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(mActivity, style == BUTTON_STYLE_MAJOR
                ? R.color.slib_pw_major : R.color.slib_pw_minor));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(id);
            }
        });
    }
}
