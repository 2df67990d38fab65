/*
 * Shows the content screen opened from a book cover. It reads the mask colour and title passed as
 * extras and applies them to the mask view and title text. It then places the fragment from
 * getFragment into the container. Subclasses supply the layout, the background drawing and the
 * fragment through the protected hooks, and the layout must contain the mask, title, background
 * image and fragment container ids used here.
 */
package com.velsadex.slib.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

/**
 * The content part of the sliding BookShelf.
 * Put an extra with "EXTRA_MASK_COLOR(int: default -1)" and "EXTRA_TITLE_TEXT(String)" to perform the effect.
 */
public class SBookContActivityBase extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = SBookContActivityBase.class.getSimpleName();

    static final String EXTRA_MASK_COLOR = "EXTRA_MASK_COLOR";
    static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";

    static final int ACTION_SHOW = 1;

    /**
     * Puts the subclass fragment, if any, in place of whatever is in the container;
     * commitAllowingStateLoss lets the commit go through even if the activity state was saved
     * before this delayed task runs.
     */
    private Runnable runnableFragment = new Runnable() {
        @Override
        public void run() {
            Fragment f = getFragment();
            if (f != null) {
                SBookContActivityBase.this.getSupportFragmentManager().beginTransaction().replace(R.id.slib_bca_fragment_container, f).commitAllowingStateLoss();
            }
        }
    };

    protected final void onCreate(Bundle savedInstanceState) {
        SScreen.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // The fragment is added by a task posted 20 ms later rather than inside onCreate, so
        // getFragment is only called then.
        new Handler().postDelayed(runnableFragment, 20);
        drawBgImage(findViewById(R.id.slib_bca_iv_bg));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Extras are read on every resume, so the mask colour and title are applied again each
        // time the screen returns to the front.
        parseIntentExtra();
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // 0xffffffff is the int -1, an opaque white; a missing title becomes empty text.
            int maskColor = extras.getInt(EXTRA_MASK_COLOR, 0xffffffff);
            String titleTxt = extras.getString(EXTRA_TITLE_TEXT, "");
            findViewById(R.id.slib_bca_v_mask).setBackgroundColor(maskColor);
            ((TextView) findViewById(R.id.slib_bca_tv_title)).setText(titleTxt);
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.slib_activity_book_content;
    }

    protected void drawBgImage(ImageView iv) {
        //Place the code of drawing bg here.
    }

    /**
     * MAY NULL.
     */
    protected Fragment getFragment() {
        // The default gives no fragment, so the container stays empty.
        return null;
    }

    private static void log(String msg) {
    }
}
