package com.velsadex.slib.activity.tab;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of {@link STabActivityBase}. Its view is the layout given to {@link #newArguments};
 * {@link #init()} runs once that view sits inside the activity, {@link #update()} whenever the page
 * becomes current and on every resume of the activity.
 */
public class STabFragmentBase extends Fragment {
    private static final String ARG_PAGE_INDEX = "ARG_PAGE_INDEX";
    private static final String ARG_LAYOUT_RES_ID = "ARG_LAYOUT_RES_ID";

    private boolean mInited = false;

    public static Bundle newArguments(int pageIndex, int layoutResId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE_INDEX, pageIndex);
        bundle.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the view has been added to its container in the activity by now
        init();
        mInited = true;
    }

    @Override
    public void onDestroyView() {
        mInited = false;
        super.onDestroyView();
    }

    boolean isInited() {
        return mInited;
    }

    /** sets up the page's view, once */
    protected void init() {
    }

    /** refreshes what the page shows */
    public void update() {
    }

    /** the title bar's top button was tapped */
    public void onTopBtnClick() {
    }

    /** @return true when the page consumed the back key */
    public boolean onBackPressed() {
        return false;
    }

    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }
}
