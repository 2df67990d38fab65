/*
 * Lists diary records from DataController in a tab. Each update() fetches a fresh list, attaches
 * click handlers that open ViewActivity for a record, and scrolls to the first record created on
 * the target day that MainActivity holds, clearing that target as it reads it. The add button, or
 * a tap on the blank area when the list is empty, starts EditActivity to create a new record.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class PageToday extends STabFragmentBase {
    private static final boolean DEBUG = true;
    private static final String TAG = "PageToday";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Set in init. Until then updateList shows an empty list.
     */
    private DataController mDc;
    private List<SListViewItem> mItemList;

    public static PageToday newInstance(int pageIndex) {
        PageToday page = new PageToday();
        Bundle bundle = newArguments(pageIndex, R.layout.page_today);
        page.setArguments(bundle);
        return page;
    }

    @Override
    protected void init() {
        log("init");
        mDc = DataController.getInstance((MainActivity) getHost());

        findViewById(R.id.sib_today_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewRecord();
            }
        });
    }

    @Override
    public void update() {
        log("update");

        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    private void updateList() {
        MainActivity host = (MainActivity) getHost();
        // Without a controller the list is empty and no click handlers are attached.
        if (mDc == null) {
            mItemList = new ArrayList<>();
        } else {
            // A new list is fetched on every update, and setupEventHandler casts every item in it
            // to RecordItem.
            mItemList = mDc.getRecords("");
            setupEventHandler();
        }

        // The target day is read and cleared together, so the scroll happens only on the first
        // update after it is set. A value of 0 means no target.
        int listTargetDepoch = 0;
        if (host != null) {
            listTargetDepoch = host.getListTargetDepoch();
            host.clrListTargetDepoch();
        }

        SListView lv = (SListView) findViewById(R.id.slv_today_list);
        // Registers the content text view as resizable and passes it three sizes: 12, 14 and 15.
        lv.addResizableFontItem(R.id.item_tv_content, 12, 14, 15);

        lv.init(mItemList, RecordItem.getLayoutResMap());
        lv.setOnBlankClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank-area tap creates a record only when there are no records to show.
                if (mItemList.size() <= 0) {
                    addNewRecord();
                }
            }
        });

        // Finds the first item whose record was created on the target day, skipping items with no
        // record. For example, if item 1 is the first match, pos stops at 1 and the list scrolls
        // there. If nothing matches, pos reaches size() and no scroll happens.
        if (listTargetDepoch > 0) {
            int pos = 0;
            while (pos < mItemList.size()) {
                RecordItem item = (RecordItem) mItemList.get(pos);
                if (item.record != null && item.record.getCreateDepoch() == listTargetDepoch) {
                    break;
                }
                ++pos;
            }
            if (pos < mItemList.size()) {
                lv.scrollToPosition(pos);
            }
        }
    }

    /**
     * The item most recently tapped, set just before ViewActivity starts.
     */
    private RecordItem mCurRecordItem;

    private void setupEventHandler() {
        final MainActivity host = (MainActivity) getHost();

        // Handlers are attached after each fetch because every update replaces the item objects.
        for (SListViewItem item : mItemList) {
            RecordItem recordItem = (RecordItem) item;
            recordItem.setEventHandler(new RecordItem.EventHandler() {
                @Override
                public void onClick(RecordItem item) {
                    // Taps on items without a record do nothing.
                    if (item.record != null) {
                        mCurRecordItem = item;
                        ViewActivity.startActivityForResult(host, mCurRecordItem.record.id);
                    }
                }
            });
        }
    }

    private void addNewRecord() {
        // Asks EditActivity to create a new record rather than edit an existing one.
        EditActivity.startActivityForResult((MainActivity) getHost(), EditActivity.ID_TO_CREATE_NEW, 0);
    }
}
