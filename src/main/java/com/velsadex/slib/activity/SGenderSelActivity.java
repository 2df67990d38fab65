package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;

/**
 * Two choices; answers RESULT_CODE_MALE or RESULT_CODE_FEMALE to REQUEST_CODE_SET_GENDER.
 */
public class SGenderSelActivity extends SActivityBase {
    private static final String TAG = "SGenderSelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gender_sel);
        setResult(RESULT_CODE_CANCEL);

        findViewById(R.id.slib_gsa_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.slib_gsa_tv_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_MALE);
                finish();
            }
        });
        findViewById(R.id.slib_gsa_tv_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_FEMALE);
                finish();
            }
        });
    }

    public static void startActivityForResult(SActivityBase activity) {
        if (activity == null) return;
        activity.startActivityForResult(new Intent(activity, SGenderSelActivity.class), REQUEST_CODE_SET_GENDER);
    }
}
