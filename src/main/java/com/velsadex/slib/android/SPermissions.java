/*
 * Requests Android runtime permissions and reacts to the answers. check() asks for every missing
 * permission under the forced request code. hasPermission() asks for a single one under the
 * unforced code. Either way the activity forwards the answer to onRequestPermissionsResult(),
 * which shows a prompt leading to the app settings whenever something was denied. Closing that
 * prompt finishes the activity only for forced requests. After a result, an intent extra on the
 * activity stops the next hasPermission() call from asking again.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class SPermissions {
    private static final String TAG = "SPermissions";
    final static boolean DEBUG = false;

    /**
     * Activities with a request from check() still pending; the entry toggles so the next check
     * after a request does not ask again. Held weakly, so a destroyed activity is not kept.
     */
    private static Set<Activity> sWaitResultActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Returns true whenever any listed permission is missing, whether or not a request goes out.
     * For one activity with missing permissions, calls alternate: the first requests, the second
     * only clears the pending entry, and the third requests again. Once all are granted the entry
     * is cleared.
     */
    public static boolean check(Activity context, List<String> pmList) {
        boolean containsPm = false;
        if (context != null && pmList != null) {
            log("check");
            List<String> reqList = new ArrayList<>();
            for (String pm : pmList) {
                log("pms " + pm);
                if (ContextCompat.checkSelfPermission(context, pm) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(context, pm);
                    reqList.add(pm);
                }
            }
            if (!reqList.isEmpty()) {
                containsPm = true;
                log("reqList.isEmpty() FALSE");
                if (sWaitResultActivities.contains(context)) {
                    log("sWaitResultActivities.contains TRUE");
                    sWaitResultActivities.remove(context);
                } else {
                    log("sWaitResultActivities.contains FALSE");
                    sWaitResultActivities.add(context);
                    String[] perms = new String[reqList.size()];
                    reqList.toArray(perms);
                    log("ActivityCompat.requestPermissions");
                    // REQUEST_CODE_PERMISSION marks requests from check(); a denial of these sets
                    // forced, so closing the prompt can finish the activity.
                    ActivityCompat.requestPermissions(context, perms, SActivityBase.REQUEST_CODE_PERMISSION);
                }
            } else {
                log("reqList.isEmpty() TRUE");
                sWaitResultActivities.remove(context);
            }
        }
        return containsPm;
    }

    public static void onRequestPermissionsResult(final SActivityBase activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode);
        // Results under any other request code are ignored.
        if (requestCode == SActivityBase.REQUEST_CODE_PERMISSION || requestCode == SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED) {
            // Marks the activity's intent so that the next hasPermission() call knows it comes
            // straight after a result and does not request again.
            activity.getIntent().putExtra(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM, TAG);
            boolean forced = false;
            // Empty arrays, such as from an interrupted request, show no prompt.
            if (permissions.length > 0 && grantResults.length > 0) {
                StringBuilder deniedPermissions = new StringBuilder();
                for (int i = 0; i < permissions.length; i ++) {
                    if (i < grantResults.length && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (deniedPermissions.length() > 0) deniedPermissions.append(", ");
                        // Keeps only the last dotted segment, so "android.permission.CAMERA"
                        // becomes "CAMERA". The joined list is used only for logging.
                        String[] strings = permissions[i].split("\\.");
                        deniedPermissions.append(strings[strings.length - 1]);
                    }
                }
                String denied = deniedPermissions.toString();
                if (!denied.isEmpty()) {
                    log("showGoSetWindow " + denied);
                    // Only denials from check()'s request code are forced; unforced denials leave
                    // the activity open when the prompt closes.
                    if (requestCode == SActivityBase.REQUEST_CODE_PERMISSION) forced = true;
                    showGoSetWindow(activity, forced);
                }
            }
        }
    }

    /**
     * Button 1 opens the app's system settings page. Button 2 finishes the activity only when
     * forced.
     */
    private static void showGoSetWindow(final SActivityBase activity, final boolean forced) {
        log("showGoSetWindow " + forced);
        String needPermissionMsg = activity.getString(R.string.slib_need_permission);
        SPromptWindow promptWindow = new SPromptWindow(activity);
        promptWindow.setupButtons(activity.getString(R.string.slib_enable_now), SPromptWindow.BUTTON_STYLE_MAJOR, activity.getString(R.string.slib_close), SPromptWindow.BUTTON_STYLE_MINOR);
        promptWindow.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int id) {
                if (id == 1) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                } else if (id == 2) {
                    if (forced) activity.finish();
                }
            }
        });
        promptWindow.open(0, needPermissionMsg, null);
    }

    /**
     * Returns the current grant state at once. When the permission is denied, it also starts an
     * unforced request unless the marker from onRequestPermissionsResult() is present. The marker
     * is removed on every call, so it suppresses exactly one request.
     */
    public static boolean hasPermission(@NonNull SActivityBase activity, String pm) {
        log("hasPermission? " + pm);
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(activity, pm) != PackageManager.PERMISSION_GRANTED) granted = false;
        if (!granted) {
            Bundle bundle = activity.getIntent().getExtras();
            String resumeFrom = "";
            if (bundle != null) {
                resumeFrom = bundle.getString(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM, "");
            }
            // 刚从权限结果返回时不再重复请求
            if (!resumeFrom.equals(TAG)) {
                ActivityCompat.requestPermissions(activity, new String[] {pm}, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
            }
        }
        activity.getIntent().removeExtra(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM);
        return granted;
    }

    private static void log(String msg) {
        if (DEBUG) {
            SLog.e(TAG, msg);
        }
    }
}
