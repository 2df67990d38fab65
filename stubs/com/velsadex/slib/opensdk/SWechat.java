// Stand-in for the WeChat sign-in SDK wrapper: no SDK is present here, so WeChat reports itself not
// installed (available() is false), nobody is ever signed in, and a sign-in attempt reports "not_install".
package com.velsadex.slib.opensdk;

import android.content.Context;

import com.velsadex.slib.info.SUserAcc;

public class SWechat {
    private static final SWechat sInstance = new SWechat();

    public interface EventHandler {
        void onLoggedIn();
        void onError(String err, String msg);
    }

    private EventHandler mEventHandler;

    public static SWechat getInstance(Context context) {
        return sInstance;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public boolean available() {
        return false;
    }

    public void signIn(SUserAcc userAcc) {
        if (mEventHandler != null)
            mEventHandler.onError("not_install", "WeChat SDK not available");
    }

    public void checkStatus(SUserAcc userAcc) {
        if (mEventHandler != null)
            mEventHandler.onError("error", "not signed in");
    }

    public void logout() {
    }
}
