/*
 * Holds one signed-in account as public fields and copies them to and from SConfigsBase storage
 * with load() and save(). When type is non-empty and the matching si-prefixed value is set, that
 * value is used instead of the account's own name, avatar or gender. The birthday is kept as a day
 * number from SDateTime and is turned into "yyyy-MM-dd" text or set from a calendar date. A static
 * default avatar resource is shared by every instance as placeholder and fallback.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final boolean DEBUG = false;

    private static int sDefAvatar = R.drawable.img_login_head;

    public long id;
    public String token;

    public String type;
    public String siid;
    public String sitoken;
    public String siname;
    public int sigender;
    public String siavatar;

    public String uname;
    public String email;
    public String phone;
    public int gender;
    public int birthday; // day number, as returned by SDateTime.getDepoch
    public String signature;
    public String avatar;

    public String params;
    public String scode;

    /**
     * Overwrites every field except params with stored values, so any edit not yet saved is lost.
     */
    public void load() {
        id = SConfigsBase.getUserAccId();
        token = SConfigsBase.getUserAccToken();
        type = SConfigsBase.getUserAccSiType();
        siid = SConfigsBase.getUserAccSiId();
        sitoken = SConfigsBase.getUserAccSiToken();
        siname = SConfigsBase.getUserAccSiName();
        sigender = SConfigsBase.getUserAccSiGender();
        siavatar = SConfigsBase.getUserAccSiAvatar();
        uname = SConfigsBase.getUserAccUname();
        email = SConfigsBase.getUserAccEmail();
        phone = SConfigsBase.getUserAccPhone();
        gender = SConfigsBase.getUserAccGender();
        birthday = SConfigsBase.getUserAccBirthday();
        signature = SConfigsBase.getUserAccSignature();
        avatar = SConfigsBase.getUserAccAvatar();
        scode = SConfigsBase.getUserAccScode();
    }

    /**
     * Writes back the same sixteen fields that load() reads; saving a fresh instance writes its
     * default null and zero values over the stored account.
     */
    public void save() {
        SConfigsBase.setUserAccId(id);
        SConfigsBase.setUserAccToken(token);
        SConfigsBase.setUserAccSiType(type);
        SConfigsBase.setUserAccSiId(siid);
        SConfigsBase.setUserAccSiToken(sitoken);
        SConfigsBase.setUserAccSiName(siname);
        SConfigsBase.setUserAccSiGender(sigender);
        SConfigsBase.setUserAccSiAvatar(siavatar);
        SConfigsBase.setUserAccUname(uname);
        SConfigsBase.setUserAccEmail(email);
        SConfigsBase.setUserAccPhone(phone);
        SConfigsBase.setUserAccGender(gender);
        SConfigsBase.setUserAccBirthday(birthday);
        SConfigsBase.setUserAccSignature(signature);
        SConfigsBase.setUserAccAvatar(avatar);
        SConfigsBase.setUserAccScode(scode);
    }

    /**
     * type and siname must be non-null here; for example, type "wx" with an empty siname gives
     * false, so getUname falls back to uname.
     */
    public boolean isSiUname() {
        return !type.isEmpty() && !siname.isEmpty();
    }

    public String getUname() {
        return isSiUname() ? siname : uname;
    }

    public static void setDefAvatar(int avatar) {
        sDefAvatar = avatar;
    }

    public static int getDefAvatar() {
        return sDefAvatar;
    }

    public boolean isSiAvatar() {
        return !type.isEmpty() && !siavatar.isEmpty();
    }

    /**
     * For example, a stored path "a/b.png" becomes the SAppInfo resource base for that path
     * followed by "a/b.png"; with no path set on the chosen side the result is "".
     */
    public String getAvatarUrl(Context context) {
        String url = isSiAvatar() ? siavatar : avatar;
        if (url != null && !url.isEmpty()) {
            return SAppInfo.getResUrl(context, url) + url;
        }
        return "";
    }

    public void showAvatarImage(Context context, ImageView ivAvatar) {
        if (context == null || ivAvatar == null)
            return;

        String url = isSiAvatar() ? siavatar : avatar;
        if (url != null && !url.isEmpty()) {
            try {
                // Half the login_avatar_size dimension, so an image at that size is rounded fully
                // into a circle.
                int radius = (int)(context.getResources().getDimension(R.dimen.login_avatar_size) / 2);
                Glide.with(context)
                        .load(SAppInfo.getResUrl(context, url) + url)
                        .apply(new RequestOptions().centerCrop()
                                .transforms(new CenterCrop(), new RoundedCorners(radius))
                                .placeholder(sDefAvatar))
                        .transition(DrawableTransitionOptions.withCrossFade()).into(ivAvatar);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        } else {
            ivAvatar.setImageResource(sDefAvatar);
        }
    }

    /**
     * Unlike name and avatar, the third-party gender only counts when positive, so a third-party
     * gender of 0 falls back to gender.
     */
    public boolean isSiGender() {
        return !type.isEmpty() && sigender > 0;
    }

    public String getGender(Context context) {
        if (context == null) {
            return "";
        }
        int genderVal = isSiGender() ? sigender : gender;
        // 1 is male, 2 is female, and any other value, including 0, reads as not set.
        if (genderVal == 1) {
            return context.getString(R.string.slib_male);
        } else if (genderVal == 2) {
            return context.getString(R.string.slib_female);
        } else {
            return context.getString(R.string.slib_not_set);
        }
    }

    public String getBirthday() {
        if (birthday <= 0) {
            return "";
        }
        SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getInstance();
        // A fixed pattern instead of the locale default, so the output always looks like
        // "2000-01-01", the form the account screen hands to its date picker.
        dateFormat.applyPattern("yyyy-MM-dd");
        try {
            // Turns the day number back into the epoch seconds of that day's start, times 1000 for
            // the milliseconds format() expects.
            long time = SDateTime.getDayBeginEpoch(birthday) * 1000L;
            return dateFormat.format(time);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Calendar.set uses a zero-based month and leaves the current time of day in place; getDepoch
     * reduces the seconds to a day number. On any exception birthday keeps its old value.
     */
    public void setBirthday(int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            birthday = SDateTime.getDepoch((int)(calendar.getTimeInMillis() / 1000L));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
