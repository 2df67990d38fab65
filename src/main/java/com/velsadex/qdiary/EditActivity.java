/*
 * Lets the user write a new diary record or change a stored one, then store it through
 * DataController. startActivityForResult packs the record id and day into intent extras, which
 * parseIntentExtra reads in onCreate. On the first onResume, update loads the record and fills the
 * views from it: a copy of the static draft for a new record, or the stored record looked up by
 * id. After that, the listeners on the editor, switches, bubbles, gallery and style dialog write
 * straight into mRecord. save() stores the record and reports RESULT_CODE_UPDATED, while cancel()
 * keeps an unsaved new record as the draft and reports RESULT_CODE_CANCEL.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.android.SLocation;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;

import java.util.ArrayList;

public class EditActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "EditActivity";

    /**
     * Intent extra keys; startActivityForResult sets them and parseIntentExtra reads them.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_DEPOCH = "EXTRA_DEPOCH";

    /**
     * update, save and cancel test for any negative id with "< 0", so every negative value creates
     * a new record, not only -1.
     */
    public static final int ID_TO_CREATE_NEW = -1;
    // unsaved new record kept across cancel, restored next time a new record is edited
    private static Record sBufferedRecord;

    private DataController mDc;
    private STipTextView mTtvTip;
    private View mLayBody;
    private WeatherBubble mWeatherBubble;
    private MoodBubble mMoodBubble;
    private SLocation mLoc;

    /**
     * With no extras at all, both keep their default of 0, so record id 0 is loaded rather than a
     * new record created. A depoch of 0 means the current day.
     */
    private int mEditRecordId, mEditRecordDepoch;
    /**
     * Stays null until the first update call, which uses the null to load only once, so edits
     * survive a pause and resume.
     */
    private Record mRecord;

    /**
     * Six thumbnail slots; index i in this array, mIvImgBgArr and IMG_BG_RES_DRAWABLE all refer to
     * the same slot.
     */
    private final static int[] IV_IMG_BG_RES_ID = {
            R.id.sib_edit_img1,
            R.id.sib_edit_img2,
            R.id.sib_edit_img3,
            R.id.sib_edit_img4,
            R.id.sib_edit_img5,
            R.id.sib_edit_img6
    };
    private ImageView[] mIvImgBgArr = new ImageView[IV_IMG_BG_RES_ID.length];
    /**
     * Numbered placeholder background for slot i, shown only while that slot holds no image.
     */
    private final static int[] IMG_BG_RES_DRAWABLE = {
            R.drawable.img_num_bg1,
            R.drawable.img_num_bg2,
            R.drawable.img_num_bg3,
            R.drawable.img_num_bg4,
            R.drawable.img_num_bg5,
            R.drawable.img_num_bg6
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreate, so they already hold these values when
        // the base class's onCreate runs.
        adActivityClass = SAdActivity.class;
        passwordProtectLayResId = R.id.lay_edit_password_protect;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        SScreen.setStatusBarLightTheme(this);

        parseIntentExtra();
        mDc = DataController.getInstance(this);
        mLoc = new SLocation(this);

        mLayBody = findViewById(R.id.lay_edit_body);
        mLayBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
            }
        });

        // Tapping any thumbnail, filled or empty, opens the gallery for the whole image list.
        for (int i = 0; i < IV_IMG_BG_RES_ID.length; i++) {
            mIvImgBgArr[i] = findViewById(IV_IMG_BG_RES_ID[i]);
            mIvImgBgArr[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGallery();
                }
            });
        }
        mTtvTip = findViewById(R.id.ttv_edit_tip);
        findViewById(R.id.sib_edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        findViewById(R.id.sib_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save() sets RESULT_CODE_UPDATED before finish, which replaces the default
                // RESULT_CODE_CANCEL set in onCreate.
                save();
                finish();
            }
        });
        findViewById(R.id.lay_edit_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
            }
        });
        findViewById(R.id.lay_edit_tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
            }
        });
        findViewById(R.id.sib_edit_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
                openGallery();
            }
        });
        findViewById(R.id.tv_edit_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
                locateFresh();
            }
        });
        findViewById(R.id.sib_edit_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
                // The dialog opens on the current bg, and each change is written to the record and
                // applied at once through updateBg.
                StyleBgDialog.showDialog(EditActivity.this, mRecord.bg, new StyleBgDialog.EventHandler() {
                    @Override
                    public void onValueChanged(int bg) {
                        mRecord.bg = bg;
                        updateBg();
                    }
                });
            }
        });
        final STextEditor ste = findViewById(R.id.ste_edit_input);
        ste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllBubbles();
            }
        });
        // updateContent's setText also fires this watcher, so the save button's visibility is set
        // correctly as soon as a record loads.
        ste.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole text into the record on every change, so the record is always
                // current when save or cancel runs.
                mRecord.content = s.toString();
                View v = findViewById(R.id.sib_edit_save);
                // Hiding the button means the save button cannot store empty content; back still
                // goes through cancel.
                if (mRecord.content.isEmpty()) v.setVisibility(View.INVISIBLE);
                else v.setVisibility(View.VISIBLE);
                closeAllBubbles();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ste.open(this);

        SImageSwitcher sis = findViewById(R.id.sis_edit_like);
        sis.setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean isSideA) {
                // side A: not liked, side B: liked
                if (isSideA) mRecord.like = 0;
                else mRecord.like = 1;
                closeAllBubbles();
            }
        });

        // Side A stops any lookup, clears the address and hides the row; side B shows the row and
        // starts a fresh lookup.
        sis = findViewById(R.id.sis_edit_pos);
        sis.setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean isSideA) {
                View v = findViewById(R.id.lay_edit_position);
                if (isSideA){
                    mLoc.stop();
                    mRecord.address = "";
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    locateFresh();
                }
                closeAllBubbles();
            }
        });

        setupWeatherBubble();
        setupMoodBubble();
        TextView tv = findViewById(R.id.tv_edit_date);
        tv.setTypeface(Configs.getFont(this, "antonio_bold.ttf"));

        // RESULT_CODE_CANCEL is the default, so leaving without saving reports the same as cancel().
        // Only save() changes it to RESULT_CODE_UPDATED.
        setResult(RESULT_CODE_CANCEL);
        addResizableFontItem(R.id.ste_edit_input, 12, 16, 20);
        SScreen.putAboveKeyboard(this, findViewById(R.id.lay_edit_tools));
    }

    @Override
    public void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_edit_status_bar, R.id.lay_edit_navigation_bar);
        // update does real work only on the first resume, because after that mRecord is no longer
        // null.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the exit animation here, so it applies however the activity is left.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        mTtvTip.release();
        closeAllBubbles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);
        switch(requestCode) {
            // The request code passed in openGallery. RESULT_CODE_OK with a path list replaces the
            // record's images.
            case REQUEST_CODE_GALLERY:
                // Any other result, or missing data, leaves the record's images unchanged.
                if ((resultCode == RESULT_CODE_OK) && (data != null)) {
                    ArrayList<String> list = data.getStringArrayListExtra(SGalleryActivity.EXTRA_RESULT_PATH_LIST);
                    mRecord.setImages(list);
                    updateImages();
                }
                break;

            default:
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void parseIntentExtra() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mEditRecordId = b.getInt(EXTRA_ID, ID_TO_CREATE_NEW);
            mEditRecordDepoch = b.getInt(EXTRA_DEPOCH, 0);
            // For example, a caller passing today's depoch ends up with 0 here, so update stamps
            // createdAt with the current time instead of the start of the day.
            if (mEditRecordDepoch == SDateTime.getDepoch(0)) {
                //we use zero mEditRecordDepoch for the current day
                mEditRecordDepoch = 0;
            }
        }
    }

    private void update() {
        if (mRecord == null) {
            // A new record is built from the draft instead of being the draft itself, so edits
            // reach the draft only through cancel.
            if (mEditRecordId < 0) {
                if (sBufferedRecord == null) sBufferedRecord = new Record();
                mRecord = new Record(sBufferedRecord);
            } else {
                mRecord = mDc.getRecord(mEditRecordId);
            }
            // Only new records get a createdAt. A positive depoch gives the start of that day, and
            // 0 gives now, which overwrites whatever the draft held. Existing records keep their
            // stored time.
            if (mEditRecordId < 0) {
                if (mEditRecordDepoch > 0) {
                    mRecord.createdAt = SDateTime.getDayBeginEpoch(mEditRecordDepoch);
                } else mRecord.createdAt = SDateTime.getEpochTime();
            }
            updateInfo();
            updateContent();
            updateImages();
            updateLoc();
            updateBg();
        }
    }

    private void updateInfo() {
        TextView tv = findViewById(R.id.tv_edit_date);
        tv.setText(mRecord.getDate());
        tv = findViewById(R.id.tv_edit_weekday);
        tv.setText(mRecord.getWeekday());
        tv = findViewById(R.id.tv_edit_year_month);
        tv.setText(mRecord.getYearMonth());
        ImageView iv = findViewById(R.id.sib_edit_weather);
        Weather.showImage(iv, mRecord.weather);
        iv = findViewById(R.id.sib_edit_mood);
        Mood.showImage(iv, mRecord.mood);
        SImageSwitcher sis = findViewById(R.id.sis_edit_like);
        if (mRecord.liked()) sis.setToSideB();
        else sis.setToSideA();
    }

    private void updateContent() {
        STextEditor ste = findViewById(R.id.ste_edit_input);
        ste.setText(mRecord.content);
        // Puts the cursor at the end of the loaded text.
        ste.setSelection(mRecord.content.length());
    }

    private void updateImages() {
        View layImages = findViewById(R.id.lay_edit_images);
        ImageView iv = findViewById(R.id.sib_edit_img);
        // With images, slots below the list size lose their placeholder and showImages fills them,
        // while the rest show their numbered placeholder. For example, with two images, slots 0
        // and 1 are cleared and slots 2 to 5 show img_num_bg3 to img_num_bg6.
        if (mRecord.images.size() > 0) {
            layImages.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.img_pic_h);
            for (int i = 0; i < mIvImgBgArr.length; i++) {
                iv = mIvImgBgArr[i];
                // Clears the picture left from an earlier, possibly longer, list before showImages
                // runs.
                iv.setImageResource(0);
                if (i < mRecord.images.size()) {
                    iv.setBackgroundResource(0);
                } else {
                    iv.setBackgroundResource(IMG_BG_RES_DRAWABLE[i]);
                }
            }
            mRecord.showImages(this, mIvImgBgArr);
        } else {
            layImages.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.img_pic_d);
        }
    }

    private void updateBg() {
        StyleBg.setBg(findViewById(R.id.lay_edit_activity), mRecord.bg);

        ImageView iv = findViewById(R.id.sib_edit_bg);
        // A bg of 0 means no chosen style, so only a positive value shows the button highlighted.
        if (mRecord.bg > 0) {
            iv.setImageResource(R.drawable.img_style_h);
        } else {
            iv.setImageResource(R.drawable.img_style_d);
        }
    }

    private void updateLoc() {
        SImageSwitcher sis = findViewById(R.id.sis_edit_pos);
        View v = findViewById(R.id.lay_edit_position);
        // With an empty address, the switch is off and the row hidden. updateRealLoc still
        // refreshes the text and, if SLocation has already located, copies the result into the
        // address.
        if (mRecord.address.isEmpty()) {
            updateRealLoc();
            sis.setToSideA();
            v.setVisibility(View.INVISIBLE);
        } else {
            TextView tv = findViewById(R.id.tv_edit_position);
            tv.setText(mRecord.address);
            sis.setToSideB();
            v.setVisibility(View.VISIBLE);
        }
    }

    private void updateRealLoc() {
        TextView tv = findViewById(R.id.tv_edit_position);
        if (tv != null) {
            String loc = mLoc.getLocInfo("{T} {D}");
            tv.setText(loc);
            // Also called from the location callback, so the null check covers a callback arriving
            // while no record is loaded.
            if (mRecord != null) {
                // keep the address only once locating has finished
                if (mLoc.getState() == SLocation.STATE_LOCATED) {
                    mRecord.address = loc;
                } else {
                    mRecord.address = "";
                }
            }
        }
    }

    private void locateFresh() {
        // No new lookup is started while locating.
        if (mLoc.getState() != SLocation.STATE_LOCATING) {
            // Every state change of the lookup refreshes the shown text and the record's address
            // through updateRealLoc.
            mLoc.start(new SLocation.EventHandler() {
                @Override
                public void onStateChanged(int state, int errCode) {
                    log("state " + state);
                    updateRealLoc();
                }
            }, 0);
        }
    }

    private void openGallery() {
        // The gallery is capped at Record.IMG_MAX and receives the current images as JSON. Before
        // the first update it gets an empty string.
        SGalleryActivity.startActivityForResult(this, REQUEST_CODE_GALLERY,
                Record.IMG_MAX,
                0,
                mRecord != null ? mRecord.getImagesJson() : "");
    }

    private void save() {
        // A negative id adds a new record; any other id overwrites the stored one.
        if (mEditRecordId < 0) {
            mDc.addRecord(mRecord);
        } else {
            mDc.editRecord(mRecord);
        }
        // The draft is dropped after any save, including a save of an existing record.
        sBufferedRecord = null;
        setResult(RESULT_CODE_UPDATED);
    }

    private void cancel() {
        // Only a new record is kept as the draft that the next new record starts from; leaving an
        // existing record keeps the draft as it was.
        if (mEditRecordId < 0) sBufferedRecord = new Record(mRecord);
        setResult(RESULT_CODE_CANCEL);
        finish();
    }

    private void setupWeatherBubble() {
        mWeatherBubble = findViewById(R.id.lay_edit_weather_bub);
        final SImageButton sib = findViewById(R.id.sib_edit_weather);
        sib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before closeAllBubbles hides the bubble, so a second tap closes it instead
                // of reopening it.
                boolean shown = mWeatherBubble.isShowing();
                closeAllBubbles();
                if (!shown) {
                    View v = findViewById(R.id.lay_edit_info);
                    // Adds the button's offset inside lay_edit_info to that layout's own offset,
                    // giving the bottom centre of the button. For example, a layout x of 40,
                    // button x of 100 and width of 60 give 40 + 100 + 30 = 170.
                    float x = v.getX() + sib.getX() + sib.getWidth() / 2.0f;
                    float y = v.getY() + sib.getY() + sib.getHeight();
                    mWeatherBubble.show(mLayBody, x, y);
                }
            }
        });
        // A long press resets the weather to NONE; returning true consumes the event so no click
        // follows.
        sib.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                closeAllBubbles();
                sib.setImageResource(R.drawable.img_weather_none);
                mRecord.weather = Weather.NONE;
                return true;
            }
        });
        // A bubble choice updates both the icon and the record's weather value.
        mWeatherBubble.setEventHandler(new WeatherBubble.EventHandler() {
            @Override
            public void onItemClick(int value, int resId) {
                sib.setImageResource(resId);
                mRecord.weather = value;
            }
        });
    }

    /**
     * Works the same way as setupWeatherBubble, but for the mood button, bubble and value.
     */
    private void setupMoodBubble() {
        mMoodBubble = findViewById(R.id.lay_edit_mood_bub);
        final SImageButton sib = findViewById(R.id.sib_edit_mood);
        sib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shown = mMoodBubble.isShowing();
                closeAllBubbles();
                if (!shown) {
                    View v = findViewById(R.id.lay_edit_info);
                    float x = v.getX() + sib.getX() + sib.getWidth() / 2.0f;
                    float y = v.getY() + sib.getY() + sib.getHeight();
                    mMoodBubble.show(mLayBody, x, y);
                }
            }
        });
        sib.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                closeAllBubbles();
                sib.setImageResource(R.drawable.img_mood_none);
                mRecord.mood = Mood.NONE;
                return true;
            }
        });
        mMoodBubble.setEventHandler(new MoodBubble.EventHandler() {
            @Override
            public void onItemClick(int value, int resId) {
                sib.setImageResource(resId);
                mRecord.mood = value;
            }
        });
    }

    /**
     * Called from nearly every listener, so opening one control or typing always closes both
     * pickers.
     */
    private void closeAllBubbles() {
        mWeatherBubble.hide();
        mMoodBubble.hide();
    }

    /**
     * Does nothing when activity is null. A negative recordId creates a new record, and a depoch
     * of 0 or today's depoch stamps the current time.
     */
    public static void startActivityForResult(SActivityBase activity, int recordId, int editRecordDepoch) {
        if (activity != null) {
            Intent it = new Intent(activity, EditActivity.class);
            it.putExtra(EXTRA_ID, recordId);
            it.putExtra(EXTRA_DEPOCH, editRecordDepoch);
            activity.startActivityForResult(it, MainActivity.REQUEST_CODE_EDIT);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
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
