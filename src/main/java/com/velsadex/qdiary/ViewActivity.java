/*
 * Shows one diary record, loaded from DataController by the id passed in EXTRA_ID, and lets the
 * user share it as a watermarked image, edit it, delete it or open one of its images full screen.
 * onCreate wires every button and sets a default result, and onResume calls update(), which loads
 * and draws the record only while mRecord is null. Clearing mRecord after an edit therefore makes
 * the next resume redraw from stored data. Edit and delete live in a sliding tool panel, and
 * delete first swaps them for an ok/cancel pair with a question tip. mToolBoxShown tells the
 * panel's end-of-slide callback which layer to make invisible.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SSidePanelInterface;
import com.velsadex.slib.widget.STipTextView;

import java.util.Locale;

public class ViewActivity extends SActivityBase {
    private final static boolean DEBUG = false;
    private final static String TAG = ViewActivity.class.getSimpleName();

    /**
     * Key shared by startActivityForResult, which writes the record id, and parseIntentExtra,
     * which reads it back.
     */
    private final static String EXTRA_ID = "EXTRA_ID";

    private DataController mDc = null;

    /**
     * Id passed to DataController.getRecord on each load and by the back button; it stays 0 when
     * the intent has no extras.
     */
    private int mViewRecordId = 0;
    /**
     * Cached record drawn on screen; null means the next update() call fetches it again, which
     * onActivityResult uses after an edit.
     */
    private Record mRecord = null;

    /**
     * True from toolBoxShow until toolBoxHide; the panel's finish callback reads it once the slide
     * ends to decide whether the bottom bar or the tools layer goes invisible.
     */
    private boolean mToolBoxShown = false;
    private SSidePanelInterface.Helper mSideHelper = null;
    private STipTextView mTtvTip = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreate, so they already hold these values while
        // the base onCreate runs.
        passwordProtectLayResId = R.id.lay_view_password_protect;
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);
        SScreen.setStatusBarLightTheme(this);

        // Runs before mDc is set and may call finish(); the remaining setup below still runs in
        // that case.
        parseIntentExtra();

        mDc = DataController.getInstance(this);
        mTtvTip = findViewById(R.id.ttv_view_tip);

        findViewById(R.id.sib_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record deleted while its tip shows keeps RESULT_CODE_DELETED.
                setResult(mDc.getRecord(mViewRecordId) == null ? RESULT_CODE_DELETED : RESULT_CODE_CLOSE);
                finish();
            }
        });

        findViewById(R.id.sib_view_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Images are rebound first, then the panel is closed and the header and more
                // button hidden, so only the body is drawn into the shared image.
                updateImages();
                toolBoxHide();
                SShare share = new SShare(ViewActivity.this, ViewActivity.this);
                findViewById(R.id.lay_view_header).setVisibility(View.INVISIBLE);
                findViewById(R.id.sib_view_more).setVisibility(View.INVISIBLE);
                View bodyView = findViewById(R.id.lay_view_body);
                // The record's background normally sits on the root view (see updateBg), so the
                // body gets a copy for the capture, otherwise the image would have no background.
                StyleBg.setBg(bodyView, mRecord.bg);
                String desc = getString(R.string.share_image_title);
                int resId;
                // Language and country only, so "zh_CN_#Hans" also gives "zh_CN".
                String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                // Only the exact pairs zh_CN and zh_TW get their own watermark; for example zh_HK
                // or en_US both fall to the default English image.
                switch (lang) {
                    case "zh_CN":
                        resId = R.drawable.img_watermark_cn;
                        break;
                    case "zh_TW":
                        resId = R.drawable.img_watermark_tw;
                        break;
                    default:
                        resId = R.drawable.img_watermark_en;
                        break;
                }
                share.shareViewAsImage(desc, bodyView, resId);
                // After sharing, the body loses the temporary background again and the header and
                // more button come back, so the screen looks as before the capture.
                bodyView.setBackgroundColor(Color.TRANSPARENT);
                bodyView.setBackgroundResource(0);
                findViewById(R.id.lay_view_header).setVisibility(View.VISIBLE);
                findViewById(R.id.sib_view_more).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.sib_view_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolBoxShow();
            }
        });
        findViewById(R.id.sib_view_more_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolBoxHide();
            }
        });
        findViewById(R.id.sib_view_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no record is loaded; on return, onActivityResult decides
                // whether the record is reloaded.
                if (mRecord != null)
                    EditActivity.startActivityForResult(ViewActivity.this,
                            mRecord.id, 0);
            }
        });
        findViewById(R.id.sib_view_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting takes two steps: this only shows the confirm pair, and the ok button
                // does the delete.
                confirmBoxShow();
            }
        });
        findViewById(R.id.sib_view_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the record, reports RESULT_CODE_DELETED, and hides the share,
                // back-from-panel, ok and cancel buttons so nothing else can be pressed while the
                // deleted tip plays; the tip's finish callback then closes the activity.
                if (mRecord != null) {
                    mDc.delRecord(mRecord);
                    setResult(RESULT_CODE_DELETED);
                    findViewById(R.id.sib_view_share).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_more_back).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_ok).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_cancel).setVisibility(View.GONE);
                    String tips = getString(R.string.deleted);
                    mTtvTip.setText(tips);
                    mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
                        @Override
                        public void finished() {
                            finish();
                        }
                    });
                    mTtvTip.show(0, 1500);
                }
            }
        });
        findViewById(R.id.sib_view_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBoxHide();
            }
        });

        // setupToolBox must run before toolBoxHide, because toolBoxHide calls mSideHelper.hide and
        // mSideHelper is only created in setupToolBox.
        setupToolBox();
        toolBoxHide();
        // Result codes seen by the caller: RESULT_CODE_CANCEL means viewed only, RESULT_CODE_CLOSE
        // means left with the back button, and RESULT_CODE_DELETED means the record was deleted.
        // Other handlers overwrite this default.
        setResult(RESULT_CODE_CANCEL);

        addResizableFontItem(R.id.tv_view_text, 12, 16, 20);
    }

    @Override
    public void onResume() {
        super.onResume();

        // System bars are set up again on every resume.
        setupSystemBars(this, R.id.lay_view_status_bar, R.id.lay_view_navigation_bar);
        // A no-op on later resumes unless mRecord was cleared, so returning from the full screen
        // view does not redraw.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the exit animation to slide out to the left each time the activity pauses.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        // The tip is released on every pause, including while a delete tip is playing.
        mTtvTip.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CODE_UPDATED from the editor clears mRecord. onActivityResult runs before
        // onResume, so update() then reloads the edited record from the data controller.
        if (requestCode == MainActivity.REQUEST_CODE_EDIT && resultCode == RESULT_CODE_UPDATED) {
            toolBoxHide();
            mRecord = null;

        }
    }

    /**
     * A missing EXTRA_ID reads as -1, and the activity then finishes with RESULT_CODE_CLOSE. With no extras
     * at all, mViewRecordId stays 0. finish() does not stop onCreate, so the rest of setup still
     * runs.
     */
    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mViewRecordId = extras.getInt(EXTRA_ID, -1);
            if (mViewRecordId < 0) {
                setResult(RESULT_CODE_CLOSE);
                finish();
            }
        }
    }

    /**
     * The four draw steps share the record fetched here; getRecord is called only when mRecord is
     * null, so a cached record is never refreshed without clearing it first.
     */
    private void update() {
        if (mRecord == null) {
            mRecord = mDc.getRecord(mViewRecordId);
            updateInfo();
            updateContent();
            updateImages();
            updateBg();
        }
    }

    /**
     * Weather and mood icons are shown only for codes above 0, since 0 is Weather.NONE; a record
     * that is not liked hides the like icon entirely.
     */
    private void updateInfo() {
        TextView tvDate = findViewById(R.id.tv_view_date);
        tvDate.setText(mRecord.getDate());
        TextView tvWeek = findViewById(R.id.tv_view_weekday);
        tvWeek.setText(mRecord.getWeekday());
        TextView tvYearMonth = findViewById(R.id.tv_view_year_month);
        tvYearMonth.setText(mRecord.getYearMonth());
        TextView tvTime = findViewById(R.id.tv_view_time);
        tvTime.setText(mRecord.getTime());

        ImageView ivWeather = findViewById(R.id.iv_view_weather);
        if (mRecord.weather > 0) {
            ivWeather.setVisibility(View.VISIBLE);
            Weather.showImage(ivWeather, mRecord.weather);
        } else {
            ivWeather.setVisibility(View.GONE);
        }

        ImageView ivMood = findViewById(R.id.iv_view_mood);
        if (mRecord.mood > 0) {
            ivMood.setVisibility(View.VISIBLE);
            Mood.showImage(ivMood, mRecord.mood);
        } else {
            ivMood.setVisibility(View.GONE);
        }

        ImageView ivLike = findViewById(R.id.iv_view_like);
        if (mRecord.liked()) {
            ivLike.setVisibility(View.VISIBLE);
        } else {
            ivLike.setVisibility(View.GONE);
        }
    }

    private void updateContent() {
        TextView tvText = findViewById(R.id.tv_view_text);
        tvText.setText(mRecord.content);

        View layPosition = findViewById(R.id.lay_view_position);
        // An empty address hides the position row with INVISIBLE rather than GONE, so the row
        // keeps its space in the layout.
        if (mRecord.address.isEmpty()) {
            layPosition.setVisibility(View.INVISIBLE);
        } else {
            layPosition.setVisibility(View.VISIBLE);
            TextView tvPosition = findViewById(R.id.tv_view_position);
            tvPosition.setText(mRecord.address);
        }
    }

    /**
     * Maps the image count to fixed slots and fills imageViews in display order; for example 3
     * images use img1, img2 and img4, with img3 gone, img5 invisible so it still takes its space,
     * and img6 gone. A single image goes to the default branch, which keeps only img1 and hides
     * the rows and slots 2 and 3.
     */
    private void updateImages() {
        View imagesView = findViewById(R.id.lay_view_images);
        ImageView imageViews[];
        int imagesNum = mRecord.images.size();
        if (imagesNum <= 0) {
            imagesView.setVisibility(View.GONE);
        } else {
            imagesView.setVisibility(View.VISIBLE);
            imageViews = new ImageView[imagesNum];

            imageViews[0] = findViewById(R.id.sib_view_img1);
            switch (imagesNum) {
                case 2:
                    imageViews[1] = findViewById(R.id.sib_view_img2);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.GONE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    break;
                case 3:
                    imageViews[1] = findViewById(R.id.sib_view_img2);
                    imageViews[2] = findViewById(R.id.sib_view_img4);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.GONE);
                    break;
                case 4:
                    imageViews[1] = findViewById(R.id.sib_view_img2);
                    imageViews[2] = findViewById(R.id.sib_view_img4);
                    imageViews[3] = findViewById(R.id.sib_view_img5);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.GONE);
                    break;
                case 5:
                    imageViews[1] = findViewById(R.id.sib_view_img2);
                    imageViews[2] = findViewById(R.id.sib_view_img3);
                    imageViews[3] = findViewById(R.id.sib_view_img4);
                    imageViews[4] = findViewById(R.id.sib_view_img5);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    imageViews[1] = findViewById(R.id.sib_view_img2);
                    imageViews[2] = findViewById(R.id.sib_view_img3);
                    imageViews[3] = findViewById(R.id.sib_view_img4);
                    imageViews[4] = findViewById(R.id.sib_view_img5);
                    imageViews[5] = findViewById(R.id.sib_view_img6);
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img5).setVisibility(View.VISIBLE);
                    findViewById(R.id.sib_view_img6).setVisibility(View.VISIBLE);
                    break;
                default:
                    findViewById(R.id.lay_view_img_row2).setVisibility(View.GONE);
                    findViewById(R.id.lay_view_img_row3).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img2).setVisibility(View.GONE);
                    findViewById(R.id.sib_view_img3).setVisibility(View.GONE);
                    break;
            }

            // The record draws its images into the slots in array order, so position i here is
            // image i of the record.
            mRecord.showImages(this, imageViews);

            for (int i = 0; i < imageViews.length; i ++) {
                // A copy of i is taken so each listener opens the full screen view at its own
                // image position.
                final int index = i;
                imageViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFullScreenView(index);
                    }
                });
            }
        }
    }

    /**
     * The record's background goes on the whole activity root, not just the body.
     */
    private void updateBg() {
        View rootView = findViewById(R.id.lay_view_activity);
        StyleBg.setBg(rootView, mRecord.bg);
    }

    private void openFullScreenView(int index) {
        FullViewActivity.startActivityForResult(this, mRecord.id, index);
    }

    /**
     * The slide callback finishes each transition: after showing the panel it makes the bottom bar
     * invisible, after hiding it makes the tools layer invisible. toolBoxShow and toolBoxHide make
     * the other layer visible before the slide starts, so both are visible only during a slide.
     */
    private void setupToolBox() {
        View toolsView = findViewById(R.id.lay_view_tools);

        mSideHelper = new SSidePanelInterface.Helper(toolsView);
        mSideHelper.setOnPanelEffectPlaying(new SOnEffectPlaying() {
            @Override
            public void finished() {
                if (mToolBoxShown) {
                    findViewById(R.id.lay_view_bottom).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.lay_view_tools).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void toolBoxHide() {
        // Closing the panel also resets any pending delete question, so it reopens with edit and
        // delete, not ok and cancel.
        confirmBoxHide();
        findViewById(R.id.lay_view_bottom).setVisibility(View.VISIBLE);
        mToolBoxShown = false;
        mSideHelper.hide(SSidePanelInterface.HideDirection.END);			//just hide
    }

    private void toolBoxShow() {
        findViewById(R.id.lay_view_tools).setVisibility(View.VISIBLE);
        mToolBoxShown = true;
        mSideHelper.show();								//just show
    }

    private void confirmBoxHide() {
        findViewById(R.id.sib_view_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_del).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_ok).setVisibility(View.GONE);
        findViewById(R.id.sib_view_cancel).setVisibility(View.GONE);
        // The tip is hidden, emptied and stopped, so no old question stays behind.
        mTtvTip.setVisibility(View.GONE);
        mTtvTip.setText("");
        mTtvTip.hide();
    }

    private void confirmBoxShow() {
        findViewById(R.id.sib_view_edit).setVisibility(View.GONE);
        findViewById(R.id.sib_view_del).setVisibility(View.GONE);
        findViewById(R.id.sib_view_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.sib_view_cancel).setVisibility(View.VISIBLE);
        // The question stays up until ok or cancel is pressed, or until the panel closes.
        mTtvTip.setVisibility(View.VISIBLE);
        String text = getString(R.string.del_confirm_question);
        mTtvTip.setText(text);
        mTtvTip.show(0, 3600000);
    }

    /**
     * A null activity is ignored; the caller gets the result under MainActivity.REQUEST_CODE_VIEW,
     * and the view slides in from the right while the caller stays put.
     */
    public static void startActivityForResult(SActivityBase activity, int recordId) {
        if (activity != null) {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(EXTRA_ID, recordId);
            activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_VIEW);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Empty body, so log calls have no effect.
     */
    private static void log(String msg) {
    }
}
