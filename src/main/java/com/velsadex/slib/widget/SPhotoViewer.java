/*
 * Shows a list of image sources as swipeable pages. init copies the sources and installs a new
 * adapter that builds one ImageView per page when the pager asks for it and loads the source into
 * it with Glide; the view itself is the page key. Clicks on a page go to the handler set with
 * setEventHandler, which is read at click time, so it may be set before or after init.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of images (paths or URLs, loaded with Glide), one a page; a tap on a page is reported
 * with its index and source.
 */
public class SPhotoViewer extends ViewPager {
    public interface EventHandler {
        void onClick(int index, String srcRef);
    }

    private final List<String> mSrcList = new ArrayList<>();
    private EventHandler mEventHandler;

    public SPhotoViewer(Context context) {
        super(context);
    }

    public SPhotoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void init(final Context context, List<String> srcList) {
        mSrcList.clear();
        // A null list leaves the pager with no pages; the entries are copied into this view's own
        // list, so later changes to the caller's list are not seen.
        if (srcList != null) mSrcList.addAll(srcList);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mSrcList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the very view instantiateItem returns, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(context).load(mSrcList.get(position)).into(iv);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is fixed when the page is built; the source is looked up again
                        // in mSrcList when the tap happens.
                        if (mEventHandler != null) mEventHandler.onClick(position, mSrcList.get(position));
                    }
                });
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setCurPos(int pos) {
        // Jumps straight to the page without the scroll animation.
        setCurrentItem(pos, false);
    }
}
