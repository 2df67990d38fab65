/*
 * Checks that the editor's input text size follows the font-size setting. Setting 2 gives 20 sp
 * when the editor is created as a new entry. After switching to setting 0, a pause and a resume
 * alone bring it to 12 sp, with no need to recreate the screen.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FontSizeTest {
    /**
     * Converts sp to pixels with the view's own display metrics, so the expected value matches
     * getTextSize at whatever density the test runs.
     */
    private static float sp(TextView tv, int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, tv.getResources().getDisplayMetrics());
    }

    @Test
    public void editorTextFollowsFontSizeSettingOnResume() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime()); // no ad screen in between
        SConfigsBase.setFontSize(2);

        Intent it = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("EXTRA_ID", EditActivity.ID_TO_CREATE_NEW); // as EditActivity.startActivityForResult
        ActivityController<EditActivity> ctrl = Robolectric.buildActivity(EditActivity.class, it).setup();
        TextView input = ctrl.get().findViewById(R.id.ste_edit_input);
        assertEquals(sp(input, 20), input.getTextSize(), 0.01f);

        SConfigsBase.setFontSize(0);
        ctrl.pause().resume();
        assertEquals(sp(input, 12), input.getTextSize(), 0.01f);
    }
}
