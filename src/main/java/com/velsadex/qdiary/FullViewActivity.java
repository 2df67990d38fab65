/*
 * Shows the images of one diary record full screen, starting at a chosen image, and closes on any
 * tap. onCreate reads the record id and start index from the intent extras and looks the record up
 * through DataController. Each onResume then hands the record's image list to SPhotoViewer, or
 * finishes the activity when no record was found.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.widget.SPhotoViewer;

public class FullViewActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "FullViewActivity";

    /**
     * Intent extra keys; startActivityForResult sets them and parseIntentExtra reads them.
     */
    private static final String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    private static final String EXTRA_INDEX = "EXTRA_INDEX";

    private DataController mDc;
    private SPhotoViewer mPhotoViewer;

    private Record mRecord;
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class fields are assigned before super.onCreate, so they already hold these
        // values when it runs.
        fullscreen = true;
        passwordProtectLayResId = R.id.lay_fvw_password_protect;
        adActivityClass = SAdActivity.class;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view);

        mDc = DataController.getInstance(this);
        parseIntentExtra();

        mPhotoViewer = findViewById(R.id.spv_fvw_pager);
        // A tap on any photo ends the view, whatever its index.
        mPhotoViewer.setEventHandler(new SPhotoViewer.EventHandler() {
            @Override
            public void onClick(int index, String srcRef) {
                log("spv click");
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the zoom exit animation here, so it applies however the activity is left.
        overridePendingTransition(0, R.anim.anim_activity_zoom_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);
    }

    private void parseIntentExtra() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing or negative id leaves mRecord null, and update then finishes the activity.
            // A missing index starts at image 0.
            int diaryId = b.getInt(EXTRA_DIARY_ID, -1);
            mIndex = b.getInt(EXTRA_INDEX, 0);
            if (diaryId >= 0) mRecord = mDc.getRecord(diaryId);
        }
    }

    private void update() {
        if (mRecord != null) {
            // The viewer is set up again on every resume, always at the starting index mIndex,
            // which nothing here updates.
            mPhotoViewer.init(this, mRecord.images);
            mPhotoViewer.setCurPos(mIndex);
        } else {
            finish();
        }
    }

    /**
     * Does nothing when activity is null; the zoom enter animation pairs with the zoom exit set in
     * onPause.
     */
    public static void startActivityForResult(SActivityBase activity, int diaryId, int index) {
        if (activity != null) {
            Intent it = new Intent(activity, FullViewActivity.class);
            it.putExtra(EXTRA_DIARY_ID, diaryId);
            it.putExtra(EXTRA_INDEX, index);
            activity.startActivityForResult(it, MainActivity.REQUEST_CODE_FULL_VIEW);
            activity.overridePendingTransition(R.anim.anim_activity_zoom_enter, 0);
        }
    }

    /**
     * Does nothing while DEBUG is false.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
