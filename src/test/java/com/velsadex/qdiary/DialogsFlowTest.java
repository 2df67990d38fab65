package com.velsadex.qdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.dialog.SNumberPicker;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SImageSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The dialogs and helper screens, opened from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class DialogsFlowTest {
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity openMe() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().scrollToPage(2);
        idle();
        return mMain.get();
    }

    private static Dialog dialog(SActivityBase activity, String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    private static View row(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.item_lay_item);
    }

    @Test
    public void styleDialogMarksAndAppliesChoice() {
        MainActivity main = openMe();
        main.findViewById(R.id.lay_me_style).performClick();
        Dialog dlg = dialog(main, "StyleBgDialog");
        RecyclerView list = dlg.findViewById(R.id.sbs_dlg_slv_list);
        for (int i = 0; i < 12; i++) assertEquals(i == 0, row(list, i).getBackground() != null);

        row(list, 3).performClick();
        assertEquals(3, Configs.getDefBgId());
        assertNotNull(row(list, 3).getBackground());
        assertNull(row(list, 0).getBackground());
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.iv_me_style)).getDrawable());
        row(list, 3).performClick();
        assertNull(dialog(main, "StyleBgDialog"));

        // the editor starts on the default style; its style button changes it at once
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        View body = edit.findViewById(R.id.lay_edit_activity);
        edit.findViewById(R.id.sib_edit_bg).performClick();
        list = dialog(edit, "StyleBgDialog").findViewById(R.id.sbs_dlg_slv_list);
        assertNotNull(row(list, 3).getBackground());
        row(list, 0).performClick();
        assertNull(body.getBackground());
    }

    private static void pick(SActivityBase activity, String tag, String choice) {
        ViewGroup body = dialog(activity, tag).findViewById(com.velsadex.slib.R.id.slib_np_lay_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView tv = (TextView) body.getChildAt(i);
            if (tv.getText().toString().equals(choice)) tv.performClick();
        }
        assertNull(dialog(activity, tag));
    }

    @Test
    public void syncAndFontRowsPickAndShowValue() {
        MainActivity main = openMe();
        main.findViewById(R.id.lay_me_sync).performClick();
        pick(main, "SNumberPicker", "Wi-Fi only");
        assertEquals(1, Configs.getSynchronization());
        assertEquals("Wi-Fi only", ((TextView) main.findViewById(R.id.tv_me_sync_set)).getText().toString());

        main.findViewById(R.id.lay_me_font).performClick();
        pick(main, "SNumberPicker", "Large");
        assertEquals(2, Configs.getFontSize());
        assertEquals("Large", ((TextView) main.findViewById(R.id.tv_me_font_set)).getText().toString());
    }

    /** Starts the password screen that the activity asked for and types each entry into it. */
    private static Activity password(Activity from, int requestCode, String... entries) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SPasswordActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        Activity pwd = Robolectric.buildActivity(SPasswordActivity.class, next.intent).setup().get();
        for (String entry : entries) {
            ((TextView) pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_ste_input)).setText(entry);
            pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_tv_ok).performClick();
        }
        return pwd;
    }

    private static String tip(Activity pwd) {
        TextView tv = pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_ttv_tip);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private void deliver(Activity pwd) {
        ShadowActivity s = shadowOf(pwd);
        assertTrue(pwd.isFinishing());
        shadowOf(mMain.get()).receiveResult(s.getNextStartedActivityForResult() == null
                ? new Intent(mMain.get(), SPasswordActivity.class) : null, s.getResultCode(), s.getResultIntent());
    }

    @Test
    public void passwordProtectionLocksReturnsFromOutside() {
        MainActivity main = openMe();
        SImageSwitcher sis = main.findViewById(R.id.sis_me_password_protection);
        sis.performClick();
        Activity pwd = password(main, SActivityBase.REQUEST_CODE_PWD_SET, "12", "21");
        assertEquals("The two passwords differ. Please start again", tip(pwd));
        assertFalse(pwd.isFinishing());
        for (String entry : new String[] {"", "1234", "1234"}) {
            ((TextView) pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_ste_input)).setText(entry);
            pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_tv_ok).performClick();
            if (entry.isEmpty()) assertEquals("Please enter a password", tip(pwd));
        }
        deliver(pwd);
        assertTrue(Configs.needPasswordProtection());
        assertFalse(sis.isOnSideA());

        // back from outside: locked until the right password
        mMain.pause().stop().restart().start().resume();
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK, "4321");
        assertEquals("Wrong password", tip(pwd));
        ((TextView) pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_ste_input)).setText("1234");
        pwd.findViewById(com.velsadex.slib.R.id.slib_pwd_tv_ok).performClick();
        deliver(pwd);
        mMain.resume();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // switching off asks first; going back there keeps protection on
        sis.performClick();
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK);
        pwd.onBackPressed();
        deliver(pwd);
        assertTrue(Configs.needPasswordProtection());
        assertFalse(sis.isOnSideA());
        assertFalse(main.isFinishing());

        // back on the lock closes the app
        mMain.pause().stop().restart().start().resume();
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK);
        pwd.onBackPressed();
        deliver(pwd);
        assertTrue(main.isFinishing());
    }
}
