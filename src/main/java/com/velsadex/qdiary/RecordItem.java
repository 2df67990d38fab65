/*
 * Binds one diary timeline row to its views. A RecordItem is built with one of three view types,
 * and getLayoutResMap gives the list the layout for each type. setupView then fills the inflated
 * view from the month label, the week label and the optional record. Each record-specific part is
 * filled in only when record is non-null, so empty and month rows share this binding code and
 * leave those parts hidden or untouched. Taps on the bubble go to the EventHandler set with
 * setEventHandler, which receives the item itself.
 */
package com.velsadex.qdiary;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

/**
 * SListViewItem for record unit object
 */
public class RecordItem extends SListViewItem {
    private static final boolean DEBUG = true;
    private static final String TAG = "RecordItem";
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_EMPTY = 2;
    static final int ITEM_TYPE_MONTH = 3;

    Record record = null;
    String monthDate = "";
    String yearWeek = "";

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onClick(RecordItem item);
    }

    /**
     * Any type other than empty or month falls back to normal, so RecordItem(7) gets ViewType
     * ITEM_TYPE_NORMAL.
     */
    public RecordItem(int type) {
        if (type == ITEM_TYPE_EMPTY || type == ITEM_TYPE_MONTH)
            ViewType = type;
        else
            ViewType = ITEM_TYPE_NORMAL;
    }

    /**
     * The keys are the ViewType values the constructor can set, so every item finds a layout. A
     * new map is built on each call.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_NORMAL, R.layout.item_record_unit);
        layoutResMap.put(ITEM_TYPE_EMPTY, R.layout.item_record_empty);
        layoutResMap.put(ITEM_TYPE_MONTH, R.layout.item_record_month);
        return layoutResMap;
    }

    @Override
    protected void setupView(View convertView) {
        if (convertView == null) return;

        View tmpView;

        tmpView = convertView.findViewById(R.id.item_tv_date_month);
        // The bold font is applied only to rows that carry a record; rows without one keep the
        // layout's own typeface.
        if (record != null) {
            ((TextView) tmpView).setTypeface(Configs.getFont(convertView.getContext(), "antonio_bold.ttf"));
        }
        ((TextView) tmpView).setText(monthDate);

        tmpView = convertView.findViewById(R.id.item_tv_week_year);
        ((TextView) tmpView).setText(yearWeek);

        tmpView = convertView.findViewById(R.id.item_tv_content);
        if (tmpView != null && record != null) {
            ((TextView) tmpView).setText(record.content);
        }


        tmpView = convertView.findViewById(R.id.item_lay_bub);
        if (tmpView != null) {
            // The listener reads mEventHandler at tap time, not at bind time, so a handler set
            // after setupView still receives the click.
            tmpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onClick(RecordItem.this);
                }
            });
        }

        View topLine = convertView.findViewById(R.id.item_node_line_top);
        // position comes from the base item. The first row hides the connector line above its
        // node, and every other row shows it.
        if (position == 0) {
            topLine.setVisibility(View.INVISIBLE);
        } else {
            topLine.setVisibility(View.VISIBLE);
        }

        tmpView = convertView.findViewById(R.id.item_iv_liked);
        if (tmpView != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the
            // record is liked.
            if (record != null && record.liked()) {
                tmpView.setVisibility(View.VISIBLE);
            } else {
                tmpView.setVisibility(View.INVISIBLE);
            }
        }

        ImageView imgView = convertView.findViewById(R.id.item_iv_image);
        if (imgView != null) {
            // Only the first image (index 0) is shown. With no record or no images, the view is
            // removed from the layout with GONE.
            if (record != null && record.images.size() > 0) {
                record.showImage(convertView.getContext(), imgView, 0);
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
        }

        tmpView = convertView.findViewById(R.id.item_tv_time);
        if (tmpView != null && record != null) {
            ((TextView) tmpView).setText(record.getTime());
        }

        tmpView = convertView.findViewById(R.id.item_iv_weather);
        if (tmpView != null) {
            // A weather or mood value of 0 or below counts as none and hides the icon with GONE.
            // For example, a weather value of 2 shows the icon and passes 2 to Weather.showImage.
            if (record != null && record.weather > 0) {
                tmpView.setVisibility(View.VISIBLE);
                Weather.showImage((ImageView) tmpView, record.weather);
            } else {
                tmpView.setVisibility(View.GONE);
            }
        }

        tmpView = convertView.findViewById(R.id.item_iv_mood);
        if (tmpView != null) {
            if (record != null && record.mood > 0) {
                tmpView.setVisibility(View.VISIBLE);
                Mood.showImage((ImageView) tmpView, record.mood);
            } else {
                tmpView.setVisibility(View.GONE);
            }
        }

        View ivPosition = convertView.findViewById(R.id.item_iv_position);
        View tvPosition = convertView.findViewById(R.id.item_tv_position);
        // Both branches set the text, so a view bound earlier to a record with an address shows no
        // leftover address.
        if (record != null && !record.address.isEmpty()) {
            if (ivPosition != null) {
                ivPosition.setVisibility(View.VISIBLE);
            }
            if (tvPosition != null) {
                ((TextView) tvPosition).setText(record.address);
            }
        } else {
            if (ivPosition != null) {
                ivPosition.setVisibility(View.INVISIBLE);
            }
            if (tvPosition != null) {
                ((TextView) tvPosition).setText("");
            }
        }
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
