/*
 * A RecyclerView that owns both its adapter and its layout manager. Callers pass items, and a map
 * from view type to layout, through init or setItemList. The view then picks a linear or grid
 * manager from its attributes, its orientation and whether the list is empty. Fixing the view's
 * size is deferred until the view first has a nonzero width or height, using a layout-change
 * listener. Touches pass through a gesture detector that reports taps on blank space, and
 * scrolling can be turned off by bypassing child dispatch. Colour mode and font size are applied
 * to each bound row through the adapter's updater callback.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SColorfulModeInterface;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class SListView extends RecyclerView implements SColorfulModeInterface {
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;

    /**
     * Bounds for the gridNum attribute, which initStyleable clamps into 1..6; a count of 1 gives a
     * linear list.
     */
    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    public static final int ENTER_ANIM_DISABLED = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;

    /**
     * A negative loop count makes the adapter report Integer.MAX_VALUE items while the list is
     * non-empty.
     */
    public static final int LOOP_UNLIMITED = -1;

    /**
     * Stays true until the view first has a nonzero width or height; setSizeDp changes layout
     * params only once this is false.
     */
    private boolean mLayoutPending = true;
    private int mSizeDp;
    /**
     * Holds the code computed by setupLayoutManager (0, 1, 10 or 11), so the starting -1 makes the
     * first call always install a manager.
     */
    private int mLayoutManagerId = -1;
    private boolean mVertical = true;
    private int mGridNum = 0;
    @DrawableRes
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    private SListViewAdapter mAdapter;
    /**
     * Records whether super.setAdapter has run; while false, the notify methods attach the adapter
     * instead of notifying it.
     */
    private boolean mAdapterAlreadySet = false;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;
    private boolean mScrollEnabled = true;
    private View.OnClickListener mOnBlankClickListener;
    private View.OnTouchListener mOnTouchListener;
    private int mLoopedCnt;
    private int mEnterAnim;
    private SColorfulModeInterface.Helper mColorfulModeHelper = new SColorfulModeInterface.Helper();
    private SResizableFontManager mResizableFontManager = new SResizableFontManager();

    /**
     * onStartScroll fires on every state change other than idle, so a drag followed by a fling
     * calls it twice before onEndScroll.
     */
    public interface ScrollHandler {
        void onStartScroll(SListView listView);
        void onEndScroll(SListView listView);
        void onScrolled(SListView listView, int dx, int dy);
    }
    private ScrollHandler mScrollHandler;

    /**
     * Left empty: colours are applied per row at bind time through the adapter's updater.
     */
    @Override
    public void updateColorfulMode(int mode) {
    }

    @Override
    public void addColorfulItem(@IdRes int id, int mode, ColorfulType type, int value) {
        mColorfulModeHelper.addColorfulItem(id, mode, type, value);
    }

    public void addResizableFontItem(@IdRes int id, int smallSize, int normalSize, int largeSize) {
        mResizableFontManager.addItem(id, smallSize, normalSize, largeSize);
    }

    private static void log(String msg) {
        if (DEBUG) Log.w(TAG, msg);
    }

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout manager is installed before the adapter exists, so the RecyclerView always has
     * one. The listener below retries tryInitLayout on each layout pass until one succeeds.
     */
    private void init() {
        mLayoutPending = true;
        setupLayoutManager(null);
        mAdapterAlreadySet = false;
        initRecycleView();
        tryInitLayout();

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("onLayoutChange " + getWidth() + "," + getHeight());
                if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                    log("onLayoutChange in");
                    tryInitLayout();
                }
            }
        });
    }

    /**
     * Does nothing while the view has no size. For example, at construction the width is 0, so the
     * first layout change that reports a width of 1080 clears the pending flag, applies the stored
     * dp size and runs update.
     */
    private void tryInitLayout() {
        log("tryInitLayout");
        if (getWidth() > 0 || getHeight() > 0) {
            log("tryInitLayout in");
            mLayoutPending = false;
            setSizeDp(mSizeDp);
            update();
        }
    }

    /**
     * Creates the adapter with the empty-state settings read from attributes. Of later changes to
     * those fields, only setImageEmptyResource reaches this adapter.
     */
    private void initRecycleView() {
        log("initRecycleView");

        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        // Reads the global colour mode and font size on every bind, so rows that are rebound after
        // a settings change pick up the new values.
        mAdapter.setUpdater(new SListViewAdapter.Updater() {
            @Override
            public void onUpdate(View itemView) {
                int colorfulMode = SConfigsBase.getColorfulMode();
                mColorfulModeHelper.updateColorfulMode(itemView, colorfulMode);

                int fontSize = SConfigsBase.getFontSize();
                mResizableFontManager.update(itemView, fontSize);
            }
        });

        // Drops any attach or scroll listeners already registered on this view, so the one added
        // below is the only scroll listener.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollHandler != null) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        mScrollHandler.onEndScroll((SListView)recyclerView);
                    } else {
                        mScrollHandler.onStartScroll((SListView)recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                if (mScrollHandler != null) {
                    mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
                }
            }
        });

        // Passes on a touch listener stored before the adapter was created.
        if (mOnTouchListener != null) mAdapter.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Acts only after a list has been given. The first call installs a manager for that list,
     * loads the adapter with the list, the map, the loop count and the animation type, and
     * attaches it. Later calls only refresh.
     */
    private void update() {
        if (mItemList != null) {
            if (mAdapterAlreadySet) {
                mAdapter.notifyDataSetChanged();
            } else {
                setupLayoutManager(mItemList);
                mAdapter.init(mItemList, mLayoutResMap);
                mAdapter.setLoopedCnt(mLoopedCnt);
                mAdapter.setEnterAnim(mEnterAnim);
                super.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mAdapterAlreadySet = true;

                // mAdapterAlreadySet is already true here, so this takes the refresh branch.
                notifyDataChange();
            }
        }
    }

    /**
     * An empty list forces a linear manager, so the single placeholder row is not placed in a grid
     * cell. A null list uses mGridNum unchanged. For example, with mGridNum 3 and vertical, a
     * non-empty list gives id 11 (grid) and an empty one gives id 10 (linear). The manager is
     * replaced only when the id changes.
     */
    private void setupLayoutManager(List<SListViewItem> list) {
        int gridNum = mGridNum;
        if (list != null && list.isEmpty()) gridNum = GRID_NUM_MIN;

        // id: ones digit = grid (1) or linear (0), tens digit = vertical
        int id = 0;
        LinearLayoutManager layoutManager;
        if (gridNum > GRID_NUM_MIN) {
            id = 1;
            layoutManager = new GridLayoutManager(getContext(), gridNum);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        if (mVertical) {
            id += 10;
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        if (mLayoutManagerId != id) {
            mLayoutManagerId = id;

            // This goes to super because this class's own setLayoutManager ignores its argument.
            super.setLayoutManager(layoutManager);
        }
    }

    private void initStyleable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);

        // A missing attribute gives 1. Values at or below 1 become 1, and values at or above 6
        // become 6.
        mGridNum = ta.getInt(R.styleable.SListView_gridNum, GRID_NUM_MIN);
        if (mGridNum <= GRID_NUM_MIN) mGridNum = GRID_NUM_MIN;
        if (mGridNum >= GRID_NUM_MAX) mGridNum = GRID_NUM_MAX;

        mEmptyResId = ta.getResourceId(R.styleable.SListView_srcEmpty, 0);

        mEmptyPhrase = ta.getString(R.styleable.SListView_textEmpty);
        if (mEmptyPhrase == null) {
            mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        }
        mEmptyPhraseColor = ta.getColor(R.styleable.SListView_textEmptyColor, 0xFF666666);
        // The size is stored in pixels, with a default of 14dp; the adapter converts it back
        // before setting the text size.
        mEmptyPhraseSize = ta.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14.0f));

        ta.recycle();
    }

    /**
     * This only stores the flag. It takes effect at the next setupLayoutManager and setSizeDp
     * call, and when rows are next created.
     */
    public void setOrientation(boolean vertical) {
        mVertical = vertical;
    }

    /**
     * A positive size fixes the height (vertical) or the width (horizontal) in dp, but only after
     * the first layout. Before that, tryInitLayout applies the stored value. Zero or a negative
     * value leaves the layout params untouched.
     */
    public void setSizeDp(int sizeDp) {
        log("setSizeDp");
        mSizeDp = sizeDp;
        if (mSizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (mVertical) {
                layoutParams.height = SScreen.dp2Px(mSizeDp);
            } else {
                layoutParams.width = SScreen.dp2Px(mSizeDp);
            }
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Package-private so the adapter can size newly created rows.
     */
    boolean isVertical() {
        return mVertical;
    }

    int getGridNum() {
        return mGridNum;
    }

    public void setImageEmptyResource(@DrawableRes int resId) {
        mEmptyResId = resId;
        mAdapter.setEmptyResId(mEmptyResId);
    }

    /**
     * The cast holds for every manager this class installs, since GridLayoutManager extends
     * LinearLayoutManager. In looped mode the returned adapter position can exceed the list size,
     * and it is RecyclerView.NO_POSITION when nothing is visible.
     */
    public int getPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) return 0;
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Counts the child views the manager currently has attached, not the number of items.
     */
    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) return 0;
        return layoutManager.getChildCount();
    }

    public void setOnBlankClickListener(OnClickListener onBlankClickListener) {
        mOnBlankClickListener = onBlankClickListener;
    }

    /**
     * The listener is not registered on this view itself. The adapter calls it for touches on
     * rows, and onTouchEvent calls it while scrolling is disabled.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        if (mAdapter != null) mAdapter.setOnTouchListener(onTouchListener);
        mOnTouchListener = onTouchListener;
    }

    /**
     * The first call attaches the adapter, which binds everything, instead of sending a
     * notification.
     */
    public void notifyDataChange() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataChanged(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemChanged(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataInserted(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemInserted(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataRemoved(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemRemoved(position);
            super.refreshDrawableState();
        }
    }

    /**
     * Every ViewType in the list must have an entry in layoutResMap, or row creation throws.
     */
    public void init(@NonNull List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        log("init");
        mItemList = itemList;
        mLayoutResMap = layoutResMap;

        log("init in");
        setupLayoutManager(mItemList);
        mAdapter.init(mItemList, mLayoutResMap);
        notifyDataChange();
    }

    /**
     * Keeps the existing layout map. Moving between an empty and a non-empty list can swap the
     * layout manager.
     */
    public void setItemList(@NonNull List<SListViewItem> itemList) {
        mItemList = itemList;
        setupLayoutManager(mItemList);
        mAdapter.setItemList(mItemList);
        notifyDataChange();
    }

    /**
     * Sends no notification, so the item count changes only after one of the notify methods runs.
     */
    public void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
        mAdapter.setLoopedCnt(mLoopedCnt);
    }

    public boolean isLooped() {
        return mAdapter.isLooped();
    }

    public void setEnterAnim(int type) {
        mEnterAnim = type;
        mAdapter.setEnterAnim(mEnterAnim);
    }

    /**
     * Ignored: the adapter is internal and is attached through super.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        Log.w(TAG, "No need to setAdapter anymore.");
    }

    /**
     * A final no-op. Internal code calls super.setLayoutManager directly.
     */
    @Override
    public final void setLayoutManager(LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void setScrollHandler(ScrollHandler scrollHandler) {
        mScrollHandler = scrollHandler;
    }

    /**
     * While disabled, every event is consumed unhandled. With scrolling off, super dispatch is
     * skipped, so children and RecyclerView's own handling never see the event; onTouchEvent
     * passes it to the touch listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return true;
        if (mScrollEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return onTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScrollEnabled) {
            // This is reached only for events no child consumed. The detector returns true on a
            // single tap-up, which then skips super for that event.
            return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
        } else if (mOnTouchListener != null) {
            return mOnTouchListener.onTouch(this, ev);
        }
        return false;
    }

    /**
     * A field initializer, so it runs after the super constructor has set the context.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) mOnBlankClickListener.onClick(SListView.this);
            return true;
        }
    });
}
