package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velsadex.slib.R;

/**
 * An ImageView that acts as a button: clickable, and dimmed while pressed or disabled. The
 * optional attribute word is drawn over the image, for buttons whose image carries no word.
 */
public class SImageButton extends ImageView {
    private static final float PRESSED_ALPHA = 0.5f;

    private String mWord;
    private Paint mPaint;

    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SImageButton);
        mWord = ta.getString(R.styleable.SImageButton_word);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWord == null || mWord.isEmpty()) return;
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
        }
        // the largest size up to 12sp that fits the button's width
        float size = 12 * getResources().getDisplayMetrics().scaledDensity;
        mPaint.setTextSize(size);
        float width = mPaint.measureText(mWord);
        if (width > getWidth() - 2) mPaint.setTextSize(size * (getWidth() - 2) / width);
        canvas.drawText(mWord, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() || !isEnabled() ? PRESSED_ALPHA : 1.0f);
    }
}
