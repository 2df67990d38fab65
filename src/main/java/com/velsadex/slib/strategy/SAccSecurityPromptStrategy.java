/*
 * Checks a signed-in account for an email or phone and, at most once, opens a prompt that offers
 * the account screen.
 */
package com.velsadex.slib.strategy;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SAccInfoActivity;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

/**
 * Tells once that a signed-in account has neither email nor phone to recover it with.
 */
public class SAccSecurityPromptStrategy {
    /**
     * Returns true when it opened the prompt.
     */
    public static boolean check(final SActivityBase activity, SUserAcc userAcc) {
        // A null account or an id of 0 or less counts as not signed in.
        if (userAcc == null || userAcc.id <= 0 || SConfigsBase.getAccSecurityAsked()) return false;
        if (!isEmpty(userAcc.email) || !isEmpty(userAcc.phone)) return false;

        // The flag is stored before the window opens, so the prompt is not repeated however it is
        // closed.
        SConfigsBase.setAccSecurityAsked(true);
        SPromptWindow window = new SPromptWindow(activity);
        window.setupButtons(activity.getString(R.string.slib_view_account), SPromptWindow.BUTTON_STYLE_MAJOR, activity.getString(R.string.slib_not_now), SPromptWindow.BUTTON_STYLE_MINOR);
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int id) {
                // An id of 1 starts the account screen for a result; any other id does nothing.
                if (id == 1) SAccInfoActivity.startActivityForResult(activity);
            }
        });
        window.open(0, activity.getString(R.string.slib_acc_security_msg), null);
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
