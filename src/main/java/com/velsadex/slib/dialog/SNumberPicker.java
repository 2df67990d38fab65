/*
 * A dialog listing, for each Info, an optional bold title, one tappable row per value from
 * minValue to maxValue and an optional message below. showDialog() hands the caller's list to a
 * new instance through SDialogBase before the views are built, since onShowDialog runs before the
 * dialog is shown. A tap writes the picked value into the caller's own Info object, notifies its
 * listener only when the value changed, and closes the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the values minValue..maxValue of each Info by their display names, the current one
 * marked. A tap on a value stores it through the listener (when it changed) and closes the dialog.
 */
public class SNumberPicker extends SDialogBase {
    private static final String TAG = "SNumberPicker";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    public interface OnEventListener {
        void onValueChanged(SNumberPicker picker, int oldVal, int newVal);
        String getDisplayValue(int value);
        String getMessage(int value);
    }

    /**
     * Stays empty when showDialog gets a null list, and the dialog then shows no rows.
     */
    private List<Info> mInfoList = new ArrayList<>();

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        LinearLayout body = dialog.findViewById(R.id.slib_np_lay_body);
        // Every Info adds its rows to the same body, one group after another.
        for (final Info info : mInfoList) {
            if (info.title != null) {
                TextView tvTitle = newTextView(body, 18);
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tvTitle.setText(info.title);
            }
            // Inclusive range: min 1 and max 3 give three rows; min above max gives none.
            for (int v = info.minValue; v <= info.maxValue; v++) {
                final int newVal = v;
                TextView tv = newTextView(body, 16);
                // Without a listener a row shows the number itself, e.g. "7".
                tv.setText(info.listener != null ? info.listener.getDisplayValue(v) : "" + v);
                // Only the row equal to the stored value is marked; a stored value outside the
                // range marks none.
                if (v == info.value) {
                    tv.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorAccent));
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // info.value is written even when the same row is tapped; only the
                        // listener call depends on a change.
                        int oldVal = info.value;
                        info.value = newVal;
                        log("picked " + newVal);
                        if (newVal != oldVal && info.listener != null) {
                            info.listener.onValueChanged(SNumberPicker.this, oldVal, newVal);
                        }
                        // The dialog closes on every tap, changed or not.
                        dismiss();
                    }
                });
            }
            // The message reflects the value at the time the dialog is built; it is not redrawn,
            // because a tap closes the dialog.
            String msg = info.listener != null ? info.listener.getMessage(info.value) : null;
            if (msg != null && !msg.isEmpty()) {
                newTextView(body, 14).setText(msg);
            }
        }
    }

    /**
     * The text size is in sp; each side gets a padding of SScreen.dp2Px(12); the view fills the
     * body's width.
     */
    private TextView newTextView(LinearLayout parent, int sizeSp) {
        TextView tv = new TextView(parent.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int pad = SScreen.dp2Px(12);
        tv.setPadding(pad, pad, pad, pad);
        parent.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return tv;
    }

    public static void showDialog(SActivityBase activity, final List<Info> infoList) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPicker();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // The list is shared, not copied, so the picked values are visible in the caller's
                // Info objects.
                if (infoList != null) ((SNumberPicker) dialog).mInfoList = infoList;
            }

            @Override
            public String tag() {
                // The class name also serves as the fragment tag.
                return TAG;
            }
        });
    }
}
