/*
 * Login screen that offers email/password login plus WeChat, QQ and Google sign-in. Each path ends
 * with a server POST whose returned SUserAcc is saved and whose params string goes back to the
 * caller under EXTRA_LOGIN_RESULT with RESULT_CODE_OK. Password login posts to groups/login with
 * an MD5 of the password. A callback from any of the three SDKs runs signIn, which posts the
 * stored sign-in identity to groups/signin. WeChat has an extra step: when onResume finds the
 * stored type "wx", it polls the stored account until siid appears and then passes the account to
 * SWechat.checkStatus.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SQqSdk;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.HashMap;
import java.util.Map;

public class SLoginActivity extends SActivityBase {
    private static final String TAG = "SLoginActivity";
    private static final boolean DEBUG = false;

    /**
     * Package-private so that SLogin.onActivityResult can read the same key.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    /**
     * Counted in ticks of CHK_STATUS_TICK_TIME ms. Runs happen at tick counts 0 through 20, which
     * is 21 runs, and the last one times out at about 21 × 500 = 10500 ms after resume.
     */
    private static final int CHK_STATUS_TIMEOUT = 20;
    private static final int CHK_STATUS_TICK_TIME = 500;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private SWechat mWx;
    private SQqSdk mQq;
    private SGoogle mGg;

    /**
     * This account object is shared by the WeChat sign-in, the status poll and signIn; each of
     * them reloads it from storage before reading it.
     */
    private SUserAcc mUserAcc = new SUserAcc();
    /**
     * Non-null only while a status poll is scheduled. It is cleared on timeout, on success and in
     * onPause, so onPause only removes callbacks that are still pending.
     */
    private Handler mHandler;
    private int mTickCount;
    private Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);
            mUserAcc.load();
            // An empty siid means no WeChat identity has been stored yet, so polling goes on.
            if (mUserAcc.siid.isEmpty()) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();
                    // Clearing the type and saving it stops the next onResume from starting
                    // another poll for this failed attempt.
                    mUserAcc.type = "";
                    mUserAcc.save();
                    mTickCount = 0;
                    showError(R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                } else {
                    mTickCount++;
                    // Each repost advances the count by one; onPause removes any pending run
                    // before it fires.
                    mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
                }
            } else {
                // Once siid is present the account goes to SWechat, and no repost follows, so
                // polling ends here.
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the base class already has the value during its
        // own onCreate.
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance(this);
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                SLoginActivity.this.signIn();
            }
            @Override
            public void onError(String err, String msg) {
                // Only the codes "not_install" and "error" produce a message; any other code is
                // ignored without feedback.
                if (err.equals("not_install")) {
                    showError(R.string.slib_not_install_wx, msg);
                } else if (err.equals("error")) {
                    showError(R.string.slib_sign_in_fail, msg);
                }
            }
        });

        mQq = SQqSdk.getInstance(this);
        mQq.setEventHandler(new SQqSdk.EventHandler() {
            @Override
            public void onLoggedIn() {
                SLoginActivity.this.signIn();
            }
            @Override
            public void onError(String err, String msg) {
                if (err.equals("error")) {
                    showError(R.string.slib_sign_in_fail, msg);
                }
            }
        });

        mGg = SGoogle.getInstance(this);
        mGg.setEventHandler(new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                SLoginActivity.this.signIn();
            }
            @Override
            public void onError(String err, String msg) {
                if (err.equals("error")) {
                    showError(R.string.slib_google_sign_in_fail, msg);
                }
            }
        });

        ViewGroup frame = findViewById(R.id.slib_login_lay_frame);
        // The waiting window is drawn over this frame while a request or poll is running.
        mWaitingWindow = new SWaitingWindow(frame, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        View view = findViewById(R.id.slib_login_sib_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SLoginActivity.this.finish();
            }
        });

        view = findViewById(R.id.slib_login_stb_register);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration and forgotten-password buttons only open the website in a
                // browser; this activity does not handle those flows.
                SNet.openBrowser(SLoginActivity.this, SAppInfo.getWebUrl(SLoginActivity.this) + "register");
            }
        });

        view = findViewById(R.id.slib_login_stb_login);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        view = findViewById(R.id.slib_login_stb_forget);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SNet.openBrowser(SLoginActivity.this, SAppInfo.getWebUrl(SLoginActivity.this) + "forgetpasswd");
            }
        });

        view = findViewById(R.id.slib_login_sib_google);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoogleLogin();
            }
        });

        view = findViewById(R.id.slib_login_sib_wechat);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryWechatLogin();
            }
        });

        view = findViewById(R.id.slib_login_sib_qq);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryQQLogin();
            }
        });

        ViewGroup laySignInTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        View laySignIn = findViewById(R.id.slib_login_lay_sign_in);
        // The sign-in title and row are shown or hidden based only on mWx.available().
        if (mWx.available()) {
            laySignInTitle.setVisibility(View.VISIBLE);
            laySignIn.setVisibility(View.VISIBLE);
        } else {
            laySignInTitle.setVisibility(View.GONE);
            laySignIn.setVisibility(View.GONE);
        }

        // The result defaults to cancel, so leaving by the back button or by finish() without a
        // login returns RESULT_CODE_CANCEL.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        // onStart is forwarded to the SGoogle singleton each time the activity starts.
        SGoogle gg = SGoogle.getInstance(this);
        gg.onStart(this);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        mUserAcc.load();
        log("mUserAcc.type " + mUserAcc.type);
        // The tick count restarts at 0 on every resume, so a poll interrupted by onPause gets a
        // full timeout window again.
        mTickCount = 0;
        // A stored type of "wx" restarts the poll on each resume until it succeeds or times out;
        // the timeout clears that type.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            mWaitingWindow.open(this, getString(R.string.slib_logining));
        }
    }

    @Override
    public void onPause() {
        // Pausing closes the waiting window and cancels a pending poll, so the runnable never runs
        // while the activity is paused.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        // Applies the exit slide animation when the activity leaves the foreground.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to both the QQ and Google helpers, whatever the requestCode.
        if (mQq != null)
            mQq.onActivityResult(requestCode, resultCode, data);
        if (mGg != null)
            mGg.onActivityResult(requestCode, resultCode, data);
    }

    private void login() {
        EditText etEmail = findViewById(R.id.slib_login_ste_email);
        String email = etEmail.getText().toString();
        // An empty email or password only moves focus to that field; no request is sent and no
        // message is shown.
        if (email.isEmpty()) {
            etEmail.requestFocus();
            return;
        }
        EditText etPassword = findViewById(R.id.slib_login_ste_password);
        String pwd = etPassword.getText().toString();
        if (pwd.isEmpty()) {
            etPassword.requestFocus();
            return;
        }
        String pwdMd5;
        try {
            // Only the MD5 of the password is sent. If hashing throws, the attempt stops and focus
            // returns to the password field.
            pwdMd5 = SEncryption.md5(pwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            etPassword.requestFocus();
            return;
        }
        log("email " + email);
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("email", email);
        params.put("pwd", pwdMd5);
        params.put("pkg", getApplicationInfo().packageName);
        httpApi.post("groups/login", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // The waiting window closes even when resp is null, but then the activity stays
                // open without an error message.
                if (resp != null) {
                    ApiUserInfo userInfo = (ApiUserInfo)resp;
                    log("userInfo.id " + userInfo.body.id);
                    // The account is saved before finish(), so the caller sees the new account
                    // when it resumes.
                    userInfo.body.save();

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOGIN_RESULT, userInfo.body.params);
                    setResult(RESULT_CODE_OK, intent);
                    finish();
                }
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                mWaitingWindow.close();
                showError(R.string.slib_login_fail_msg, err + ":" + msg);
            }
        });

        // The window is opened right after the post is issued; the callback closes it on success
        // or error.
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    private void tryGoogleLogin() {
        mGg.signIn(this);
    }

    private void tryWechatLogin() {
        mWx.signIn(mUserAcc);
    }

    private void tryQQLogin() {
        mQq.signIn(this);
    }

    /**
     * Builds the groups/signin request from the stored account. allPrms collects the same values
     * in the same order, each followed by a comma; for example, gid "g", siid "s", sitoken "t",
     * type "qq" and pkg "p" give "g,s,t,qq,p,".
     */
    private void signIn() {
        mUserAcc.load();
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        String allPrms = SAppInfo.getGroupId(this) + ",";
        params.put("siid", mUserAcc.siid);
        allPrms += mUserAcc.siid + ",";
        params.put("sitoken", mUserAcc.sitoken);
        allPrms += mUserAcc.sitoken + ",";
        params.put("type", mUserAcc.type);
        allPrms += mUserAcc.type + ",";
        params.put("pkg", getApplicationInfo().packageName);
        allPrms += getApplicationInfo().packageName + ",";
        // Name, avatar, gender and email are sent only when present; an empty string, or a gender
        // of 0 or less, leaves the key out.
        if (!mUserAcc.siname.isEmpty()) {
            params.put("uname", mUserAcc.siname);
            allPrms += mUserAcc.siname + ",";
        }
        if (!mUserAcc.siavatar.isEmpty()) {
            params.put("avatar", mUserAcc.siavatar);
            allPrms += mUserAcc.siavatar + ",";
        }
        if (mUserAcc.sigender > 0) {
            params.put("gender", "" + mUserAcc.sigender);
            allPrms += mUserAcc.sigender + ",";
        }
        if (!mUserAcc.email.isEmpty()) {
            params.put("email", mUserAcc.email);
            allPrms += mUserAcc.email + ",";
        }
        final String finalAllPrms = allPrms;
        httpApi.post("groups/signin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserInfo userInfo = (ApiUserInfo)resp;
                    log("userInfo.id " + userInfo.body.id);
                    log("userInfo.avatar " + userInfo.body.avatar);
                    userInfo.body.save();

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOGIN_RESULT, userInfo.body.params);
                    setResult(RESULT_CODE_OK, intent);
                    finish();
                }
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                mWaitingWindow.close();
                showError(R.string.slib_sign_in_fail, err + ":" + finalAllPrms);
            }
        });

        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    /**
     * Shows the resource text as an error tip for 2000 ms.
     */
    private void showError(int resid, String err) {
        String errmsg = getString(resid);
        mTipView.setText(errmsg);
        mTipView.show(STipTextView.TYPE_ERROR, 2000);
    }

    /**
     * Launches with REQUEST_CODE_LOGIN, the code SLogin.onActivityResult filters on; a null
     * activity makes this a no-op.
     */
    public static void startActivityForResult(SActivityBase actv) {
        if (actv != null) {
            Intent intent = new Intent(actv, SLoginActivity.class);
            actv.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            actv.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        if (DEBUG && msg != null)
            Log.e(TAG, msg);
    }

    /**
     * Response type for both login endpoints; its body field receives the parsed account, which is
     * saved and whose params are returned to the caller.
     */
    private class ApiUserInfo extends SHttpApi.Resp {
        SUserAcc body;
    }
}
