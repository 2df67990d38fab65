package com.velsadex.slib.widget.listview;

import android.view.View;

/**
 * One row of an SListView. ViewType picks the row layout from the layout map; the adapter writes
 * position before it calls setupView with the row's view.
 */
public abstract class SListViewItem {
    public int ViewType;
    public int position;

    protected abstract void setupView(View convertView);
}
