/*
 * Builds the main screen on a 360 by 1000 dp screen, after the loopback API URL and the ad and
 * stat times are set. It checks widget behaviour through clicks, synthetic touches and measured
 * positions. Helpers advance the main looper by given milliseconds so animations and delayed posts
 * can finish. Others build the next activity from the intent started for a result, read the
 * drawable resource behind an image view, take a view's top in window coordinates, and convert dp
 * to pixels. Positions are compared within one dp.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SBubbleBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/**
 * The widgets as the app joins them: the editor's bubbles and switches, the view's tool panel and
 * tip, the calendar page's month swipes, cells and hint bubble.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class WidgetsJoinTest {
    private DataController mDc;
    private MainActivity mMain;

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/");
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        SConfigsBase.setLastQueryStatTime(SDateTime.getEpochTime());
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during start-up finish before the tests touch the views.
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds an activity of class cls from the last intent that from started for a result. It then
     * idles 50 ms so the new activity's start-up posts have run.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        T a = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
        idle(50);
        return a;
    }

    private static int resId(View iv) {
        return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
    }

    private static int top(View v) {
        int[] loc = new int[2];
        // Window coordinates put a bubble's body and its anchor view on one scale, whatever
        // parents lie between them.
        v.getLocationInWindow(loc);
        return loc[1];
    }

    private static float dp(int dp) {
        return dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    @Test
    public void editorBubblesOpenUnderButtonCloseAndClearAndSwitchesNotifyOnlyOnTap() {
        mMain.findViewById(R.id.sib_today_add).performClick();
        EditActivity edit = next(mMain, EditActivity.class);
        View weather = edit.findViewById(R.id.sib_edit_weather);
        View mood = edit.findViewById(R.id.sib_edit_mood);
        SBubbleBase weatherBub = edit.findViewById(R.id.lay_edit_weather_bub);
        SBubbleBase moodBub = edit.findViewById(R.id.lay_edit_mood_bub);
        assertFalse(weatherBub.isShown());

        weather.performClick();
        idle(50);
        assertTrue(weatherBub.isShowing() && weatherBub.isShown());
        // WeatherBubble lifts the point 2 dp above the button's bottom edge
        assertEquals(top(weather) + weather.getHeight() - dp(2), top(weatherBub.getChildAt(0)), dp(1));
        // Picking a weather closes the bubble and shows the chosen icon on the button.
        edit.findViewById(R.id.sib_wtb_sunny).performClick();
        assertFalse(weatherBub.isShowing());
        assertEquals(R.drawable.img_weather_sunny, resId(weather));

        // A second tap on the same button closes its bubble, and a tap on the editor body closes
        // an open bubble.
        weather.performClick();
        assertTrue(weatherBub.isShowing());
        weather.performClick();
        assertFalse(weatherBub.isShowing());
        mood.performClick();
        assertTrue(moodBub.isShowing());
        edit.findViewById(R.id.lay_edit_body).performClick();
        assertFalse(moodBub.isShowing());

        mood.performClick();
        edit.findViewById(R.id.sib_mdb_laugh).performClick();
        assertEquals(R.drawable.img_mood_laugh, resId(mood));
        // A long press clears the mood back to none.
        mood.performLongClick();
        assertEquals(R.drawable.img_mood_none, resId(mood));

        SImageSwitcher like = edit.findViewById(R.id.sis_edit_like);
        like.performClick();
        assertFalse(like.isOnSideA());
        like.setToSideA();
        assertTrue(like.isOnSideA());

        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("widgets");
        edit.findViewById(R.id.sib_edit_save).performClick();
        // The saved entry is read from the list item at index 1 of the records for an empty query.
        Record r = ((RecordItem) mDc.getRecords("").get(1)).record;
        assertEquals(Weather.SUNNY, r.weather);
        assertEquals(Mood.NONE, r.mood);
        // the quiet setToSideA left the record liked
        assertEquals(1, r.like);
    }

    @Test
    public void viewToolPanelSlidesAndDeletedTipClosesScreenWhenItsTimeIsOver() {
        Record rec = new Record();
        rec.content = "to delete";
        rec.createdAt = SDateTime.getEpochTime();
        mDc.addRecord(rec);
        ViewActivity.startActivityForResult(mMain, rec.id);
        ViewActivity view = next(mMain, ViewActivity.class);
        View tools = view.findViewById(R.id.lay_view_tools);
        View bottom = view.findViewById(R.id.lay_view_bottom);
        assertEquals(View.INVISIBLE, tools.getVisibility());

        view.findViewById(R.id.sib_view_more).performClick();
        // Right after the tap the panel is shifted right by its full width. After 1000 ms it has
        // slid to 0, while the bottom bar is hidden.
        assertEquals(tools.getWidth(), tools.getTranslationX(), 0.5f);
        assertTrue(tools.getWidth() > 0);
        idle(1000);
        assertEquals(0, tools.getTranslationX(), 0.5f);
        assertEquals(View.INVISIBLE, bottom.getVisibility());

        // The back button shows the bottom bar at once and keeps the panel visible while it slides
        // out. Once the panel is out, it becomes invisible again.
        view.findViewById(R.id.sib_view_more_back).performClick();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, tools.getVisibility());
        idle(1000);
        assertEquals(tools.getWidth(), tools.getTranslationX(), 0.5f);
        assertEquals(View.INVISIBLE, tools.getVisibility());

        view.findViewById(R.id.sib_view_more).performClick();
        idle(1000);
        view.findViewById(R.id.sib_view_del).performClick();
        TextView tip = view.findViewById(R.id.ttv_view_tip);
        assertTrue(tip.isShown());
        // After confirming, the tip shows the deleted text. The screen is still running 1400 ms
        // later but is finishing by 1600 ms, so the tip's time runs out between the two.
        view.findViewById(R.id.sib_view_ok).performClick();
        assertEquals(view.getString(R.string.deleted), tip.getText().toString());
        assertTrue(tip.isShown());
        idle(1400);
        assertFalse(view.isFinishing());
        idle(200);
        assertTrue(view.isFinishing());
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // Four events 20 ms apart at mid height: down at fromX, a move a quarter of the way, a
        // move to toX, and up there. Idling 50 ms afterwards lets the month change settle.
        float[] xs = {fromX, fromX + (toX - fromX) / 4, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }
        idle(50);
    }

    /** the first cell of that month (Sunday first) */
    private static int firstCell(Calendar month) {
        // Calendar numbers Sunday as 1 through Saturday as 7. Sunday therefore gives cell 0 and
        // Saturday cell 6, and a month starting on a Wednesday begins at cell 3.
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    @Test
    public void calendarCellsBubbleAndSwipedMonthsShowTheirDays() {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Noon keeps the entry's time well inside the 15th, away from either midnight.
        month.set(Calendar.HOUR_OF_DAY, 12);
        Calendar prev = (Calendar) month.clone();
        prev.add(Calendar.MONTH, -1);
        prev.set(Calendar.DAY_OF_MONTH, 15);
        Record rec = new Record();
        rec.content = "last month";
        // createdAt holds seconds, so the millisecond time is divided by 1000.
        rec.createdAt = (int) (prev.getTimeInMillis() / 1000);
        rec.mood = Mood.CRY;
        mDc.addRecord(rec);

        ((ViewGroup) mMain.findViewById(R.id.slib_tab_lay_bar)).getChildAt(1).performClick();
        idle(50);
        ViewGroup cal = mMain.findViewById(R.id.scv_calendar_view);
        SBubbleBase bubble = mMain.findViewById(R.id.lay_calendar_ndh_bub);

        // an empty day of this month: the hint bubble under its cell; a blank cell closes it
        int first = firstCell(month);
        View day = cal.findViewWithTag(first);
        assertEquals("1", ((TextView) day).getText().toString());
        day.performClick();
        idle(50);
        assertTrue(bubble.isShowing());
        // NoDiaryHintBubble puts its body 23 dp below the cell's centre
        assertEquals(top(day) + day.getHeight() / 2f + dp(23), top(bubble.getChildAt(0)), dp(1));
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The month's days sit at tags first to first + days - 1 of cells 0 to 41 (six weeks of
        // seven). Tag 41 is picked whenever first + days is at most 41, otherwise tag 0. Example:
        // a 30-day month starting on a Wednesday fills tags 3 to 32, so tag 41 is blank.
        View blank = cal.findViewWithTag(first + days <= 41 ? 41 : 0);
        assertEquals("", ((TextView) blank).getText().toString());
        blank.performClick();
        assertFalse(bubble.isShowing());

        // a swipe to the right shows last month with its day coloured, and closes the bubble
        day.performClick();
        assertTrue(bubble.isShowing());
        swipe(cal, 30, 300);
        assertFalse(bubble.isShowing());
        prev.set(Calendar.DAY_OF_MONTH, 1);
        // Last month's 15th sits 14 cells after that month's first cell. Having an entry gives it
        // the coloured background.
        View cell = cal.findViewWithTag(firstCell(prev) + 14);
        assertEquals("15", ((TextView) cell).getText().toString());
        assertEquals(R.drawable.img_cal_bg_b, shadowOf(cell.getBackground()).getCreatedFromResId());

        // back to the left: this month again, its days white
        swipe(cal, 300, 30);
        assertEquals("1", ((TextView) cal.findViewWithTag(first)).getText().toString());
        assertEquals(R.drawable.img_cal_bg_w, shadowOf(cal.findViewWithTag(first).getBackground()).getCreatedFromResId());
    }
}
