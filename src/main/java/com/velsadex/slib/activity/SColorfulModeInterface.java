/*
 * Switches views between looks chosen by an integer mode. Helper keeps a list of items, each tying
 * a view id and a mode to one kind of change and its value. Adding an item that already exists
 * only replaces its value. updateColorfulMode applies every item of the requested mode. The
 * activity variant handles items without a parent itself and passes items with a parent id on to
 * that parent view, which implements this interface, then asks each such parent once to apply the
 * mode.
 */
package com.velsadex.slib.activity;

import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public interface SColorfulModeInterface {
    public class Helper {
        private static final String TAG = "SColorfulModeInterface";
        static final boolean DEBUG = false;

        private ArrayList<ColorfulItem> mColorfulItemList = new ArrayList<>();

        public Helper() {
            mColorfulItemList.clear();
        }

        public void addColorfulItem(@IdRes int id, int mode, ColorfulType type, int value) {
            addColorfulItem(id, mode, type, value, 0);
        }

        /**
         * Items are matched on id, mode, type and parent id together. Adding (title, 1,
         * TEXT_COLOR, red) and then (title, 1, TEXT_COLOR, blue) leaves one item holding blue,
         * while a different parent id makes a second item.
         */
        void addColorfulItem(@IdRes int id, int mode, ColorfulType type, int value, @IdRes int parentId) {
            int index = findColorfulItem(id, mode, type, parentId);
            if (index < 0) {
                ColorfulItem item = new ColorfulItem();
                item.Id = id;
                item.Mode = mode;
                item.Type = type;
                item.Value = value;
                item.ParentId = parentId;
                mColorfulItemList.add(item);
            } else {
                ColorfulItem item = mColorfulItemList.get(index);
                item.Value = value;
                item.ParentId = parentId;
            }
        }

        /**
         * Needs the same four keys used when the item was added; an item that is not in the list
         * is ignored.
         */
        public void removeColorfulItem(@IdRes int id, int mode, ColorfulType type, @IdRes int parentId) {
            int index = findColorfulItem(id, mode, type, parentId);
            if (index >= 0) {
                mColorfulItemList.remove(index);
            }
        }

        private int findColorfulItem(@IdRes int id, int mode, ColorfulType type, @IdRes int parentId) {
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if ((item.Id == id) && (item.Mode == mode) && (item.Type == type) && (item.ParentId == parentId)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * This variant ignores ParentId and looks up each matching item's id under the given view.
         */
        public void updateColorfulMode(View view, int mode) {
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Mode == mode) {
                    updateColorfulModeItem(view, mode, item.Id, item.Type, item.Value);
                }
            }
        }

        /**
         * With (title, 1, TEXT_COLOR, red, 0) and (icon, 1, IMAGE, res, toolbar), mode 1 colors
         * the title directly, hands the icon item to the toolbar view, and then calls
         * updateColorfulMode(1) on the toolbar.
         */
        void updateColorfulMode(SActivityBase activity, int mode) {
            log("main updateColorfulMode " + mColorfulItemList.size());
            List<SColorfulModeInterface> scmiList = new ArrayList<>();
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Mode == mode) {
                    if (item.ParentId != 0) {
                        // The parent id must name a view that implements this interface, because
                        // the found view is cast to it.
                        SColorfulModeInterface scmi = (SColorfulModeInterface) activity.findViewById(item.ParentId);
                        if (scmi != null) {
                            // Parents are collected without duplicates, so a parent holding
                            // several items is updated only once.
                            if (scmiList.indexOf(scmi) < 0) {
                                scmiList.add(scmi);
                            }
                            scmi.addColorfulItem(item.Id, mode, item.Type, item.Value);
                        }
                    } else {
                        updateColorfulModeItem(activity, mode, item.Id, item.Type, item.Value);
                    }
                }
            }

            // Parents are updated after the loop, so each has received all its forwarded items
            // before it applies the mode.
            for (SColorfulModeInterface scmi : scmiList) {
                if (scmi != null) {
                    scmi.updateColorfulMode(mode);
                }
            }
        }

        /**
         * Value is a resource id for BG_IMAGE, IMAGE and the two image sides, and a color int for
         * BG_COLOR and TEXT_COLOR. A base that is neither a View nor an SActivityBase, or an id
         * that is not found, changes nothing.
         */
        private void updateColorfulModeItem(Object base, int mode, @IdRes int id, ColorfulType type, int value) {
            View view = null;
            if (base instanceof View) {
                view = ((View) base).findViewById(id);
            } else if (base instanceof SActivityBase) {
                view = ((SActivityBase) base).findViewById(id);
            }
            if (view != null) {
                switch (type) {
                    case BG_IMAGE:
                        view.setBackgroundResource(value);
                        break;
                    case BG_COLOR:
                        view.setBackgroundColor(value);
                        break;
                    case TEXT_COLOR:
                        // A plain TextView is colored directly; a container has every TextView
                        // inside it colored, at any depth.
                        if (view instanceof TextView) {
                            ((TextView) view).setTextColor(value);
                        } else if (view instanceof ViewGroup) {
                            setVgTextColor((ViewGroup)view, value);
                        }
                        break;
                    // IMAGE needs the view to be an ImageView, and the two side types need an
                    // SImageSwitcher, since each one is cast without a check.
                    case IMAGE:
                        ((ImageView) view).setImageResource(value);
                        break;
                    case IMAGE_SIDE_A:
                        ((SImageSwitcher) view).setSrcSideA(value);
                        break;
                    case IMAGE_SIDE_B:
                        ((SImageSwitcher) view).setSrcSideB(value);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Walks the children depth-first; children that are neither TextViews nor containers are
         * skipped.
         */
        private void setVgTextColor(ViewGroup vg, int color) {
            if (vg != null) {
                for (int i =0; i < vg.getChildCount(); ++i) {
                    View child = vg.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView)child).setTextColor(color);
                    } else if (child instanceof ViewGroup) {
                        setVgTextColor((ViewGroup)child, color);
                    }
                }
            }
        }

        private static void log(String msg) {
            if (DEBUG) {
                Log.d(TAG, msg);
            }
        }
    }

    enum ColorfulType {
        BG_COLOR,
        BG_IMAGE,
        TEXT_COLOR,
        IMAGE,
        IMAGE_SIDE_A,
        IMAGE_SIDE_B,
    }

    /**
     * A ParentId of 0 means the item is applied by the Helper itself rather than passed to a
     * parent view.
     */
    class ColorfulItem {
        @IdRes
        int Id;
        int Mode;
        ColorfulType Type;
        int Value;
        @IdRes
        int ParentId;

        ColorfulItem() {
            ParentId = 0;
        }
    }

    /**
     * Implemented by container views so that Helper can forward items to them and then ask them to
     * apply a mode.
     */
    void addColorfulItem(@IdRes int id, int mode, ColorfulType type, int value);

    void updateColorfulMode(int mode);
}
