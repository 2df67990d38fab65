package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import com.velsadex.slib.activity.SActivityBase;

/**
 * A dialog fragment that shows layoutResId() and lets the subclass bind it in setupViews().
 * Dialogs are opened through showDialog(), which hands the new instance to the caller first.
 */
public abstract class SDialogBase extends DialogFragment {
    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public interface OnShowDialogListener {
        SDialogBase newInstance();
        /** runs before setupViews, so the caller can hand its values to the instance */
        void onShowDialog(SDialogBase dialog);
        String tag();
    }

    protected abstract int layoutResId();

    protected abstract void setupViews(Dialog dialog);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId());
        setupViews(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Does nothing for a null activity.
     */
    public static void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        if (activity == null || listener == null) return;
        SDialogBase dialog = listener.newInstance();
        if (dialog == null) return;
        listener.onShowDialog(dialog);
        log("show " + listener.tag());
        dialog.show(activity.getSupportFragmentManager(), listener.tag());
    }
}
