package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velsadex.slib.R;

/**
 * An image button with two sides, side A and side B, each with its own image (attributes
 * srcSideA, srcSideB; onSideA picks the first side, true by default). A tap flips the side and
 * tells the listener; setToSideA/B change it quietly.
 */
public class SImageSwitcher extends SImageButton {
    public interface OnSideChangedListener {
        void sideChanged(boolean isSideA);
    }

    private int mSrcSideA, mSrcSideB;
    private boolean mOnSideA = true;
    private OnSideChangedListener mListener;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageSwitcher);
            mSrcSideA = a.getResourceId(R.styleable.SImageSwitcher_srcSideA, 0);
            mSrcSideB = a.getResourceId(R.styleable.SImageSwitcher_srcSideB, 0);
            mOnSideA = a.getBoolean(R.styleable.SImageSwitcher_onSideA, true);
            a.recycle();
        }
        updateImage();
    }

    @Override
    public boolean performClick() {
        mOnSideA = !mOnSideA;
        updateImage();
        if (mListener != null) mListener.sideChanged(mOnSideA);
        return super.performClick();
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mListener = listener;
    }

    public boolean isOnSideA() {
        return mOnSideA;
    }

    public void setToSideA() {
        mOnSideA = true;
        updateImage();
    }

    public void setToSideB() {
        mOnSideA = false;
        updateImage();
    }

    public void setSrcSideA(int resId) {
        mSrcSideA = resId;
        updateImage();
    }

    public void setSrcSideB(int resId) {
        mSrcSideB = resId;
        updateImage();
    }

    /**
     * A side with no image keeps what is shown (e.g. android:src).
     */
    private void updateImage() {
        int resId = mOnSideA ? mSrcSideA : mSrcSideB;
        if (resId != 0) setImageResource(resId);
    }
}
