/*
 * One selectable cell in the background style list. setupView shows the style's preview, routes
 * taps to the EventHandler and applies the stored selected flag. setSelected updates both the flag
 * and the highlight drawable, so it depends on the layout that setupView stores.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

public class StyleBgItem extends SListViewItem {
    private static final boolean DEBUG = true;
    private static final String TAG = "StyleBgItem";
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private static final int ITEM_TYPE_NORMAL = 1;

    public interface EventHandler {
        void onClick(StyleBgItem item);
    }
    private EventHandler mEventHandler;

    /**
     * This is assigned only in setupView. setSelected uses it, so setSelected must not be called
     * before the item's view has been set up.
     */
    private View mItemLayout;
    int bg;
    boolean selected = false;

    public StyleBgItem() {
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_NORMAL, R.layout.item_style_bg);
        return layoutResMap;
    }

    @Override
    protected void setupView(View convertView) {
        if (convertView == null) return;

        mItemLayout = convertView.findViewById(R.id.item_lay_item);
        mItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventHandler != null) {
                    mEventHandler.onClick(StyleBgItem.this);
                }
            }
        });
        ImageView imageView = convertView.findViewById(R.id.item_iv_image);
        // Style 0 has no preview, so the image is cleared, which also removes an image left from
        // an earlier bind.
        if (bg > 0) {
            StyleBg.showImage(imageView, bg);
        } else {
            imageView.setImageResource(0);
        }

        // Re-applies the stored flag so the highlight matches the current selection each time the
        // view is set up.
        setSelected(selected);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    void setSelected(boolean select) {
        selected = select;
        if (selected) {
            mItemLayout.setBackgroundResource(R.drawable.xml_style_bg_sel_bg);
        } else {
            mItemLayout.setBackgroundResource(0);
        }
    }
}
