package com.velsadex.slib.activity.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image files on the device's storage, newest first. Pick mode answers RESULT_CODE_OK
 * with the picked paths (at most maxCount, in the order picked) in EXTRA_RESULT_PATH_LIST; clip
 * mode saves a square clip of the tapped picture in the cache folder and answers its path in
 * EXTRA_RESULT_CLIP.
 */
public class SGalleryActivity extends SActivityBase {
    private static final String TAG = "SGalleryActivity";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";

    private static final String EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT";
    private static final String EXTRA_SELECTED = "EXTRA_SELECTED";
    private static final String EXTRA_CLIP = "EXTRA_CLIP";
    private static final String EXTRA_PREFIX = "EXTRA_PREFIX";
    private static final String EXTRA_CLIP_X = "EXTRA_CLIP_X";
    private static final String EXTRA_CLIP_Y = "EXTRA_CLIP_Y";
    private static final String EXTRA_CLIP_SIZE = "EXTRA_CLIP_SIZE";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";

    private static final String[] IMAGE_EXTS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};
    private static final int SCAN_DEPTH_MAX = 6;
    private static final int ITEM_TYPE_IMAGE = 1;

    private int mMaxCount;
    private boolean mClipMode;
    private String mPrefix;
    private float mClipX, mClipY, mClipSize;
    private ArrayList<String> mPicked = new ArrayList<>();
    private List<SListViewItem> mItemList;
    private SListView mListView;
    private TextView mTvNote;
    private STipTextView mTtvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gallery);
        setResult(RESULT_CODE_CANCEL);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent intent = getIntent();
        mClipMode = intent.getBooleanExtra(EXTRA_CLIP, false);
        mMaxCount = mClipMode ? 1 : intent.getIntExtra(EXTRA_MAX_COUNT, 1);
        mPrefix = intent.getStringExtra(EXTRA_PREFIX);
        mClipX = intent.getFloatExtra(EXTRA_CLIP_X, 0);
        mClipY = intent.getFloatExtra(EXTRA_CLIP_Y, 0);
        mClipSize = intent.getFloatExtra(EXTRA_CLIP_SIZE, 0);
        String selectedJson = intent.getStringExtra(EXTRA_SELECTED);
        if (!mClipMode && selectedJson != null && !selectedJson.isEmpty()) {
            try {
                String[] arr = new Gson().fromJson(selectedJson, String[].class);
                for (int i = 0; arr != null && i < arr.length && mPicked.size() < mMaxCount; i++) {
                    if (arr[i] != null && !arr[i].isEmpty()) mPicked.add(arr[i]);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        mTvNote = findViewById(R.id.slib_gallery_tv_note);
        mTtvTip = findViewById(R.id.slib_gallery_ttv_tip);
        mListView = findViewById(R.id.slib_gallery_slv_list);
        View ok = findViewById(R.id.slib_gallery_tv_ok);
        ok.setVisibility(mClipMode ? View.GONE : View.VISIBLE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, new ArrayList<>(mPicked));
                setResult(RESULT_CODE_OK, data);
                finish();
            }
        });
        findViewById(R.id.slib_gallery_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (mClipMode) mTvNote.setText(intent.getStringExtra(EXTRA_CLIP_NOTE));
        else updateNote();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mItemList == null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mTtvTip.release();
    }

    private void load() {
        List<File> files = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), 0, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<>();
        // picked pictures that lie elsewhere come first, so they can be dropped too
        for (String path : mPicked) {
            if (new File(path).isFile() && !files.contains(new File(path))) paths.add(path);
        }
        for (File f : files) paths.add(f.getAbsolutePath());
        log("found " + paths.size());

        mItemList = new ArrayList<>();
        for (String path : paths) mItemList.add(new ImageItem(path));
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_IMAGE, R.layout.slib_item_gallery);
        mListView.init(mItemList, layoutResMap);
    }

    private static void scan(File dir, int depth, List<File> out) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) {
                if (depth < SCAN_DEPTH_MAX) scan(f, depth + 1, out);
            } else {
                for (String ext : IMAGE_EXTS) {
                    if (name.endsWith(ext)) {
                        out.add(f);
                        break;
                    }
                }
            }
        }
    }

    private void updateNote() {
        mTvNote.setText(getString(R.string.slib_gallery_picked, mPicked.size(), mMaxCount));
    }

    private void onItemClick(ImageItem item) {
        if (mClipMode) {
            String clipPath = clip(item.path);
            if (clipPath == null) {
                showTip(getString(R.string.slib_gallery_clip_failed));
                return;
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CLIP, clipPath);
            setResult(RESULT_CODE_OK, data);
            finish();
            return;
        }
        if (!mPicked.remove(item.path)) {
            if (mPicked.size() >= mMaxCount) {
                showTip(getString(R.string.slib_gallery_max, mMaxCount));
                return;
            }
            mPicked.add(item.path);
        }
        updateNote();
        mListView.notifyDataChange();
    }

    private void showTip(String text) {
        mTtvTip.setText(text);
        mTtvTip.show(STipTextView.TYPE_ERROR, 2000);
    }

    /**
     * Cuts the largest square around the picture's centre, moved by clipX/clipY (pixels of the
     * picture), scales it to clipSize pixels (when set) and saves it as a JPEG.
     */
    private String clip(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(path, opts);
        int side = Math.min(opts.outWidth, opts.outHeight);
        if (side <= 0) return null;
        int sample = 1;
        while (mClipSize > 0 && side / (sample * 2) >= mClipSize) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap src = decode(path, opts);
        if (src == null) return null;

        int w = src.getWidth(), h = src.getHeight();
        side = Math.min(w, h);
        int x = Math.max(0, Math.min(w - side, (w - side) / 2 + (int) (mClipX / sample)));
        int y = Math.max(0, Math.min(h - side, (h - side) / 2 + (int) (mClipY / sample)));
        Bitmap out = Bitmap.createBitmap(src, x, y, side, side);
        if (mClipSize > 0) out = Bitmap.createScaledBitmap(out, (int) mClipSize, (int) mClipSize, true);

        String prefix = mPrefix != null ? mPrefix : "";
        File file = new File(getCacheDir(), prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }

    private static Bitmap decode(String path, BitmapFactory.Options opts) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    private class ImageItem extends SListViewItem {
        final String path;

        ImageItem(String path) {
            this.path = path;
            ViewType = ITEM_TYPE_IMAGE;
        }

        @Override
        protected void setupView(View convertView) {
            if (convertView == null) return;
            ImageView iv = convertView.findViewById(R.id.slib_gallery_item_iv);
            Glide.with(iv.getContext()).load(new File(path)).into(iv);
            TextView tvMark = convertView.findViewById(R.id.slib_gallery_item_tv_mark);
            int idx = mPicked.indexOf(path);
            if (idx >= 0) {
                tvMark.setText("" + (idx + 1));
                tvMark.setVisibility(View.VISIBLE);
            } else {
                tvMark.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(ImageItem.this);
                }
            });
        }
    }

    /**
     * Pick mode; selectedJson (a JSON array of paths, may be empty) gives the pictures picked at
     * the start. style is not used: there is one look.
     */
    public static void startActivityForResult(SActivityBase activity, int requestCode, int maxCount, int style, String selectedJson) {
        if (activity == null) return;
        Intent intent = new Intent(activity, SGalleryActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_SELECTED, selectedJson);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clip mode: one picture (maxCount and style are not used), saved as a clip of clipSize
     * pixels named with prefix.
     */
    public static void startActivityForResult(SActivityBase activity, int requestCode, int style, String prefix, int maxCount,
                                              float clipX, float clipY, float clipSize, String clipNote) {
        if (activity == null) return;
        Intent intent = new Intent(activity, SGalleryActivity.class);
        intent.putExtra(EXTRA_CLIP, true);
        intent.putExtra(EXTRA_PREFIX, prefix);
        intent.putExtra(EXTRA_CLIP_X, clipX);
        intent.putExtra(EXTRA_CLIP_Y, clipY);
        intent.putExtra(EXTRA_CLIP_SIZE, clipSize);
        intent.putExtra(EXTRA_CLIP_NOTE, clipNote);
        activity.startActivityForResult(intent, requestCode);
    }
}
