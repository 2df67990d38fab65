/*
 * Exercises the diary under Robolectric on a tall 360 by 1000 dp screen: writing and editing
 * entries, the view and full-view screens, the calendar tab, and DataController's queries. setUp
 * points slib.api.url at a local address on port 9 and sets the last ad and stat-query times to
 * now. Screens are chained by hand: next builds the activity another one started, and backTo
 * returns a finished child's result to its parent, which then resumes. rows and dayCell read what
 * is on screen, while add writes records straight through the DataController instance the app
 * uses.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPhotoViewer;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DiaryTest {
    /**
     * Obtained through getInstance with the application context; add and the assertions read and
     * write records through it directly, bypassing the screens.
     */
    private DataController mDc;
    private ActivityController<MainActivity> mMainCtl;
    private MainActivity mMain;

    @Before
    public void setUp() {
        System.setProperty("slib.api.url", "http://127.0.0.1:9/");
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        SConfigsBase.setLastQueryStatTime(SDateTime.getEpochTime());
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Advances the looper clock by 50 ms instead of only running due tasks, so short delayed
        // posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void startMain() {
        mMainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mMainCtl.get();
        idle();
    }

    /** the screen that `from` started last, built from its intent; `from` pauses */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Consumes the recorded start and checks its target class before building the screen from
        // the same intent, so extras such as a record id arrive as in a real start.
        ShadowActivity.IntentForResult it = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), it.intent.getComponent().getClassName());
        ActivityController<T> ctl = Robolectric.buildActivity(cls, it.intent).setup();
        idle();
        return ctl;
    }

    /** `child` finished: its result goes back to `to`, which resumes */
    private static void backTo(ActivityController<?> to, Activity child) {
        assertTrue(child.isFinishing());
        ShadowActivity sc = shadowOf(child);
        // The child's own intent is the one recorded when it was started, so receiveResult matches
        // it to the parent's pending request.
        shadowOf(to.get()).receiveResult(child.getIntent(), sc.getResultCode(), sc.getResultIntent());
        // Pause and resume let the parent refresh on resume, which the checks after backTo depend
        // on.
        to.pause().resume();
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** the diary list as shown: "#month year" rows and the records' texts */
    private List<String> rows() {
        ViewGroup lv = mMain.findViewById(R.id.slv_today_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // A child with a bubble layout is a record row and adds its text; one with a month
            // field is a header and adds "#" + month + " " + year, for example "#Jan 2025". Any
            // other child is skipped.
            if (row.findViewById(R.id.item_lay_bub) != null) rows.add(text(row, R.id.item_tv_content));
            else if (row.findViewById(R.id.item_tv_date_month) != null)
                rows.add("#" + text(row, R.id.item_tv_date_month) + " " + text(row, R.id.item_tv_week_year));
        }
        return rows;
    }

    private void tapRow(String content) {
        ViewGroup lv = mMain.findViewById(R.id.slv_today_list);
        // The index in rows equals the child index only while every child is a record row or a
        // header; any other child shifts the match onto the wrong row.
        int i = rows().indexOf(content);
        lv.getChildAt(i).findViewById(R.id.item_lay_bub).performClick();
    }

    /**
     * Epoch seconds for local time y-m-d at h:00. m is one-based and converted to Calendar's
     * zero-based month, and clear() removes the current minutes and milliseconds. For example,
     * epoch(2024, 12, 31, 23) is 23:00 on 31 December 2024 in the default time zone.
     */
    private static int epoch(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Returns the same Record object it saved; fields changed on it later reach storage only
     * through editRecord.
     */
    private Record add(String content, int createdAt, int mood) {
        Record r = new Record();
        r.content = content;
        r.createdAt = createdAt;
        r.mood = mood;
        mDc.addRecord(r);
        return r;
    }

    @Test
    public void writeSavesEntryAtTopAndCancelKeepsDraft() {
        startMain();
        assertEquals(Arrays.asList(), rows());
        mMain.findViewById(R.id.sib_today_add).performClick();
        EditActivity edit = next(mMain, EditActivity.class).get();
        View save = edit.findViewById(R.id.sib_edit_save);
        // Save stays hidden until the input holds text.
        assertEquals(View.INVISIBLE, save.getVisibility());
        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("rain all day");
        assertEquals(View.VISIBLE, save.getVisibility());
        // Backing out of a new entry saves nothing, yet the typed text comes back the next time a
        // new entry is opened.
        edit.onBackPressed();
        backTo(mMainCtl, edit);
        assertEquals(Arrays.asList(), rows());

        mMain.findViewById(R.id.sib_today_add).performClick();
        edit = next(mMain, EditActivity.class).get();
        assertEquals("rain all day", text(edit, R.id.ste_edit_input));
        edit.findViewById(R.id.sib_edit_weather).performClick();
        edit.findViewById(R.id.sib_wtb_rainy).performClick();
        edit.findViewById(R.id.sib_edit_mood).performClick();
        edit.findViewById(R.id.sib_mdb_cry).performClick();
        edit.findViewById(R.id.sis_edit_like).performClick();
        edit.findViewById(R.id.sib_edit_save).performClick();
        backTo(mMainCtl, edit);

        // Index 1 because index 0 is the month header above the only record.
        RecordItem item = (RecordItem) mDc.getRecords("").get(1);
        Record r = item.record;
        assertEquals(Arrays.asList("#" + r.getMonth() + " " + r.getYear(), "rain all day"), rows());
        assertEquals(Weather.RAINY, r.weather);
        assertEquals(Mood.CRY, r.mood);
        assertTrue(r.liked());

        // leaving an opened entry keeps the new-entry draft as it was
        mMain.findViewById(R.id.sib_today_add).performClick();
        edit = next(mMain, EditActivity.class).get();
        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("a draft");
        edit.onBackPressed();
        backTo(mMainCtl, edit);
        // Opening an existing record and leaving it must not replace the new-entry draft.
        EditActivity.startActivityForResult(mMain, r.id, 0);
        edit = next(mMain, EditActivity.class).get();
        edit.onBackPressed();
        backTo(mMainCtl, edit);
        mMain.findViewById(R.id.sib_today_add).performClick();
        assertEquals("a draft", text(next(mMain, EditActivity.class).get(), R.id.ste_edit_input));
    }

    @Test
    public void viewEditFullViewAndDelete() {
        // Forty days back always lands in an earlier month than now, so older sits under a
        // separate month header.
        add("older", SDateTime.getEpochTime() - 40 * 86400, Mood.NONE);
        Record r = add("newer", SDateTime.getEpochTime(), Mood.SMILE);
        r.like = 1;
        r.address = "Harbour Road";
        r.bg = 3;
        r.setImages("[\"/none/1.png\",\"/none/2.png\",\"/none/3.png\"]");
        mDc.editRecord(r);
        startMain();
        List<String> rows = rows();
        assertTrue(rows.get(0).startsWith("#"));
        assertTrue(rows.indexOf("newer") < rows.indexOf("older"));

        tapRow("newer");
        ActivityController<ViewActivity> viewCtl = next(mMain, ViewActivity.class);
        ViewActivity view = viewCtl.get();
        assertEquals("newer", text(view, R.id.tv_view_text));
        assertEquals("Harbour Road", text(view, R.id.tv_view_position));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_view_mood).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_view_like).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.iv_view_weather).getVisibility());
        assertEquals(R.drawable.img_style_bg_03,
                shadowOf(view.findViewById(R.id.lay_view_activity).getBackground()).getCreatedFromResId());
        // three images: two in the first row, the third under them
        assertEquals(View.GONE, view.findViewById(R.id.sib_view_img3).getVisibility());
        // The fourth slot holds the third image, placed below the first row, and opens the full
        // view at index 2.
        view.findViewById(R.id.sib_view_img4).performClick();
        FullViewActivity full = next(view, FullViewActivity.class).get();
        SPhotoViewer pager = full.findViewById(R.id.spv_fvw_pager);
        assertEquals(2, pager.getCurrentItem());
        // A tap on the page closes the full view.
        pager.getChildAt(0).performClick();
        assertTrue(full.isFinishing());

        view.findViewById(R.id.sib_view_more).performClick();
        view.findViewById(R.id.sib_view_edit).performClick();
        EditActivity edit = next(view, EditActivity.class).get();
        assertEquals("newer", text(edit, R.id.ste_edit_input));
        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("newer, edited");
        edit.findViewById(R.id.sib_edit_save).performClick();
        backTo(viewCtl, edit);
        assertEquals("newer, edited", text(view, R.id.tv_view_text));
        // Saving an edit keeps the record's original creation time.
        assertEquals(r.createdAt, mDc.getRecord(r.id).createdAt);

        view.findViewById(R.id.sib_view_more).performClick();
        view.findViewById(R.id.sib_view_del).performClick();
        // Delete first asks for confirmation; cancel restores the delete button, and ok removes
        // the record and finishes the view with result code 6.
        assertEquals(view.getString(R.string.del_confirm_question), text(view, R.id.ttv_view_tip));
        view.findViewById(R.id.sib_view_cancel).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.sib_view_del).getVisibility());
        view.findViewById(R.id.sib_view_del).performClick();
        view.findViewById(R.id.sib_view_ok).performClick();
        assertNull(mDc.getRecord(r.id));
        assertEquals(6, shadowOf(view).getResultCode());
        // Two seconds of looper time pass before the result goes back to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        backTo(mMainCtl, view);
        assertEquals(-1, rows().indexOf("newer, edited"));
        assertTrue(rows().contains("older"));
    }

    private View dayCell(int day) {
        // Child 2 of the calendar view holds the week rows; each cell is a TextView showing a day
        // number, and the first match is returned, or null if none matches.
        ViewGroup grid = (ViewGroup) ((ViewGroup) mMain.findViewById(R.id.scv_calendar_view)).getChildAt(2);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (((TextView) row.getChildAt(c)).getText().toString().equals("" + day))
                    return row.getChildAt(c);
        }
        return null;
    }

    @Test
    public void calendarColoursDaysOpensListAndWritesForEmptyDay() {
        startMain();
        View calTab = ((ViewGroup) mMain.findViewById(R.id.slib_tab_lay_bar)).getChildAt(1);
        calTab.performClick();
        idle();
        // With no records the hint invites writing. After one entry today it reads the
        // continued-days string with X replaced by 1.
        assertEquals(mMain.getString(R.string.start_write_diray), text(mMain, R.id.tv_calendar_hint));

        add("today", SDateTime.getEpochTime(), Mood.CRY);
        calTab.performClick();
        idle();
        assertEquals(mMain.getString(R.string.continue_for_some_days).replace("X", "1"),
                text(mMain, R.id.tv_calendar_hint));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        View cell = dayCell(today);
        assertEquals(R.drawable.img_cal_bg_b, shadowOf(cell.getBackground()).getCreatedFromResId());
        // Tapping a day that has records switches to the diary tab.
        cell.performClick();
        idle();
        assertEquals(mMain.getString(R.string.diary), text(mMain, R.id.slib_tab_tv_title));

        calTab.performClick();
        idle();
        // Picks the 1st, or the 2nd when today is the 1st, so the chosen day has no record and the
        // new-diary body appears. The entry saved from there is dated midnight of that day and is
        // read back as id 2, after today's record.
        int other = today == 1 ? 2 : 1;
        dayCell(other).performClick();
        mMain.findViewById(R.id.sib_ndb_body).performClick();
        EditActivity edit = next(mMain, EditActivity.class).get();
        ((TextView) edit.findViewById(R.id.ste_edit_input)).setText("late entry");
        edit.findViewById(R.id.sib_edit_save).performClick();
        backTo(mMainCtl, edit);
        Calendar c = Calendar.getInstance();
        Record r = mDc.getRecord(2);
        assertEquals("late entry", r.content);
        assertEquals(epoch(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, other, 0), r.createdAt);
    }

    @Test
    public void monthRowsKeywordStreakMoodAndMissingId() {
        add("new year", epoch(2025, 1, 1, 9), Mood.SAD);
        add("eve", epoch(2024, 12, 31, 23), Mood.SAD);
        add("eve morning", epoch(2024, 12, 31, 8), Mood.LAUGH);
        add("eve-1", epoch(2024, 12, 30, 12), Mood.SAD);
        add("gap", epoch(2024, 12, 28, 12), Mood.SAD);

        // Five records over two months give seven items: a header before January and one before
        // December. A record item's monthDate and yearWeek hold the day and weekday instead, as in
        // "1 Wed", and records are newest first within a day.
        List<SListViewItem> items = mDc.getRecords("");
        assertEquals(7, items.size());
        RecordItem jan = (RecordItem) items.get(0), first = (RecordItem) items.get(1),
                dec = (RecordItem) items.get(2), eve = (RecordItem) items.get(3);
        assertEquals(RecordItem.ITEM_TYPE_MONTH, jan.ViewType);
        assertEquals("Jan 2025", jan.monthDate + " " + jan.yearWeek);
        assertEquals("1 Wed new year", first.monthDate + " " + first.yearWeek + " " + first.record.content);
        assertEquals("Dec 2024", dec.monthDate + " " + dec.yearWeek);
        assertEquals("31 Tue eve", eve.monthDate + " " + eve.yearWeek + " " + eve.record.content);
        // The keyword matches eve, eve morning and eve-1, and they come back with the December
        // header, four items, eve-1 last.
        items = mDc.getRecords("eve");
        assertEquals(4, items.size());
        assertEquals("eve-1", ((RecordItem) items.get(3)).record.content);

        assertEquals(epoch(2025, 1, 1, 9), mDc.getLastRecordTime());
        // Counting from 1 Jan gives 3 for 1 Jan, 31 Dec and 30 Dec, since the 29th has no record;
        // counting from 28 Dec gives only that day.
        assertEquals(3, mDc.getWriteDays(epoch(2025, 1, 1, 9)));
        assertEquals(1, mDc.getWriteDays(epoch(2024, 12, 28, 20)));

        int eveDay = SDateTime.getDepoch(epoch(2024, 12, 31, 12));
        // getBgList maps day numbers to a mood. 31 Dec has a SAD entry at 23:00 and a LAUGH entry
        // at 08:00, and it maps to SAD; the map holds 3 days here.
        assertEquals(Mood.SAD, mDc.getBgList(eveDay - 30).get(eveDay, -1));
        assertEquals(3, mDc.getBgList(eveDay - 30).size());
        assertTrue(mDc.hasRecord(eveDay));

        assertNull(mDc.getRecord(99));
        Record r = mDc.getRecord(1);
        // Deleting record 1 leaves eveDay + 1, which is 1 Jan, without a record, so id 1 belonged
        // to new year, the first one added.
        mDc.delRecord(r);
        assertNull(mDc.getRecord(1));
        assertTrue(!mDc.hasRecord(eveDay + 1));
    }
}
