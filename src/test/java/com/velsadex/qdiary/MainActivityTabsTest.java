/*
 * Drives the main screen's tab bar through Robolectric, building one MainActivity per test after
 * pinning the ad and stat times to now. Tabs are tapped by position in the bar (0 diary, 1
 * calendar, 2 me), and each tap is followed by idling the main looper before views are read by id.
 * The tests cover titles and selection marks, the calendar's month swipe and top button, back
 * handling with an open hint bubble, and a login result reaching the me page.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    private ActivityController<MainActivity> mCtrl;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/");
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // no ad screen and no stat query on start
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        SConfigsBase.setLastQueryStatTime(SDateTime.getEpochTime());
        mCtrl = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mCtrl.get();
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.slib_tab_tv_title)).getText().toString();
    }

    private View tab(int index) {
        return ((ViewGroup) mActivity.findViewById(R.id.slib_tab_lay_bar)).getChildAt(index);
    }

    /**
     * Runs everything queued on the main looper after the click, so page switches and updates
     * posted by it have finished before the caller asserts.
     */
    private void tapTab(int index) {
        tab(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search from v for the first TextView whose text equals text exactly. It returns
     * null when nothing matches, so callers that click the result depend on the text being
     * present.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tabsSwitchPagesTitleAndMark() {
        assertEquals("Diary", title());
        assertTrue(tab(0).isSelected());
        assertEquals(View.GONE, mActivity.findViewById(R.id.slib_tab_iv_top_btn).getVisibility());
        TextView hint = mActivity.findViewById(R.id.tv_calendar_hint);
        assertEquals("", hint.getText().toString());

        // Switching to the calendar moves the selection mark, swaps tab 1's icon to the
        // highlighted drawable and shows the top button that the diary tab keeps gone.
        tapTab(1);
        assertEquals("Calendar", title());
        assertTrue(tab(1).isSelected());
        assertFalse(tab(0).isSelected());
        ImageView icon = tab(1).findViewById(com.velsadex.slib.R.id.slib_tab_iv_icon);
        assertEquals(R.drawable.img_tab_calendar_h, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.slib_tab_iv_top_btn).getVisibility());
        assertTrue(hint.isShown());
        assertFalse(mActivity.findViewById(R.id.slv_today_list).isShown());
        // the page's update ran
        assertEquals(mActivity.getString(R.string.start_write_diray), hint.getText().toString());

        // the calendar sends a day to the diary page, whose update takes it
        mActivity.scrollToList(SDateTime.getDepoch(0));
        assertEquals("Diary", title());
        assertTrue(mActivity.findViewById(R.id.slv_today_list).isShown());
        assertEquals(0, mActivity.getListTargetDepoch());
    }

    @Test
    public void calendarTopButtonReturnsToToday() {
        tapTab(1);
        ViewGroup cal = mActivity.findViewById(R.id.scv_calendar_view);
        String month = ((TextView) cal.getChildAt(0)).getText().toString();

        // A synthetic drag at the view's mid height: down at x 280, moves to 230 and 30, and up at
        // 30, with events 20 ms apart. This is enough for the calendar to change month, which the
        // header text in child 0 then shows.
        long t = SystemClock.uptimeMillis();
        float y = cal.getHeight() / 2f;
        float[] xs = {280, 230, 30, 30};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            cal.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }
        assertNotEquals(month, ((TextView) cal.getChildAt(0)).getText().toString());

        mActivity.findViewById(R.id.slib_tab_iv_top_btn).performClick();
        assertEquals(month, ((TextView) cal.getChildAt(0)).getText().toString());
    }

    @Test
    public void backClosesHintBubbleBeforeMovingTaskToBack() {
        tapTab(1);
        NoDiaryHintBubble bubble = mActivity.findViewById(R.id.lay_calendar_ndh_bub);
        // Clicking the day cell labelled 15 on the calendar opens the hint bubble.
        findText(mActivity.findViewById(R.id.scv_calendar_view), "15").performClick();
        assertTrue(bubble.isShowing());

        ShadowActivity shadow = shadowOf(mActivity);
        // The first back press is consumed by the open bubble: onKeyDown returns true, the bubble
        // closes and the task stays in front.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(bubble.isShowing());
        assertFalse(shadow.isTaskMovedToBack());

        // With no bubble left, back moves the task behind others instead of finishing the
        // activity.
        mActivity.onBackPressed();
        assertTrue(shadow.isTaskMovedToBack());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void loginResultReachesMePage() {
        tapTab(2);
        // Tapping the login area on the me page starts the login screen for a result with request
        // code 10000.
        mActivity.findViewById(R.id.slib_login_lay_body).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(SLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10000, started.requestCode);

        // Pausing before the result and resuming after it follows the platform order, in which a
        // result is delivered while the activity is paused.
        mCtrl.pause();
        // The login result is a JSON string. Its synchronization value 2 must reach Configs and
        // show on the me page as the Wi-Fi data label.
        Intent data = new Intent().putExtra("EXTRA_LOGIN_RESULT",
                "{\"timestamp\":" + SDateTime.getEpochTime() + ",\"synchronization\":2,\"fontSize\":1}");
        shadowOf(mActivity).receiveResult(started.intent, 1, data);
        mCtrl.resume();

        assertEquals(2, Configs.getSynchronization());
        TextView sync = mActivity.findViewById(R.id.tv_me_sync_set);
        assertEquals(mActivity.getString(R.string.slib_wifi_data), sync.getText().toString());
    }
}
