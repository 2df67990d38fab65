// Stand-in for the Google sign-in SDK wrapper: no SDK is present here, nobody is ever signed in, and
// a sign-in attempt reports the error "error" that the login screen shows as a failed Google sign-in.
package com.velsadex.slib.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SGoogle {
    private static final SGoogle sInstance = new SGoogle();

    public interface EventHandler {
        void onLoggedIn();
        void onError(String err, String msg);
    }

    private EventHandler mEventHandler;

    public static SGoogle getInstance(Context context) {
        return sInstance;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void onStart(Activity activity) {
    }

    public void signIn(Activity activity) {
        if (mEventHandler != null)
            mEventHandler.onError("error", "Google sign-in not available");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void logout() {
    }
}
