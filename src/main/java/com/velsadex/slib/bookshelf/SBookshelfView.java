/*
 * A ViewPager whose pages are SBookCoverView fragments and which can show neighbouring pages
 * beside the current one. After init sets the adapter, each measure pass checks whether a page
 * measure is pending. When a child view id has been set through the matchChildWidth attribute or
 * setMatchChildWidth, the first page is measured and the page margin is set to minus the width
 * left beside that view, so the next pages slide into the spare space. The pending flag is raised
 * on a size change or a new id. It is cleared once the margin is applied, or when the id is 0.
 */
package com.velsadex.slib.bookshelf;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;

import java.util.List;

/**
 * A comprised layout to support a ViewPager with a cover.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SBookshelfView extends ViewPager {
    private static final String TAG = SBookshelfView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private List<SBookCoverView> mCovers;
    private int mMatchWidthChildResId;
    private boolean mNeedsMeasurePage;

    public SBookshelfView(Context context) {
        this(context, null);
    }

    public SBookshelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pages are not clipped to the pager's bounds, so those pulled in by a negative margin
        // stay visible.
        setClipChildren(false);
        initStyleable(context, attrs);
    }

    public void init(FragmentManager mgr, List<SBookCoverView> covers) {
        mCovers = covers;
        setAdapter(new FragmentStatePagerAdapter(mgr) {
            @Override
            public int getCount() {
                // Count and items come straight from the list given to init; each position returns
                // the fragment instance held at that index.
                return mCovers.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mCovers.get(position);
            }
        });
        // Three pages are kept on each side until onMeasurePage sets a limit from the measured
        // widths.
        setOffscreenPageLimit(3);
    }

    private static void constrainTo(Point child, Point max) {
        if (max.x >= 0 && child.x > max.x) {
            child.x = max.x;
        }
        if (max.y >= 0 && child.y > max.y) {
            child.y = max.y;
        }
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SBookshelfView);
        // 0 means no matching id, which turns the page measure off.
        setMatchChildWidth(ta.getResourceId(R.styleable.SBookshelfView_matchChildWidth, 0));
        ta.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        onMeasurePage(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onMeasurePage(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mNeedsMeasurePage) return;
        if (mMatchWidthChildResId == 0) {
            mNeedsMeasurePage = false;
            return;
        }
        // With no page yet the flag stays set, so the next pass tries again.
        if (getChildCount() <= 0) return;
        View child = getChildAt(0);
        child.measure(widthMeasureSpec, heightMeasureSpec);
        int childWidth = child.getMeasuredWidth();
        View matchView = child.findViewById(mMatchWidthChildResId);
        if (matchView == null) {
            // Only page 0 is searched, so the id must be in the first cover's layout.
            throw new NullPointerException(
                    "MatchWithChildResId did not find that ID in the first fragment of the ViewPager; is that view defined in the child view's layout? Note that SBookshelfView only measures the child for index 0.");
        }
        int matchWidth = matchView.getMeasuredWidth();

        // Not laid out yet; try again on the next measure pass.
        if (matchWidth <= 0) return;

        mNeedsMeasurePage = false;

        // A negative margin lets neighbouring pages show beside the matched view.
        int childGap = -(childWidth - matchWidth);
        setPageMargin(childGap);
        // For a page 1080 wide whose matched view is 720 wide, the gap is -360 and the limit is
        // ceil(1080/720)+1 = 3, enough pages kept to fill the visible width.
        setOffscreenPageLimit((int) Math.ceil((float)childWidth / matchWidth) + 1);
        // Layout is requested again so the new margin and limit take effect.
        requestLayout();
    }


    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size can change both widths, so the margin is worked out again on the next
        // measure.
        mNeedsMeasurePage = true;
    }

    public void setMatchChildWidth(int id) {
        if (mMatchWidthChildResId != id) {
            mMatchWidthChildResId = id;
            mNeedsMeasurePage = true;
        }
    }

    private static void log(String msg) {
    }
}
