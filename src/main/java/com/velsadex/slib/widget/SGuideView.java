package com.velsadex.slib.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/**
 * A guide laid over an activity's content (the layout of its GuideInfo on a dimmed cover). A tap
 * closes it and moves the stored guide step past it, so each guide shows once.
 */
public class SGuideView {
    private static final int COVER_COLOR = 0xAA000000;

    public static class GuideInfo {
        /** the guide step this guide shows at */
        public int id;
        /** the layout shown over the activity */
        public int layoutResId;

        public GuideInfo(int id, int layoutResId) {
            this.id = id;
            this.layoutResId = layoutResId;
        }
    }

    public static void open(SActivityBase activity, final GuideInfo info) {
        if (activity == null || info == null) return;
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final FrameLayout cover = new FrameLayout(activity);
        cover.setBackgroundColor(COVER_COLOR);
        if (info.layoutResId != 0) LayoutInflater.from(activity).inflate(info.layoutResId, cover, true);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(cover);
                SConfigsBase.setGuideStepId(info.id + 1);
            }
        });
        content.addView(cover);
    }
}
