/*
 * Describes a panel that slides in and out horizontally, and Helper implements it by animating a
 * view's translationX. show slides to 0 and hide slides one full width off toward the given side,
 * with START and END swapped under right-to-left layout. Each slide that completes, animated or
 * instant, ends with a call to the listener.
 */
package com.velsadex.slib.widget;

import android.view.View;

/**
 * A panel that slides in and out sideways. Helper does it for a view by its translationX and
 * tells its SOnEffectPlaying when each slide has ended.
 */
public interface SSidePanelInterface {
    enum HideDirection {
        START, END
    }

    void show();

    void hide(HideDirection direction);

    class Helper implements SSidePanelInterface {
        private static final int DURATION_MS = 250;

        private final View mPanel;
        private SOnEffectPlaying mOnPanelEffectPlaying;
        /**
         * Side the panel was last hidden to, or null when shown; lets show start from off screen
         * if the hide happened at width 0.
         */
        private HideDirection mHiddenTo = null;

        public Helper(View panel) {
            mPanel = panel;
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying listener) {
            mOnPanelEffectPlaying = listener;
        }

        @Override
        public void show() {
            // A panel hidden before it had a size starts its slide from outside now.
            if (mHiddenTo != null && mPanel.getTranslationX() == 0) {
                mPanel.setTranslationX(offset(mHiddenTo));
            }
            mHiddenTo = null;
            slideTo(0);
        }

        @Override
        public void hide(HideDirection direction) {
            mHiddenTo = direction;
            slideTo(offset(direction));
        }

        private float offset(HideDirection direction) {
            boolean rtl = mPanel.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int width = mPanel.getWidth();
            // Example: width 300 in left-to-right layout gives 300 for END and -300 for START;
            // right-to-left gives the opposite.
            return (direction == HideDirection.END) != rtl ? width : -width;
        }

        private void slideTo(float x) {
            // Cancelling a running slide drops its end action, so only the newest slide reports
            // finished.
            mPanel.animate().cancel();
            // With no width yet, or already in place, the panel jumps and the listener is told at
            // once, before this call returns.
            if (mPanel.getWidth() == 0 || mPanel.getTranslationX() == x) {
                mPanel.setTranslationX(x);
                finished();
                return;
            }
            mPanel.animate().translationX(x).setDuration(DURATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    finished();
                }
            }).start();
        }

        private void finished() {
            if (mOnPanelEffectPlaying != null) mOnPanelEffectPlaying.finished();
        }
    }
}
