package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * A screen of pages: a title bar (the current page's name and top button), the current page and a
 * tab bar with every page's icon and name. The subclass describes the pages in
 * {@link #onFrameworkCreate} and makes them in {@link #getSTabPage}.
 */
public abstract class STabActivityBase extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "STabActivityBase";

    private static final String STATE_CUR_PAGE = "STATE_CUR_PAGE";
    private static final String PAGE_TAG = "stab_page_";

    /** style of the tab bar; the one style here (1) shows each page's icon above its name */
    protected int tabStyle = 1;

    private STabPageInfo[] mPageInfo;
    private STabFragmentBase[] mPages;
    private View[] mTabViews;
    private int mCurPage = 0;

    private TextView mTvTitle;
    private ImageView mIvTopBtn;

    /**
     * Runs before {@link SActivityBase#onCreate}, so the fields that it and onResume read can be
     * set here.
     * @return the pages in tab order
     */
    protected abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);

    /** @return a new page for the index of the array that onFrameworkCreate returned */
    protected abstract STabFragmentBase getSTabPage(int index);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPageInfo = onFrameworkCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab);

        if (savedInstanceState != null) {
            mCurPage = savedInstanceState.getInt(STATE_CUR_PAGE, 0);
        }

        mTvTitle = findViewById(R.id.slib_tab_tv_title);
        mIvTopBtn = findViewById(R.id.slib_tab_iv_top_btn);
        mIvTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STabFragmentBase page = getCurPage();
                if (page != null && page.isInited()) page.onTopBtnClick();
            }
        });

        LinearLayout bar = findViewById(R.id.slib_tab_lay_bar);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mPages = new STabFragmentBase[mPageInfo.length];
        mTabViews = new View[mPageInfo.length];
        for (int i = 0; i < mPageInfo.length; i++) {
            // pages restored with the activity's state are kept
            STabFragmentBase page = (STabFragmentBase) fm.findFragmentByTag(PAGE_TAG + i);
            if (page == null) {
                page = getSTabPage(i);
                ft.add(R.id.slib_tab_lay_pages, page, PAGE_TAG + i);
            }
            if (i == mCurPage) {
                ft.show(page);
            } else {
                ft.hide(page);
            }
            mPages[i] = page;

            View tab = getLayoutInflater().inflate(R.layout.slib_item_tab, bar, false);
            ((TextView) tab.findViewById(R.id.slib_tab_tv_name)).setText(mPageInfo[i].tabNameResId);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToPage(index);
                }
            });
            bar.addView(tab);
            mTabViews[i] = tab;
        }
        ft.commitNow();
        updateFrame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also when SActivityBase.onResume stopped early (isOnResumeFinished): a prompt then lies
        // over the page and the ad or password screen covers it, and the page must still show
        // today's data.
        log("onResume isOnResumeFinished " + isOnResumeFinished);
        updateCurrentPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CUR_PAGE, mCurPage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SActivityBase closes the screen when the password check was cancelled
        if (isFinishing()) return;
        // Pages start screens through the activity, so their results arrive here. The page that
        // started one is the current page.
        STabFragmentBase page = getCurPage();
        if (page != null && page.isInited()) page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && pageBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (pageBackPressed() || disableBackKey) return;
        if (isMainActivity) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /** shows the page of that index and updates it */
    public void scrollToPage(int index) {
        if (mPages == null || index < 0 || index >= mPages.length) return;
        if (index != mCurPage) {
            getSupportFragmentManager().beginTransaction()
                    .hide(mPages[mCurPage])
                    .show(mPages[index])
                    .commitNowAllowingStateLoss();
            mCurPage = index;
            updateFrame();
        }
        updateCurrentPage();
    }

    public void updateCurrentPage() {
        STabFragmentBase page = getCurPage();
        if (page != null && page.isInited()) page.update();
    }

    private STabFragmentBase getCurPage() {
        if (mPages == null || mCurPage >= mPages.length) return null;
        return mPages[mCurPage];
    }

    private boolean pageBackPressed() {
        STabFragmentBase page = getCurPage();
        return page != null && page.isInited() && page.onBackPressed();
    }

    /** the title bar and the tab bar follow the current page */
    private void updateFrame() {
        STabPageInfo info = mPageInfo[mCurPage];
        mTvTitle.setText(info.tabNameResId);
        if (info.titleColorResId != 0) {
            mTvTitle.setTextColor(ContextCompat.getColor(this, info.titleColorResId));
        }
        if (info.pageTopBtnResId != 0) {
            mIvTopBtn.setImageResource(info.pageTopBtnResId);
            mIvTopBtn.setVisibility(View.VISIBLE);
        } else {
            mIvTopBtn.setVisibility(View.GONE);
        }
        for (int i = 0; i < mTabViews.length; i++) {
            boolean cur = (i == mCurPage);
            ImageView iv = mTabViews[i].findViewById(R.id.slib_tab_iv_icon);
            iv.setImageResource(cur ? mPageInfo[i].pageHiIconResId : mPageInfo[i].pageBgIconResId);
            // the name's colour follows the selected state
            mTabViews[i].setSelected(cur);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
