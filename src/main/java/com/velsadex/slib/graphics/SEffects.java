package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class SEffects {
    /**
     * Draws the mark centred at the bottom of base (base must be mutable), scaled down when it is
     * wider than base.
     */
    public static void printWaterMark(Bitmap base, Bitmap mark) {
        if (base == null || mark == null) return;
        float scale = Math.min(1f, (float) base.getWidth() / mark.getWidth());
        int w = (int) (mark.getWidth() * scale);
        int h = (int) (mark.getHeight() * scale);
        int left = (base.getWidth() - w) / 2;
        int top = base.getHeight() - h;
        new Canvas(base).drawBitmap(mark, null, new Rect(left, top, left + w, top + h), null);
    }
}
