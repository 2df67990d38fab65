package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
    private final RectF mShape = new RectF();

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
            mPaint.setTextAlign(Paint.Align.CENTER);
        }
        // dark on a light shape, white on a dark one (the colour at the image's middle)
        Drawable d = getDrawable();
        int color = Color.GRAY;
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            color = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        }
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
        mPaint.setColor(light ? 0xFF212121 : Color.WHITE);
        mPaint.setShadowLayer(2f, 0f, 0f, light ? Color.WHITE : Color.BLACK);
        // the largest size up to 12sp that keeps the word within the middle of the image's shape
        mShape.set(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        if (d != null) {
            mShape.set(d.getBounds());
            getImageMatrix().mapRect(mShape);
        }
        float room = mShape.width() * 0.8f;
        float size = 12 * getResources().getDisplayMetrics().scaledDensity;
        mPaint.setTextSize(size);
        float width = mPaint.measureText(mWord);
        if (width > room) mPaint.setTextSize(size * room / width);
        canvas.drawText(mWord, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() || !isEnabled() ? PRESSED_ALPHA : 1.0f);
    }
}
