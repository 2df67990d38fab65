package com.velsadex.slib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText that can take the focus and bring up the soft keyboard by itself.
 */
public class STextEditor extends EditText {
    public STextEditor(Context context) {
        super(context);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focuses the editor and shows the keyboard; works before the view is attached too (the
     * window then shows the keyboard when it gets the focus).
     */
    public void open(Activity activity) {
        requestFocus();
        if (activity == null) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(STextEditor.this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
