/*
 * Tests the search screen base through two subclasses. WordSearch filters a fixed list of three
 * words and exposes the result through getItemList. SlowSearch blocks on "ap" until it is
 * released, cancelled or three seconds pass. The tests expect typing to start a search that runs
 * while the test thread goes on, with results reaching the list through the main looper. So they
 * poll: they idle the looper and lay the list out with rows() until the expected rows appear.
 * Covered are matching, the clear button's visibility, back, cancelling by a new keyword or by
 * clear, and the empty-list image.
 */
package com.velsadex.slib.activity;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSearchActivityBaseTest {
    /** A caller's search screen over a small list of words. */
    public static class WordSearch extends SSearchActivityBase {
        /**
         * Volatile because search writes it on the search thread while getItemList may read it on
         * another; each search swaps in a new list and never changes one in place.
         */
        private volatile List<SListViewItem> mItems = new ArrayList<>();

        @Override
        protected void search(String keywords) {
            List<SListViewItem> items = new ArrayList<>();
            for (String w : new String[]{"apple", "banana", "grape"}) {
                // Empty keywords match nothing, so clearing yields an empty list; "ap" matches
                // apple and grape, "ban" only banana.
                if (!keywords.isEmpty() && w.contains(keywords)) items.add(new Row(w));
            }
            mItems = items;
        }

        @Override
        protected List<SListViewItem> getItemList() {
            return mItems;
        }

        @Override
        protected SparseIntArray getLayoutResMap() {
            // Registers the platform single-line row under key 0; Row.setupView fills its text1
            // view.
            SparseIntArray map = new SparseIntArray();
            map.put(0, android.R.layout.simple_list_item_1);
            return map;
        }
    }

    /** A search that runs until it is released or cancelled, and tells which. */
    public static class SlowSearch extends WordSearch {
        /**
         * started tells the test that the slow search has begun, and release lets it end normally.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Set only when isCancelled turns true during the wait; volatile because the search thread
         * writes it and the test thread reads it.
         */
        volatile boolean stoppedEarly;

        @Override
        protected void search(String keywords) {
            if (keywords.equals("ap")) {
                started.countDown();
                // The three-second cap keeps the busy loop from hanging the test when neither a
                // release nor a cancel arrives.
                long end = System.currentTimeMillis() + 3000;
                while (release.getCount() > 0 && System.currentTimeMillis() < end) {
                    if (isCancelled()) {
                        stoppedEarly = true;
                        // Returning leaves mItems as it was, so a cancelled "ap" search never
                        // publishes apple and grape.
                        return;
                    }
                }
            }
            // Any other keyword, or an "ap" search that was released or timed out, goes through
            // the normal word filter.
            super.search(keywords);
        }
    }

    static class Row extends SListViewItem {
        final String text;

        Row(String text) {
            this.text = text;
        }

        @Override
        protected void setupView(View v) {
            ((TextView) v.findViewById(android.R.id.text1)).setText(text);
        }
    }

    /**
     * Measures and lays the list out at 480 by 800 so it creates its child views, then reads each
     * child's text1; a child without one, such as the empty-result row, gives null.
     */
    private static List<String> rows(SListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(android.R.id.text1);
            texts.add(tv == null ? null : tv.getText().toString());
        }
        return texts;
    }

    @Test
    public void typingShowsMatchesClearingEmptiesBackCloses() throws Exception {
        WordSearch a = Robolectric.buildActivity(WordSearch.class).setup().get();
        SListView list = a.findViewById(R.id.slib_sra_slv_result);
        View clear = a.findViewById(R.id.slib_sra_sib_clear);
        STextEditor input = a.findViewById(R.id.slib_sra_ste_text_input);
        assertEquals(View.INVISIBLE, clear.getVisibility());

        input.setText("ap");
        // Polls for up to five seconds, idling the main looper each round so that a posted result
        // reaches the list.
        long end = System.currentTimeMillis() + 5000;
        while (!rows(list).equals(Arrays.asList("apple", "grape"))) {
            assertTrue("no results", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clearing must empty the input, hide the clear button and leave a single child, the
        // empty-result row.
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        rows(list);
        assertEquals(1, list.getChildCount());
        assertNotNull(list.getChildAt(0).findViewById(R.id.slib_tv_list_empty));

        a.findViewById(R.id.slib_sra_sib_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newKeywordOrClearingStopsRunningSearch() throws Exception {
        SlowSearch a = Robolectric.buildActivity(SlowSearch.class).setup().get();
        SListView list = a.findViewById(R.id.slib_sra_slv_result);
        STextEditor input = a.findViewById(R.id.slib_sra_ste_text_input);
        input.setText("ap");
        assertTrue(a.started.await(5, TimeUnit.SECONDS));
        // "ban" is typed while the "ap" search is still blocked, so the older search must see
        // isCancelled and set stoppedEarly before banana shows.
        input.setText("ban");
        long end = System.currentTimeMillis() + 5000;
        while (!rows(list).equals(Arrays.asList("banana"))) {
            assertTrue("no results", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(a.stoppedEarly);

        SlowSearch b = Robolectric.buildActivity(SlowSearch.class).setup().get();
        list = b.findViewById(R.id.slib_sra_slv_result);
        ((STextEditor) b.findViewById(R.id.slib_sra_ste_text_input)).setText("ap");
        assertTrue(b.started.await(5, TimeUnit.SECONDS));
        // Release comes right after the clear, so the "ap" search may still finish and fill
        // mItems; the empty row is expected anyway, so results of a search cleared before it ends
        // must not be shown.
        b.findViewById(R.id.slib_sra_sib_clear).performClick();
        b.release.countDown();
        // Gives the search thread time to end before the looper is idled and the list is read.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        rows(list);
        assertNotNull(list.getChildAt(0).findViewById(R.id.slib_tv_list_empty));
    }

    @Test
    public void emptyResultListShowsSetImageAlsoWhenLoopedWithoutEnd() {
        WordSearch a = Robolectric.buildActivity(WordSearch.class).setup().get();
        SListView list = a.findViewById(R.id.slib_sra_slv_result);
        list.setImageEmptyResource(android.R.drawable.ic_menu_search);
        // Even with unlimited looping, an empty item list must produce one empty row that carries
        // the image set above.
        list.setLoopedCnt(SListView.LOOP_UNLIMITED);
        list.setItemList(new ArrayList<SListViewItem>());
        rows(list);
        assertEquals(1, list.getChildCount());
        ImageView iv = list.getChildAt(0).findViewById(R.id.slib_iv_list_empty);
        // getCreatedFromResId proves the empty row's drawable came from the resource that was set.
        assertEquals(android.R.drawable.ic_menu_search, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }
}
