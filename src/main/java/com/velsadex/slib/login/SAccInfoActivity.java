/*
 * Shows and edits the signed-in account's profile. onCreate loads the stored SUserAcc, fetches a
 * fresh copy with users/getInfo, and wires each row to an editor: text input screens for nickname
 * and signature, a gender picker, a date picker and a gallery clip for the avatar. Every edit
 * follows the same order: change mUserAcc, save it to storage, send it with users/setInfo, then
 * redraw with update(), which reloads from storage first. Avatars are uploaded as a clipped file
 * to users/avatar, and logout signs out of the third-party SDK, posts groups/logout and saves an
 * empty account.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SGenderSelActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SQqSdk;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SAccInfoActivity extends SActivityBase {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * Tell the two STextInputActivity results apart in onActivityResult; gender and gallery
     * results use codes from the base class.
     */
    private static final int REQUEST_CODE_INPUT_NICKNAME = 10021;
    private static final int REQUEST_CODE_INPUT_EMAIL = 10022;
    private static final int REQUEST_CODE_INPUT_MOBILE = 10023;
    private static final int REQUEST_CODE_INPUT_SIGNATURE = 10024;

    /**
     * Passed to the text input screen as its length limit.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    private static final int SIGNATURE_LEN_MAX = 120;

    /**
     * Working copy of the account; it is reloaded from storage by update() and replaced by an
     * empty one at logout.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * Parse type for users/getInfo: getParseClass returns it and onDone casts the response to it,
     * then saves body as a whole account.
     */
    private class ApiAccountInfo extends SHttpApi.Resp {
        SUserAcc body;
    }

    /**
     * Parse type for users/avatar: body.id must equal the account id before url is taken as the
     * new avatar path.
     */
    private class ApiAvatarInfo extends SHttpApi.Resp {
        _avatarInfo body;

        class _avatarInfo {
            long id;
            String url;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is in place whenever the base class reads it.
        passwordProtectLayResId = R.id.slib_accinfo_lay_password_protect;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_acc_info);

        // The request in downloadInfo takes its id and token from this stored copy.
        mUserAcc.load();

        ViewGroup lFrame = findViewById(R.id.slib_accinfo_lay_frame);
        mWaitingWindow = new SWaitingWindow(lFrame, 1);

        mTipView = findViewById(R.id.slib_accinfo_stv_avatar);

        downloadInfo();

        // Without an id above zero and a non-empty token there is no account to show, so the
        // screen closes and no row listeners are attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_accinfo_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Avatar, nickname and gender rows only open an editor when that value does not come from
        // the third-party sign-in; birthday and signature rows always do.
        findViewById(R.id.slib_accinfo_lay_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUserAcc.isSiAvatar()) {
                    setAvatar();
                }
            }
        });

        findViewById(R.id.slib_accinfo_lay_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUserAcc.isSiUname()) {
                    setNickname();
                }
            }
        });

        findViewById(R.id.slib_accinfo_lay_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.slib_accinfo_lay_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.slib_accinfo_lay_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUserAcc.isSiGender()) {
                    setGender();
                }
            }
        });

        findViewById(R.id.slib_accinfo_lay_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBirthday();
            }
        });

        findViewById(R.id.slib_accinfo_lay_signature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSignature();
            }
        });

        findViewById(R.id.slib_accinfo_stb_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        // Redraws from storage each time the screen comes back, including after an editor returns.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");

        super.onPause();

        // Applies the slide-out-to-left exit animation on every pause.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        mTipView.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log("requestCode " + requestCode);

        // RESULT_CODE_OK marks an accepted text input. save() must come before update(), because
        // update() reloads every field from storage and would drop an unsaved edit.
        if (requestCode == REQUEST_CODE_INPUT_NICKNAME && resultCode == RESULT_CODE_OK && data != null) {
            String nickname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
            if (mUserAcc != null) {
                mUserAcc.uname = nickname;
                mUserAcc.save();
                uploadInfo();
                update();
            }
        } else if (requestCode == REQUEST_CODE_INPUT_SIGNATURE && resultCode == RESULT_CODE_OK && data != null) {
            String signature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
            if (mUserAcc != null) {
                mUserAcc.signature = signature;
                mUserAcc.save();
                uploadInfo();
                update();
            }
        } else if (requestCode == REQUEST_CODE_SET_GENDER) {
            if (resultCode == RESULT_CODE_MALE) {
                mUserAcc.gender = 1;
                mUserAcc.save();
                uploadInfo();
                update();
            } else if (resultCode == RESULT_CODE_FEMALE) {
                mUserAcc.gender = 2;
                mUserAcc.save();
                uploadInfo();
                update();
            }
        } else if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_CODE_OK && data != null) {
            String clipPath = data.getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
            log("clipPath: " + clipPath);
            uploadAvatar(clipPath);
        }
    }

    /**
     * Reloads from storage, so it always shows saved values; an unsaved change to mUserAcc is
     * discarded here.
     */
    private void update() {
        mUserAcc.load();

        ImageView ivAvatar = findViewById(R.id.slib_accinfo_iv_avatar);
        mUserAcc.showAvatarImage(this, ivAvatar);

        ImageView ivAvatarArrow = findViewById(R.id.slib_accinfo_iv_avatar_arrow);
        // INVISIBLE rather than GONE keeps the arrow's space, so rows stay aligned whether or not
        // the value is editable.
        if (mUserAcc.isSiAvatar()) {
            ivAvatarArrow.setVisibility(View.INVISIBLE);
        } else {
            ivAvatarArrow.setVisibility(View.VISIBLE);
        }

        TextView tvNickname = findViewById(R.id.slib_accinfo_tv_nickname);
        String nickname = mUserAcc.getUname();
        int color;
        // An empty name shows the set-nickname prompt in the minor text colour instead of blank
        // text.
        if (nickname == null || nickname.isEmpty()) {
            nickname = getString(R.string.slib_set_nickname);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvNickname.setTextColor(color);
        tvNickname.setText(nickname);

        ImageView ivNicknameArrow = findViewById(R.id.slib_accinfo_iv_nickname_arrow);
        if (mUserAcc.isSiUname()) {
            ivNicknameArrow.setVisibility(View.INVISIBLE);
        } else {
            ivNicknameArrow.setVisibility(View.VISIBLE);
        }

        View layEmail = findViewById(R.id.slib_accinfo_lay_email);
        // An empty email hides the whole row with GONE; email must be non-null, which load() must
        // supply.
        if (mUserAcc.email.isEmpty()) {
            layEmail.setVisibility(View.GONE);
        } else {
            layEmail.setVisibility(View.VISIBLE);
            TextView tvEmail = findViewById(R.id.slib_accinfo_tv_email);
            tvEmail.setText(mUserAcc.email);
        }

        View layMobile = findViewById(R.id.slib_accinfo_lay_mobile);
        if (mUserAcc.phone.isEmpty()) {
            layMobile.setVisibility(View.GONE);
        } else {
            layMobile.setVisibility(View.VISIBLE);
            TextView tvMobile = findViewById(R.id.slib_accinfo_tv_mobile);
            tvMobile.setText(mUserAcc.phone);
        }

        TextView tvGender = findViewById(R.id.slib_accinfo_tv_gender);
        tvGender.setText(mUserAcc.getGender(this));

        ImageView ivGenderArrow = findViewById(R.id.slib_accinfo_iv_gender_arrow);
        if (mUserAcc.isSiGender()) {
            ivGenderArrow.setVisibility(View.INVISIBLE);
        } else {
            ivGenderArrow.setVisibility(View.VISIBLE);
        }

        TextView tvBirthday = findViewById(R.id.slib_accinfo_tv_birthday);
        String birthday = mUserAcc.getBirthday();
        // getBirthday returns "" both for an unset day and for a formatting failure, and both show
        // as not set.
        if (birthday == null || birthday.isEmpty()) {
            birthday = getString(R.string.slib_not_set);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvBirthday.setTextColor(color);
        tvBirthday.setText(birthday);

        TextView tvSignature = findViewById(R.id.slib_accinfo_tv_signature);
        String signature = mUserAcc.signature;
        if (signature == null || signature.isEmpty()) {
            signature = getString(R.string.slib_set_signature);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvSignature.setTextColor(color);
        tvSignature.setText(signature);
    }

    /**
     * Posts the id, token, group id and package name; on success the parsed body is saved over the
     * stored account, then loaded and drawn, so the server copy replaces local values.
     */
    private void downloadInfo() {
        Map<String, String> data = new HashMap<>();
        data.put("id", "" + mUserAcc.id);
        data.put("token", mUserAcc.token);
        data.put("gid", SAppInfo.getGroupId(this));
        data.put("pkg", this.getApplicationInfo().packageName);

        httpApi.post("users/getInfo", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");

                ApiAccountInfo apiAccInfo = ((ApiAccountInfo)resp);
                apiAccInfo.body.save();
                mUserAcc.load();
                update();
            }

            @Override
            public void onError(int err, String desc) {
                log("onError err " + err + " " + desc);
                // Error code 100007 saves an empty account over storage and closes the screen; any
                // other error is only logged.
                if (err == 100007) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.save();
                    finish();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return ApiAccountInfo.class;
            }
        });
    }

    /**
     * Sends only uname, gender, birthday (as its day number in decimal) and signature with the
     * credentials; email, phone and avatar are not part of this request.
     */
    private void uploadInfo() {
        Map<String, String> data = new HashMap<>();
        data.put("id", "" + mUserAcc.id);
        data.put("token", mUserAcc.token);
        data.put("gid", SAppInfo.getGroupId(this));
        data.put("pkg", this.getApplicationInfo().packageName);
        data.put("uname", mUserAcc.uname);
        data.put("gender", "" + mUserAcc.gender);
        data.put("birthday", "" + mUserAcc.birthday);
        data.put("signature", mUserAcc.signature);

        httpApi.post("users/setInfo", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String desc) {
                log("onError err " + err + " " + desc);
                if (err == 100007) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.save();
                    finish();
                }
            }

            // Returns null and onDone ignores the response, so a successful save needs no reply
            // body.
            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    private void setAvatar() {
        // Must match the REQUEST_CODE_GALLERY check in onActivityResult.
        int requestCode = REQUEST_CODE_GALLERY;
        // Gallery arguments: "_av" prefix, at most 2 items, and a 256 clip square starting at 0,0.
        int maxCount = 2;
        String prefix = "_av";
        float clipX = 0;
        float clipY = 0f;
        float clipSize = 256f;
        String clipNote = getString(R.string.slib_avatar_clip_note);
        SGalleryActivity.startActivityForResult(this, requestCode, 0, prefix, maxCount, clipX, clipY, clipSize, clipNote);
    }

    private void setNickname() {
        // Pre-fills the current own name, with the set-nickname hint and a 20 character limit.
        STextInputActivity.startActivityForResult(this,
                REQUEST_CODE_INPUT_NICKNAME,
                getString(R.string.slib_nickname),
                mUserAcc.uname,
                getString(R.string.slib_set_nickname),
                NICKNAME_LEN_MAX);
    }

    private void setGender() {
        SGenderSelActivity.startActivityForResult(this);
    }

    private void setBirthday() {
        // The picker starts at "2000-01-01" when no birthday is set, otherwise at the stored one
        // in the same yyyy-MM-dd form.
        String date = "2000-01-01";
        if (mUserAcc != null && mUserAcc.birthday > 0) {
            date = mUserAcc.getBirthday();
        }
        SDatePicker.showDialog(this, date, null, null, new SDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                if (mUserAcc != null) {
                    // month goes on to Calendar.set unchanged, so it has to be zero-based as
                    // Calendar expects.
                    mUserAcc.setBirthday(year, month, dayOfMonth);
                    mUserAcc.save();
                    uploadInfo();
                    update();
                }
            }
        });
    }

    private void setSignature() {
        STextInputActivity.startActivityForResult(this,
                REQUEST_CODE_INPUT_SIGNATURE,
                getString(R.string.slib_signature),
                mUserAcc.signature,
                getString(R.string.slib_set_signature),
                SIGNATURE_LEN_MAX);
    }

    /**
     * type picks which SDK to sign out of: "wx", "qq" or "gg"; any other value, including "",
     * skips this step. type must be non-null for the switch.
     */
    private void logout() {
        switch (mUserAcc.type) {
            case "wx":
                SWechat.getInstance(this).logout();
                break;
            case "qq":
                SQqSdk.getInstance(this).logout(this);
                break;
            case "gg":
                SGoogle.getInstance(this).logout();
                break;
        }

        Map<String, String> data = new HashMap<>();
        data.put("gid", SAppInfo.getGroupId(this));
        data.put("id", "" + mUserAcc.id);
        data.put("token", mUserAcc.token);
        data.put("pkg", this.getApplicationInfo().packageName);

        // The null callback means the result is not waited for; the local account is cleared right
        // after the post.
        httpApi.post("groups/logout", data, null);

        // Replaced only after the request data is built, since that data needs the old id and
        // token.
        mUserAcc = new SUserAcc();
        mUserAcc.save();

        finish();
    }

    /**
     * Success needs a non-null response whose body.id matches this account; anything else,
     * including an error callback, is reported as a failure.
     */
    private void uploadAvatar(final String clipPath) {
        Map<String, String> data = new HashMap<>();
        data.put("gid", SAppInfo.getGroupId(this));
        data.put("id", "" + mUserAcc.id);
        data.put("token", mUserAcc.token);
        data.put("pkg", this.getApplicationInfo().packageName);

        httpApi.post("users/avatar", data, clipPath, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");

                boolean err = true;

                if (resp != null) {
                    ApiAvatarInfo apiAvatarInfo = ((ApiAvatarInfo)resp);
                    log("avatarInfo.id " + apiAvatarInfo.body.id);
                    if (apiAvatarInfo.body.id == mUserAcc.id) {
                        mUserAcc.avatar = apiAvatarInfo.body.url;
                        mUserAcc.save();
                        update();
                        err = false;
                    }
                }

                uploadAvatarEnd(err, clipPath);
            }

            @Override
            public void onError(int err, String desc) {
                log("onError err " + err + " " + desc);
                uploadAvatarEnd(true, clipPath);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiAvatarInfo.class;
            }
        });

        // Opened after the post call; both callback paths close it again through uploadAvatarEnd.
        mWaitingWindow.open(this, getString(R.string.slib_plase_wait));
    }

    /**
     * Deletes the temporary clip file whether the upload worked or not, then closes the waiting
     * window and shows a success or failure tip in the matching colour.
     */
    private void uploadAvatarEnd(boolean err, String clipPath) {
        if (clipPath != null) {
            try {
                File file = new File(clipPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        mWaitingWindow.close();

        int color;
        String str;
        if (err) {
            color = ContextCompat.getColor(this, R.color.colorFailed);
            str = getString(R.string.slib_upload_avatar_failed);
        } else {
            color = ContextCompat.getColor(this, R.color.colorSucceeded);
            str = getString(R.string.slib_upload_avatar_succeeded);
        }
        mTipView.setTextColor(color);
        mTipView.setText(str);
        mTipView.show(1, 2000);
    }

    public static void startActivityForResult(SActivityBase parent) {
        if (parent != null) {
            // A null parent launches nothing.
            Intent intent = new Intent(parent, SAccInfoActivity.class);
            // Starts with REQUEST_CODE_LOGIN and slides in from the right while the parent stays
            // put.
            parent.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            parent.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        // DEBUG is a false constant, so these messages are never written.
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
