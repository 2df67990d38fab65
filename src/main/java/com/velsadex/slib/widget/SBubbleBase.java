/*
 * Shows a hidden FrameLayout as a popup whose body is placed in another view's coordinates. show
 * inflates the body once, lets the subclass prepare and size it, stores the parent and point,
 * makes the bubble visible and positions the body. hide makes it gone again and notifies the
 * subclass. Placement is redone on every layout pass while showing, because the parent's size and
 * the bubble's window position may only be known then.
 */
package com.velsadex.slib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A bubble that lies hidden in a layout. show(parent, x, y) puts its body (getItemLayout, sized by
 * getBodyParams) with its top centre at the point x, y of parent, kept inside parent.
 */
public abstract class SBubbleBase extends FrameLayout {
    public static class BodyParams {
        public int width;
        public int height;
    }

    private View mBody;
    private View mParent;
    private float mX, mY;
    /**
     * Guards hide so goingToHide runs once per show, and gates the re-placing done in onLayout.
     */
    private boolean mShowing = false;

    public SBubbleBase(Context context) {
        this(context, null);
    }

    public SBubbleBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setVisibility(GONE);
    }

    protected abstract BodyParams getBodyParams();

    protected abstract void goingToShow();

    protected abstract void goingToHide();

    protected abstract int getItemLayout();

    public void show(View parent, float x, float y) {
        // The body is inflated and added only on the first show; later shows reuse the same view
        // and only resize it.
        if (mBody == null) {
            mBody = LayoutInflater.from(getContext()).inflate(getItemLayout(), this, false);
            addView(mBody);
        }
        // Called before getBodyParams, so a subclass can prepare its content and then report the
        // size it needs.
        goingToShow();
        BodyParams params = getBodyParams();
        mBody.setLayoutParams(new LayoutParams(params.width, params.height));
        mParent = parent;
        mX = x;
        mY = y;
        mShowing = true;
        setVisibility(VISIBLE);
        // If the parent is not laid out yet its size reads 0, which clamps the body to 0,0; the
        // call from onLayout places it again once sizes exist.
        place();
    }

    public void hide() {
        if (!mShowing) return;
        mShowing = false;
        setVisibility(GONE);
        goingToHide();
    }

    public boolean isShowing() {
        return mShowing;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mShowing) place();
    }

    /**
     * Moves the body to the point in the parent's frame, whatever the bubble's own place is.
     */
    private void place() {
        if (mParent == null || mBody == null) return;
        LayoutParams lp = (LayoutParams) mBody.getLayoutParams();
        float left = mX - lp.width / 2.0f;
        float top = mY;
        // Keeps the body inside the parent, and a body wider than the parent ends at 0; lp.width
        // and lp.height are used as pixel sizes here. Example: x 100 and width 80 give left 60,
        // and a parent 120 wide caps it at 40.
        left = Math.max(0, Math.min(left, mParent.getWidth() - lp.width));
        top = Math.max(0, Math.min(top, mParent.getHeight() - lp.height));
        int[] parentLoc = new int[2];
        int[] myLoc = new int[2];
        mParent.getLocationInWindow(parentLoc);
        getLocationInWindow(myLoc);
        // The translation is the target minus the bubble's own offset from the parent in the
        // window. Example: bubble at window x 50, parent at 10, left 40 gives translationX 40 - 40
        // = 0.
        mBody.setTranslationX(left - (myLoc[0] - parentLoc[0]));
        mBody.setTranslationY(top - (myLoc[1] - parentLoc[1]));
    }
}
