/*
 * Drives the helper screens that the account info screen opens. Each row tap starts a screen for a
 * result, open() builds that screen from the captured intent, and answer() hands its result code
 * and intent back to the account screen. setUp points the API at a refused local port and stores
 * an account id and token, so the screen opens for a signed-in user. The avatar test writes a 600
 * by 400 PNG into external storage for the gallery to list.
 */
package com.velsadex.slib.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SGenderSelActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The text input, gender, birthday and avatar clip screens as the account screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class AccInfoHelpersTest {
    /**
     * Account screen under test, built anew in each setUp.
     */
    private SAccInfoActivity mAcc;

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/"); // refused: nothing leaves
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setUserAccId(7);
        SConfigsBase.setUserAccToken("tkn");
        // Granted up front so that the gallery opened from the avatar row can read external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mAcc = Robolectric.buildActivity(SAccInfoActivity.class).setup().get();
    }

    /** Runs the screen that a tap on the row started and hands its answer back. */
    private <T extends Activity> T open(int rowId, Class<T> cls) {
        mAcc.findViewById(rowId).performClick();
        // The helper is built from the intent the tap started, so it receives the request's
        // extras.
        return Robolectric.buildActivity(cls, shadowOf(mAcc).peekNextStartedActivityForResult().intent).setup().get();
    }

    private void answer(Activity helper) {
        // The helper must have finished itself; its code and data are then delivered to the
        // account screen under the original request intent.
        assertTrue(helper.isFinishing());
        shadowOf(mAcc).receiveResult(helper.getIntent(), shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
    }

    private String text(int id) {
        return ((TextView) mAcc.findViewById(id)).getText().toString();
    }

    @Test
    public void nicknameGenderAndBirthdayAreSet() {
        Activity input = open(R.id.slib_accinfo_lay_nickname, STextInputActivity.class);
        ((TextView) input.findViewById(R.id.slib_tia_ste_input)).setText("abcdefghijklmnopqrstuvwxyz"); // longer than the nickname's 20
        input.findViewById(R.id.slib_tia_tv_ok).performClick();
        answer(input);
        // The 26 letters are cut to the first 20.
        assertEquals("abcdefghijklmnopqrst", text(R.id.slib_accinfo_tv_nickname));

        Activity gender = open(R.id.slib_accinfo_lay_gender, SGenderSelActivity.class);
        gender.findViewById(R.id.slib_gsa_tv_female).performClick();
        answer(gender);
        assertEquals(mAcc.getString(R.string.slib_female), text(R.id.slib_accinfo_tv_gender));

        mAcc.findViewById(R.id.slib_accinfo_lay_birthday).performClick();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no birthday saved, the picker is expected to open at 2000.
        assertEquals(2000, dlg.getDatePicker().getYear());
        // The month argument is zero-based, so 4 is May and the row shows 1990-05-06.
        dlg.updateDate(1990, 4, 6);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the birthday row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-06", text(R.id.slib_accinfo_tv_birthday));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarClipIsSquareOfClipSize() throws Exception {
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/wide.png");
        pic.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(pic)) {
            // Wider than tall, so a square clip has to crop.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        Activity gallery = open(R.id.slib_accinfo_lay_avatar, SGalleryActivity.class);
        RecyclerView list = gallery.findViewById(R.id.slib_gallery_slv_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The first child is the picture written above.
        list.getChildAt(0).performClick();
        assertEquals(SActivityBase.RESULT_CODE_OK, shadowOf(gallery).getResultCode());

        String clip = shadowOf(gallery).getResultIntent().getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
        assertTrue(new File(clip).getName().startsWith("_av"));
        Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(clip)));
        // The 600 by 400 source is expected to become a 256 by 256 square.
        assertEquals(256, bmp.getWidth());
        assertEquals(256, bmp.getHeight());
    }
}
