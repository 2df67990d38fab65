/*
 * Opens MainActivity's settings dialogs and the helper screens reached from MainActivity and
 * EditActivity under Robolectric, then checks what they show and what they store in Configs.
 * Dialogs are found as DialogFragments by tag after idling the main looper, so a null from dialog
 * means the dialog is gone. Helper screens are built from the intent the calling activity
 * recorded, and their results are handed back with receiveResult, because Robolectric only records
 * activity starts. Password results go through deliver, which stops MainActivity before delivering
 * and then restarts it, the path a return from another screen takes.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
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
    /**
     * Set by openMe; deliver drives this controller's lifecycle, so a test must call openMe before
     * it calls deliver.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        // Granted so the gallery can list the DCIM files that
        // galleryPicksUpToSixAndStartsFromEntryImages writes under external storage.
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

    /**
     * Idles first so a fragment just shown or just dismissed has been committed. Returns null when
     * no fragment carries the tag, which the tests use to confirm that a choice closed the dialog.
     */
    private static Dialog dialog(SActivityBase activity, String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /**
     * Uses the child at index pos, so it matches the list position only while the list shows rows
     * from its first one.
     */
    private static View row(RecyclerView list, int pos) {
        return list.getChildAt(pos).findViewById(R.id.item_lay_item);
    }

    private static EditActivity openEditor(MainActivity main) {
        // Asks MainActivity to start the editor for a new entry, then builds EditActivity from the
        // recorded intent so it gets the same extras as a real start.
        EditActivity.startActivityForResult(main, EditActivity.ID_TO_CREATE_NEW, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    @Test
    public void styleDialogMarksAndAppliesChoice() {
        MainActivity main = openMe();
        main.findViewById(R.id.lay_me_style).performClick();
        Dialog dlg = dialog(main, "StyleBgDialog");
        RecyclerView list = dlg.findViewById(R.id.sbs_dlg_slv_list);
        assertEquals(12, list.getChildCount());
        // On a fresh configuration, only row 0, the current default style, has the marker
        // background.
        for (int i = 0; i < 12; i++) assertEquals(i == 0, row(list, i).getBackground() != null);

        // One tap applies the style at once: it becomes the default, takes the marker from row 0
        // and shows on the Me page, while the dialog stays open. Tapping the already marked row
        // closes the dialog.
        row(list, 3).performClick();
        assertEquals(3, Configs.getDefBgId());
        assertNotNull(row(list, 3).getBackground());
        assertNull(row(list, 0).getBackground());
        assertNotNull(((ImageView) main.findViewById(R.id.iv_me_style)).getDrawable());
        row(list, 3).performClick();
        assertNull(dialog(main, "StyleBgDialog"));

        // the editor starts on the default style; its style button changes it at once
        EditActivity edit = openEditor(main);
        View body = edit.findViewById(R.id.lay_edit_activity);
        edit.findViewById(R.id.sib_edit_bg).performClick();
        list = dialog(edit, "StyleBgDialog").findViewById(R.id.sbs_dlg_slv_list);
        // The editor's dialog marks style 3, the default chosen above; picking 0 leaves the editor
        // body with no background.
        assertNotNull(row(list, 3).getBackground());
        row(list, 0).performClick();
        assertNull(body.getBackground());
    }

    /**
     * Clicks every option whose text equals choice, then requires the dialog to be closed; a
     * choice the picker lacks leaves it open and fails the check.
     */
    private static void pick(SActivityBase activity, String tag, String choice) {
        ViewGroup body = dialog(activity, tag).findViewById(R.id.slib_np_lay_body);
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
        // The picker stores the option's index and the row echoes the label: Wi-Fi only becomes
        // synchronization 1, Large becomes font size 2.
        pick(main, "SNumberPicker", "Wi-Fi only");
        assertEquals(1, Configs.getSynchronization());
        assertEquals("Wi-Fi only", text(main, R.id.tv_me_sync_set));

        main.findViewById(R.id.lay_me_font).performClick();
        pick(main, "SNumberPicker", "Large");
        assertEquals(2, Configs.getFontSize());
        assertEquals("Large", text(main, R.id.tv_me_font_set));
    }

    /**
     * Each entry is typed into the same field and confirmed, so several entries play successive
     * prompts, such as entering a password and repeating it; an empty string is confirmed like any
     * other entry.
     */
    private static void type(Activity pwd, String... entries) {
        for (String entry : entries) {
            ((TextView) pwd.findViewById(R.id.slib_pwd_ste_input)).setText(entry);
            pwd.findViewById(R.id.slib_pwd_tv_ok).performClick();
        }
    }

    /** Starts the password screen that the activity asked for and types each entry into it. */
    private static Activity password(Activity from, int requestCode, String... entries) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // The request code shows which mode MainActivity asked for: setting a new password or
        // checking the current one.
        assertEquals(requestCode, next.requestCode);
        Activity pwd = Robolectric.buildActivity(SPasswordActivity.class, next.intent).setup().get();
        type(pwd, entries);
        return pwd;
    }

    private static String tip(Activity pwd) {
        View tv = pwd.findViewById(R.id.slib_pwd_ttv_tip);
        // Returns null while the tip is hidden, so a test can tell no message apart from an empty
        // one.
        return tv.getVisibility() == View.VISIBLE ? text(pwd, R.id.slib_pwd_ttv_tip) : null;
    }

    /** Hands the finished password screen's answer back as the main screen comes to the front. */
    private void deliver(Activity pwd) {
        assertTrue(pwd.isFinishing());
        // MainActivity is stopped before the result arrives and only brought back afterwards, as
        // when returning from another screen. If the result made MainActivity finish, it is left
        // finishing and not resumed.
        mMain.pause().stop();
        shadowOf(mMain.get()).receiveResult(pwd.getIntent(), shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
        if (!mMain.get().isFinishing()) mMain.restart().start().resume();
    }

    @Test
    public void passwordProtectionFlow() {
        MainActivity main = openMe();
        SImageSwitcher sis = main.findViewById(R.id.sis_me_password_protection);
        sis.performClick();
        // The first pair differs, so the set screen reports it and starts over. An empty entry is
        // then rejected, and the matching pair 1234 finishes the screen, turns protection on and
        // moves the switch off side A.
        Activity pwd = password(main, SActivityBase.REQUEST_CODE_PWD_SET, "12", "21");
        assertEquals("The two passwords differ. Please start again", tip(pwd));
        type(pwd, "");
        assertEquals("Please enter a password", tip(pwd));
        type(pwd, "1234", "1234");
        deliver(pwd);
        assertTrue(Configs.needPasswordProtection());
        assertFalse(sis.isOnSideA());

        // back from outside: locked until the right password
        mMain.pause().stop().restart().start().resume();
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK, "4321");
        assertEquals("Wrong password", tip(pwd));
        type(pwd, "1234");
        deliver(pwd);
        // After the right password, MainActivity starts no further password screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // switching off asks first: going back keeps protection on, the password turns it off
        sis.performClick();
        // No entries are typed here; back cancels the check, so MainActivity stays open and the
        // switch stays off side A.
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK);
        pwd.onBackPressed();
        deliver(pwd);
        assertFalse(main.isFinishing() || sis.isOnSideA());
        sis.performClick();
        deliver(password(main, SActivityBase.REQUEST_CODE_PWD_CHECK, "1234"));
        assertFalse(Configs.needPasswordProtection());

        // back on the lock closes the app
        Configs.setPasswordProtection(true, true);
        mMain.pause().stop().restart().start().resume();
        pwd = password(main, SActivityBase.REQUEST_CODE_PWD_CHECK);
        pwd.onBackPressed();
        deliver(pwd);
        assertTrue(main.isFinishing());
    }

    private static Activity openGallery(EditActivity edit, int viewId) {
        edit.findViewById(viewId).performClick();
        // Builds the gallery from the start EditActivity recorded, then idles so its file list is
        // loaded before the test reads it.
        Intent intent = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity gallery = Robolectric.buildActivity(SGalleryActivity.class, intent).setup().get();
        idle();
        return gallery;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryPicksUpToSixAndStartsFromEntryImages() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Eight empty JPG files with modification times 100000 ms apart, from p0 at 100000 to p7
        // at 800000, so p7 is the newest. A text file sits beside them, and the count of 8 rows
        // shows it is left out.
        for (int i = 0; i < 8; i++) {
            File f = new File(dir, "p" + i + ".jpg");
            new FileOutputStream(f).close();
            f.setLastModified(100000L * (i + 1));
        }
        new FileOutputStream(new File(dir, "notes.txt")).close();
        EditActivity edit = openEditor(openMe());

        Activity gallery = openGallery(edit, R.id.sib_edit_img);
        RecyclerView list = gallery.findViewById(R.id.slib_gallery_slv_list);
        assertEquals(8, list.getChildCount());
        // Seven taps against a limit of six: the seventh is refused, the note reads 6 / 6 and the
        // tip is shown.
        for (int i = 0; i < 7; i++) list.getChildAt(i).performClick();
        assertEquals("6 / 6 picked", text(gallery, R.id.slib_gallery_tv_note));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.slib_gallery_ttv_tip).getVisibility());
        gallery.findViewById(R.id.slib_gallery_tv_ok).performClick();
        ArrayList<String> paths = shadowOf(gallery).getResultIntent().getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST);
        assertEquals(6, paths.size());
        assertEquals(new File(dir, "p7.jpg").getAbsolutePath(), paths.get(0)); // newest first
        // Returning the gallery's result fills the editor's image slots and shows the images
        // layout.
        shadowOf(edit).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_edit_images).getVisibility());
        assertNull(edit.findViewById(R.id.sib_edit_img6).getBackground());

        // an image slot opens it again with the entry's images picked
        gallery = openGallery(edit, R.id.sib_edit_img2);
        assertEquals("6 / 6 picked", text(gallery, R.id.slib_gallery_tv_note));
        list = gallery.findViewById(R.id.slib_gallery_slv_list);
        assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.slib_gallery_item_tv_mark)).getText().toString());
    }
}
