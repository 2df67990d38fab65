/*
 * Static helpers that connect a host screen's login header to the account screens and keep that
 * header up to date from the stored account. init makes the header open SLoginActivity when the
 * stored account has no id (id <= 0), or SAccInfoActivity otherwise. onResume reloads the account
 * and fills in the avatar, name and signature views. onActivityResult accepts only
 * REQUEST_CODE_LOGIN results and passes the returned params string to an EventHandler. init and
 * onResume look up views by slib_login ids, so the host layout must contain them.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;

    /**
     * Receives the EXTRA_LOGIN_RESULT string after a successful login; it can be null when the
     * result intent lacks that extra.
     */
    public interface EventHandler {
        void onLoggedIn(String params);
    }

    public static void init(final SActivityBase actv) {
        init(actv, R.drawable.img_login_head);
    }

    public static void init(final SActivityBase actv, final int defAvatarResId) {
        if (actv == null)
            return;
        // The default avatar is set statically on SUserAcc, so the value from the most recent init
        // call applies everywhere.
        SUserAcc.setDefAvatar(defAvatarResId);
        View view = actv.findViewById(R.id.slib_login_lay_body);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is reloaded on each click rather than captured in init, so a login
                // or logout since init decides which screen opens.
                SUserAcc userAcc = new SUserAcc();
                userAcc.load();
                if (userAcc.id <= 0)
                    SLoginActivity.startActivityForResult(actv);
                else
                    SAccInfoActivity.startActivityForResult(actv);
            }
        });
    }

    public static void onResume(final SActivityBase actv) {
        if (actv == null)
            return;
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        log("userAcc.avatar " + userAcc.avatar);
        userAcc.showAvatarImage(actv, actv.findViewById(R.id.slib_login_iv_avatar));
        TextView tvName = actv.findViewById(R.id.slib_login_tv_name);
        TextView tvSignature = actv.findViewById(R.id.slib_login_tv_signature);
        // With no stored id the header becomes a login prompt, and the signature view is forced
        // visible to show the login note.
        if (userAcc.id <= 0) {
            String unamestr = actv.getString(R.string.slib_login);
            tvName.setText(unamestr);
            String loginnotestr = actv.getString(R.string.slib_login_note);
            tvSignature.setVisibility(View.VISIBLE);
            tvSignature.setText(loginnotestr);
        } else {
            String unamestr = userAcc.getUname();
            if (unamestr.isEmpty())
                unamestr = userAcc.email;
            tvName.setText(unamestr);
            String signstr = userAcc.signature;
            // An empty signature hides the view entirely instead of leaving a blank line.
            if (signstr.isEmpty()) {
                tvSignature.setVisibility(View.GONE);
            } else {
                tvSignature.setVisibility(View.VISIBLE);
                tvSignature.setText(signstr);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, EventHandler evtHandler) {
        if (requestCode != SActivityBase.REQUEST_CODE_LOGIN)
            return;
        if (resultCode == SActivityBase.RESULT_CODE_OK && data != null) {
            try {
                // The params last-sync timestamp is zeroed on every successful login, before the
                // handler is called.
                SConfigsBase.setParamsLastSyncTimestamp(0);
                String params = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                if (evtHandler != null)
                    evtHandler.onLoggedIn(params);
            } catch (Exception e) {
                // Any exception, including one thrown by the handler, is swallowed and only
                // logged.
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Output appears only when DEBUG is true, and DEBUG is false here.
     */
    private static void log(String msg) {
        if (DEBUG && msg != null)
            Log.e(TAG, msg);
    }
}
