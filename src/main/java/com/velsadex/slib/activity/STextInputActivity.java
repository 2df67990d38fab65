package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.STextEditor;

/**
 * One line of text to edit; OK answers RESULT_CODE_OK with the text in EXTRA_TEXT_INPUT_RESULT.
 */
public class STextInputActivity extends SActivityBase {
    private static final String TAG = "STextInputActivity";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LEN = "EXTRA_MAX_LEN";

    private STextEditor mSteInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_text_input);
        setResult(RESULT_CODE_CANCEL);

        Intent intent = getIntent();
        TextView tvTitle = findViewById(R.id.slib_tia_tv_title);
        tvTitle.setText(intent.getStringExtra(EXTRA_TITLE));
        mSteInput = findViewById(R.id.slib_tia_ste_input);
        int maxLen = intent.getIntExtra(EXTRA_MAX_LEN, 0);
        if (maxLen > 0) {
            mSteInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLen)});
        }
        mSteInput.setHint(intent.getStringExtra(EXTRA_HINT));
        String text = intent.getStringExtra(EXTRA_TEXT);
        mSteInput.setText(text != null ? text : "");
        mSteInput.setSelection(mSteInput.getText().length());

        findViewById(R.id.slib_tia_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_tia_tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_TEXT_INPUT_RESULT, mSteInput.getText().toString().trim());
                setResult(RESULT_CODE_OK, data);
                finish();
            }
        });
        mSteInput.open(this);
    }

    public static void startActivityForResult(SActivityBase activity, int requestCode, String title, String text, String hint, int maxLen) {
        if (activity == null) return;
        Intent intent = new Intent(activity, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LEN, maxLen);
        log("start " + requestCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
