/*
 * Binds a list of SListViewItem objects to rows inflated from a map of view type to layout
 * resource. When the list is empty it shows one placeholder row. Looping reports a larger item
 * count and maps each position back into the list by modulo. A row whose layout declares a zero
 * height (vertical) or width (horizontal) gets the list view's width or height divided by the grid
 * count. After binding, rows can get an enter animation, and the updater lets SListView apply its
 * colour and font settings.
 */
package com.velsadex.slib.widget.listview;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final String TAG = "SListViewAdapter";
    private static final boolean DEBUG = false;

    // View type of the placeholder item shown when the list is empty
    private static final int VIEW_TYPE_EMPTY = -100;

    private SListView mListView;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;
    @DrawableRes
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    private Updater mUpdater;
    /**
     * Zero means no looping; getItemCount shows how other values change the count.
     */
    private int mLoopedCnt;
    private View.OnTouchListener mOnTouchListener = null;
    /**
     * The highest position animated so far. Starting at -1 lets position 0 animate, and it is not
     * reset when the list changes.
     */
    private int mLastAnimPosition = -1;
    private int mEnterAnim = SListView.ENTER_ANIM_DISABLED;

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.w(TAG, msg);
    }

    SListViewAdapter(@NonNull SListView listView, @DrawableRes int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mListView = listView;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;

        mLoopedCnt = 0;
    }

    void init(List<SListViewItem> itemList, @NonNull SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    void setEmptyResId(@DrawableRes int emptyResId) {
        mEmptyResId = emptyResId;
    }

    void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
    }

    /**
     * True for any nonzero count, including 1, where the modulo leaves positions below the list
     * size unchanged.
     */
    boolean isLooped() {
        return mLoopedCnt != 0;
    }

    void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public SListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (parent == null || mListView == null) return null;

        int resId = 0;
        if (viewType == VIEW_TYPE_EMPTY) {
            resId = R.layout.slib_item_list_empty;
        } else {
            // SparseIntArray.get returns 0 for a missing key, so an unmapped type reaches the
            // throw below.
            if (mLayoutResMap != null) resId = mLayoutResMap.get(viewType);
        }
        if (resId == 0) {
            throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        // The placeholder keeps the size from its own layout.
        if (viewType != VIEW_TYPE_EMPTY) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            int gridNum = mListView.getGridNum();
            if (gridNum <= 0) gridNum = 1;
            if (mListView.isVertical()) {
                // For example, a vertical list 1080px wide with gridNum 3 gives a row with a zero
                // height a height of 360px. This uses mGridNum even when an empty list forced a
                // linear manager.
                if (layoutParams.height == 0) {
                    layoutParams.height = mListView.getWidth() / gridNum;
                    v.setLayoutParams(layoutParams);
                }
            } else {
                if (layoutParams.width == 0) {
                    layoutParams.width = mListView.getHeight() / gridNum;
                    v.setLayoutParams(layoutParams);
                }
            }
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SListViewAdapter.ViewHolder holder, int position) {
        if (holder == null || mListView == null) return;

        if (position == 0 && mItemList.size() == 0) {
            setupEmptyItemView(holder.itemView);
        } else {
            // For example, with 5 items and looping on, position 12 binds item 2.
            if (isLooped() && mItemList.size() > 0) position %= mItemList.size();

            if (position < mItemList.size()) {
                // Writes the index back into the item before setupView; in looped mode this is the
                // wrapped index.
                mItemList.get(position).position = position;
                View itemView = holder.itemView;
                // The wrapper reads mOnTouchListener at touch time, so a listener set later also
                // applies to rows already bound.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
                    }
                });
                mItemList.get(position).setupView(itemView);

                // Runs after setupView, so colour and font changes are applied after whatever
                // setupView set.
                if (mUpdater != null) mUpdater.onUpdate(itemView);
                setAnimation(holder.itemView, position);
            } else {
                throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        }
    }

    /**
     * Animates only positions beyond the furthest one animated, so scrolling back does not replay
     * it. For example, after 0 to 4 have animated, rebinding 2 does nothing. In looped mode
     * positions wrap, so nothing animates after the first pass.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED) {
            return;
        }

        if (position > mLastAnimPosition) {
            int resId;
            switch (mEnterAnim) {
                case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                    resId = R.anim.abc_slide_in_bottom;
                    break;
                case SListView.ENTER_ANIM_EN_FADE_IN:
                    resId = R.anim.abc_fade_in;
                    break;
                default:
                    // An unknown type plays nothing and does not advance mLastAnimPosition.
                    return;
            }
            viewToAnimate.startAnimation(AnimationUtils.loadAnimation(mListView.getContext(), resId));
            mLastAnimPosition = position;
        }
    }

    /**
     * A negative count gives Integer.MAX_VALUE while the list has items. A count above 1 gives
     * size times count, for example 5 items × 3 = 15, and an empty list then shows no placeholder.
     * Otherwise the count is the list size, or 1 for the placeholder.
     */
    @Override
    public int getItemCount() {
        if (mLoopedCnt < 0 && mItemList != null && mItemList.size() > 0) {
            return Integer.MAX_VALUE;
        } else if (mLoopedCnt > 1) {
            return mItemList.size() * mLoopedCnt;
        } else {
            // A null list becomes an empty one, so the view-type and bind methods then take the
            // placeholder path.
            if (mItemList == null) mItemList = new ArrayList<>();
            if (mItemList.size() > 0) return mItemList.size();
            return 1;
        }
    }

    /**
     * Maps the position by the same modulo as binding and returns the item's own view type.
     * Position 0 of an empty list gets the placeholder type, and a null list falls back to the
     * default type.
     */
    @Override
    public int getItemViewType(int position) {
        if (mItemList != null) {
            if (isLooped() && mItemList.size() > 0) position %= mItemList.size();

            if (position < mItemList.size()) {
                return mItemList.get(position).ViewType;
            } else if (position == 0 && mItemList.size() == 0) {
                return VIEW_TYPE_EMPTY;
            } else {
                throw new IllegalArgumentException("[getItemViewType] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        }
        return super.getItemViewType(position);
    }

    private void setupEmptyItemView(View itemView) {
        if (itemView == null) return;

        ImageView ivEmpty = itemView.findViewById(R.id.slib_iv_list_empty);
        TextView tvEmpty = itemView.findViewById(R.id.slib_tv_list_empty);

        // With no resource set, the image from the placeholder layout stays.
        if (ivEmpty != null && mEmptyResId != 0) {
            ivEmpty.setImageResource(mEmptyResId);
        }
        if (tvEmpty != null) {
            tvEmpty.setText(mEmptyPhrase);
            tvEmpty.setTextColor(mEmptyPhraseColor);
            // TextView.setTextSize(float) takes scaled units rather than pixels, so the stored
            // pixel size is converted first.
            tvEmpty.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
        }
    }

    void setEnterAnim(int type) {
        mEnterAnim = type;
    }

    void setUpdater(Updater updater) {
        mUpdater = updater;
    }

    /**
     * Called once per bound row, after the item has set up its view.
     */
    interface Updater {
        void onUpdate(View itemView);
    }
}
