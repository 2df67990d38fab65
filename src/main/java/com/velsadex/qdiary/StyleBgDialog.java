/*
 * Shows a dialog that lists every background style and reports the user's choice. showDialog
 * creates the dialog through the base class, then gives it the current index and a handler.
 * setupViews builds one StyleBgItem per style index, marks the current one as selected and
 * attaches a click handler to each. Tapping the style that is already current closes the dialog.
 * Tapping another style moves the highlight, stores that style as current and calls
 * onValueChanged, and the dialog stays open.
 */
package com.velsadex.qdiary;

import android.app.Dialog;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class StyleBgDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "StyleBgDialog";
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public interface EventHandler {
        void onValueChanged(int bg);
    }

    private int mCurStyleBg;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_style_bg;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // This is final so that each click handler can walk the whole list to move the highlight.
        final List<SListViewItem> itemList = new ArrayList<>();

        for (int i = 0; i < StyleBg.size(); i++) {
            StyleBgItem item = new StyleBgItem();
            item.bg = i;
            item.selected = (i == mCurStyleBg);
            item.setEventHandler(new StyleBgItem.EventHandler() {
                @Override
                public void onClick(StyleBgItem item) {
                    // Example: with style 3 current, tapping 5 clears the highlight on every item
                    // except 5, sets mCurStyleBg to 5 and reports 5. Tapping 5 again then
                    // dismisses the dialog.
                    if (item.bg == mCurStyleBg) {
                        StyleBgDialog.this.dismiss();
                        return;
                    }

                    for (SListViewItem listItem : itemList) {
                        ((StyleBgItem) listItem).setSelected(((StyleBgItem) listItem).bg == item.bg);
                    }
                    mCurStyleBg = item.bg;
                    if (mEventHandler != null) {
                        mEventHandler.onValueChanged(item.bg);
                    }
                }
            });
            itemList.add(item);
        }

        SListView listView = dialog.findViewById(R.id.sbs_dlg_slv_list);
        // The map's single normal type matches the ViewType that every StyleBgItem sets in its
        // constructor.
        listView.init(itemList, StyleBgItem.getLayoutResMap());
    }

    private void setCurrent(int curBg) {
        mCurStyleBg = curBg;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * cur and eventHandler are final so the anonymous listener can hand them to the new instance
     * in onShowDialog.
     */
    public static void showDialog(SActivityBase activity, final int cur, final EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new StyleBgDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                StyleBgDialog bgDialog = ((StyleBgDialog) dialog);
                bgDialog.setCurrent(cur);
                bgDialog.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
