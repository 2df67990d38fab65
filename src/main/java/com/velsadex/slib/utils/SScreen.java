package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;

/**
 * Screen metrics and system bar helpers. Usable before load(): the density then comes from the
 * system resources.
 */
public class SScreen {
    private static float sDensity = 0;

    public static void load(Activity activity) {
        sDensity = activity.getResources().getDisplayMetrics().density;
    }

    private static float density() {
        return sDensity > 0 ? sDensity : Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2Px(float dp) {
        return (int)(dp * density() + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dp2Px(dp);
    }

    public static float pxToDp(float px) {
        return px / density();
    }

    /** resources with font scale 1, so the system font size does not change the app's texts */
    public static Resources getDefFontResources(Context context, Resources res) {
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1.0f) {
            Configuration newConfig = new Configuration(config);
            newConfig.fontScale = 1.0f;
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /** a white status bar with dark icons; the layout stays below it */
    public static void setStatusBarLightTheme(Activity activity) {
        if (!SBuild.isMarshmallow()) return;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** the layout goes under a transparent status bar */
    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (SBuild.isLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (SBuild.isKitKat()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void hideNavigationBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // viewId is a placeholder view (e.g. R.id.lay_edit_status_bar): it gets the height of the system
    // bar that the window's layout reaches under, 0 when the layout stays clear of that bar.
    public static void supportFixForCutout(SActivityBase activity, int viewId) {
        Window window = activity.getWindow();
        boolean under = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        setHeight(activity.findViewById(viewId), under ? barHeight(activity, "status_bar_height", 24) : 0);
    }

    public static void setupFakeNavigationBar(SActivityBase activity, int viewId) {
        Window window = activity.getWindow();
        boolean under = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
        setHeight(activity.findViewById(viewId), under ? barHeight(activity, "navigation_bar_height", 48) : 0);
    }

    private static int barHeight(Context context, String name, int defDp) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : dp2Px(defDp);
    }

    private static void setHeight(View view, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /** The window resizes for the keyboard, so view, lying at the bottom of the layout, stays above it. */
    public static void putAboveKeyboard(Activity activity, View view) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
