/*
 * Builds a shelf activity with two covers that inflate the content screen's own layout, so every
 * view shared by cover and content screen has the same id. Tapping the second cover is expected to
 * start SBookContActivityBase for a result and to carry the cover's mask color as an extra. The
 * test then runs that screen from the captured intent and checks its title, the title's transition
 * name and the mask color.
 */
package com.velsadex.slib.bookshelf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SBookshelfViewTest {
    /** A caller's cover: the content screen's own layout, so the shared views match by name. */
    public static class Cover extends SBookCoverView {
        /**
         * Title written into the inflated layout by setupViews.
         */
        private final String mTitle;

        public Cover(String title) {
            // Using the content layout lets the title, mask and background views be found under
            // identical ids on both screens.
            super(R.layout.slib_activity_book_content);
            mTitle = title;
        }

        @Override
        protected View setupViews(View rootView) {
            ((TextView) rootView.findViewById(R.id.slib_bca_tv_title)).setText(mTitle);
            return rootView;
        }

        @Override
        protected View getBgMaskView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_v_mask);
        }

        @Override
        protected View getBgImageView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_iv_bg);
        }

        @Override
        protected View getTitleView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_tv_title);
        }
    }

    public static class Shelf extends AppCompatActivity {
        final Cover[] covers = {new Cover("Spring"), new Cover("Autumn")};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SBookshelfView shelf = new SBookshelfView(this);
            // The shelf is created in code rather than from a layout, so it gets a generated id;
            // init then receives the fragment manager for the covers.
            shelf.setId(View.generateViewId());
            setContentView(shelf);
            // init comes after setContentView, so the shelf is already attached when the covers
            // are handed over.
            shelf.init(getSupportFragmentManager(), Arrays.<SBookCoverView>asList(covers));
        }
    }

    @Test
    public void tapOnCoverOpensContentWithMaskAndTitle() {
        Shelf shelf = Robolectric.buildActivity(Shelf.class).setup().get();
        // Idling lets the covers create their views before getView is read.
        shadowOf(getMainLooper()).idle();
        View cover = shelf.covers[1].getView();
        assertNotNull(cover);
        // The mask color is read before the tap so it can be compared with the intent extra and
        // with the content screen.
        int mask = ((ColorDrawable) cover.findViewById(R.id.slib_bca_v_mask).getBackground()).getColor();

        cover.performClick();
        ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(SBookContActivityBase.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10201, started.requestCode);
        assertEquals(mask, started.intent.getIntExtra(SBookContActivityBase.EXTRA_MASK_COLOR, 0));

        // Built from the captured intent, so the content screen sees exactly the extras the tap
        // wrote.
        SBookContActivityBase cont = Robolectric.buildActivity(SBookContActivityBase.class, started.intent).setup().get();
        TextView title = cont.findViewById(R.id.slib_bca_tv_title);
        assertEquals("Autumn", title.getText().toString());
        // The title must carry the shared transition name so it can move between the cover and the
        // content screen.
        assertEquals(cont.getString(R.string.s_transition_title), title.getTransitionName());
        assertEquals(mask, ((ColorDrawable) cont.findViewById(R.id.slib_bca_v_mask).getBackground()).getColor());
    }
}
