package com.velsadex.slib.utils;

import android.app.Activity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Text sizes (sp) of registered TextViews for the font size setting: 0 small, 1 normal, 2 large.
 * A view id registered again replaces its sizes; ids not found under the root are skipped.
 */
public class SResizableFontManager {
    private final SparseArray<int[]> mItems = new SparseArray<>();

    public void addItem(int id, int smallSize, int normalSize, int largeSize) {
        mItems.put(id, new int[]{smallSize, normalSize, largeSize});
    }

    public void update(Activity activity, int fontSize) {
        if (activity != null) update(activity.getWindow().getDecorView(), fontSize);
    }

    public void update(View root, int fontSize) {
        if (root == null) return;
        int idx = Math.max(0, Math.min(2, fontSize));
        for (int i = 0; i < mItems.size(); i++) {
            View v = root.findViewById(mItems.keyAt(i));
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, mItems.valueAt(i)[idx]);
            }
        }
    }
}
