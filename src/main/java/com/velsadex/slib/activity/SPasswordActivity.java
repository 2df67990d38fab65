package com.velsadex.slib.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;

/**
 * Asks for the stored password (check), or for a new one twice (set). The password is stored as
 * its md5. Passing answers RESULT_CODE_OK. Going back answers RESULT_CODE_CANCEL, except for the
 * lock that an activity starts while it resumes: that answers RESULT_CODE_SPX_PASSWORD_CANCEL, so
 * the callers close instead of showing their content.
 */
public class SPasswordActivity extends SActivityBase {
    private static final String TAG = "SPasswordActivity";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private static final String EXTRA_STAGE = "EXTRA_STAGE";
    private static final String EXTRA_LOCK = "EXTRA_LOCK";

    private static final int TIP_TIME_MS = 2000;

    /** REQUEST_CODE_PWD_CHECK, REQUEST_CODE_PWD_SET or REQUEST_CODE_PWD_REPEAT */
    private int mStage;
    private String mNewPassword;
    private TextView mTvTitle;
    private STextEditor mSteInput;
    private STipTextView mTtvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPasswordActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_password);

        mStage = getIntent().getIntExtra(EXTRA_STAGE, REQUEST_CODE_PWD_CHECK);
        boolean lock = getIntent().getBooleanExtra(EXTRA_LOCK, false);
        setResult(lock ? RESULT_CODE_SPX_PASSWORD_CANCEL : RESULT_CODE_CANCEL);

        mTvTitle = findViewById(R.id.slib_pwd_tv_title);
        mTtvTip = findViewById(R.id.slib_pwd_ttv_tip);
        mSteInput = findViewById(R.id.slib_pwd_ste_input);
        mSteInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.slib_pwd_tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.slib_pwd_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        updateStage();
        mSteInput.open(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTtvTip.release();
    }

    @Override
    public void onBackPressed() {
        // the result set in onCreate stays
        finish();
    }

    private void updateStage() {
        int resId;
        switch (mStage) {
            case REQUEST_CODE_PWD_SET:
                resId = R.string.slib_pwd_set;
                break;
            case REQUEST_CODE_PWD_REPEAT:
                resId = R.string.slib_pwd_repeat;
                break;
            default:
                resId = R.string.slib_pwd_check;
                break;
        }
        mTvTitle.setText(resId);
        mSteInput.setText("");
    }

    private void submit() {
        String pwd = mSteInput.getText().toString();
        if (pwd.isEmpty()) {
            showTip(R.string.slib_pwd_empty);
            return;
        }
        switch (mStage) {
            case REQUEST_CODE_PWD_SET:
                mNewPassword = pwd;
                mStage = REQUEST_CODE_PWD_REPEAT;
                updateStage();
                break;
            case REQUEST_CODE_PWD_REPEAT:
                if (pwd.equals(mNewPassword)) {
                    SConfigsBase.setPassword(hash(pwd));
                    setResult(RESULT_CODE_OK);
                    finish();
                } else {
                    // starts over with a new password
                    mNewPassword = null;
                    mStage = REQUEST_CODE_PWD_SET;
                    updateStage();
                    showTip(R.string.slib_pwd_mismatch);
                }
                break;
            default:
                if (hash(pwd).equals(SConfigsBase.getPassword())) {
                    setResult(RESULT_CODE_OK);
                    finish();
                } else {
                    mSteInput.setText("");
                    showTip(R.string.slib_pwd_wrong);
                }
                break;
        }
    }

    private static String hash(String pwd) {
        try {
            return SEncryption.md5(pwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return pwd;
        }
    }

    private void showTip(int resId) {
        mTtvTip.setText(resId);
        mTtvTip.show(STipTextView.TYPE_ERROR, TIP_TIME_MS);
    }

    private static void start(SActivityBase activity, int stage, boolean lock) {
        Intent intent = new Intent(activity, SPasswordActivity.class);
        intent.putExtra(EXTRA_STAGE, stage);
        intent.putExtra(EXTRA_LOCK, lock);
        activity.startActivityForResult(intent, stage);
    }

    /**
     * Started while the activity resumes (SActivityBase.onResume) or from an ad screen, it is the
     * lock and going back closes the callers; started by a tap, going back only cancels.
     */
    public static void startCheckPassword(SActivityBase activity) {
        if (activity == null) return;
        boolean lock = (activity instanceof SAdActivityBase)
                || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        log("startCheckPassword lock " + lock);
        start(activity, REQUEST_CODE_PWD_CHECK, lock);
    }

    public static void startSetPassword(SActivityBase activity) {
        if (activity == null) return;
        start(activity, REQUEST_CODE_PWD_SET, false);
    }
}
