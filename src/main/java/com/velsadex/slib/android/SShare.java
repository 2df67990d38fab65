/*
 * Shares plain text or images through the system share chooser. Image sharing needs the host
 * activity: it checks the storage write permission through SPermissions, stores the bitmap in
 * MediaStore and shares the resulting content URI. The watermark and view variants prepare a
 * bitmap and then reach shareImage().
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;

public class SShare {
    private static final String TAG = "SShare";
    private static final boolean DEBUG = false;

    private Context mContext;
    private SActivityBase mHost;

    /**
     * Without a host, every image method returns false at once; only share() works.
     */
    public SShare(Context context) {
        this.mContext = context;
    }

    public SShare(Context context, SActivityBase host) {
        this.mContext = context;
        this.mHost = host;
    }

    /**
     * mContext is used without a null check here, unlike the image methods.
     */
    public void share(String title, String msg) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Returns false when the permission is missing (hasPermission() may have started a request) or
     * when MediaStore returns no URL.
     */
    public boolean shareImage(String title, @NonNull Bitmap image) {
        if (mHost == null) return false;
        if (mContext != null) {
            if (SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), image, null, null);
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/*");
                    mContext.startActivity(Intent.createChooser(intent, title));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The mutable ARGB_8888 copy receives the watermark, so the caller's bitmap stays unchanged.
     * When permission is missing this returns true, unlike shareImage(), which returns false.
     */
    public boolean shareImageWithWaterMark(String title, @NonNull Bitmap image, @DrawableRes int watermark) {
        if (mHost == null) return false;
        if (mContext != null) {
            if (SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Bitmap org = image.copy(Bitmap.Config.ARGB_8888, true);
                SEffects.printWaterMark(org, BitmapFactory.decodeResource(mContext.getResources(), watermark, null));
                return shareImage(title, org);
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean shareViewAsImage(String title, View view, @DrawableRes int watermark) {
        if (mHost == null) return false;
        if (mContext != null) {
            if (SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a watermark is given, the bitmap is 100 pixels taller than the view.
                Bitmap org = SCanvas.convertViewToBitmap(view, view.getWidth(), view.getHeight() + (watermark != 0 ? 100 : 0));
                if (watermark != 0) {
                    return shareImageWithWaterMark(title, org, watermark);
                } else {
                    return shareImage(title, org);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) SLog.e(TAG, msg);
    }
}
