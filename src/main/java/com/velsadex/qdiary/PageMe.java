/*
 * Shows the settings tab, reading sync mode, font size, default background, password protection
 * and notification state from Configs, and lets the user change each one through a picker, the
 * style dialog or a switch. Each change is written to Configs first. It then schedules one delayed
 * upload of all settings through a Handler, and finally refreshes the row it affects. update()
 * redraws every row from Configs and forwards resume to SLogin. onActivityResult passes results to
 * SLogin and stores the password-protection choice only when the password screen reports success.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.tab.STabFragmentBase;
import com.velsadex.slib.dialog.SNumberPicker;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public class PageMe extends STabFragmentBase {
    private static final boolean DEBUG = true;
    private static final String TAG = "PageMe";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Labels indexed by the stored synchronization value. The picker range and the clamp in
     * updateSync both follow this array's length, so values run from 0 to length-1.
     */
    @StringRes
    private static final int[] SYNC_STRING_RES = new int[] {
            R.string.slib_off,
            R.string.slib_wifi_only,
            R.string.slib_wifi_data
    };

    /**
     * Labels indexed by the stored font size value, used the same way as SYNC_STRING_RES.
     */
    @StringRes
    private static final int[] FONT_SIZE_STRING_RES = new int[] {
            R.string.slib_fz_small,
            R.string.slib_fz_normal,
            R.string.slib_fz_large
    };

    /**
     * Non-null only while an upload is posted and not yet run. uploadParams uses it to cancel that
     * pending post.
     */
    private Handler mHandler;
    private Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that a later uploadParams finds no pending post to cancel.
            // Params.upload reads Configs when it runs, so it sends the values current at that
            // moment.
            mHandler = null;

            Params.upload((MainActivity) getHost());
        }
    };

    public static PageMe newInstance(int pageIndex) {
        PageMe page = new PageMe();
        // The arguments carry the page index and the layout that the base class inflates.
        Bundle bundle = newArguments(pageIndex, R.layout.page_me);
        page.setArguments(bundle);
        return page;
    }

    @Override
    protected void init() {
        log("init");
        final MainActivity host = (MainActivity) getHost();

        // SLogin is set up with the host here, before update() and onActivityResult forward resume
        // and results to it.
        SLogin.init(host);

        findViewById(R.id.lay_me_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSyncDialog();
            }
        });

        findViewById(R.id.lay_me_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFontSizeDialog();
            }
        });

        findViewById(R.id.lay_me_style).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current default background. A new choice is saved,
                // queued for upload, and then shown in the preview.
                StyleBgDialog.showDialog(host, Configs.getDefBgId(), new StyleBgDialog.EventHandler() {
                    @Override
                    public void onValueChanged(int bgId) {
                        Configs.setDefBgId(bgId);
                        uploadParams();
                        updateStyle();
                    }
                });
            }
        });

        ((SImageSwitcher)findViewById(R.id.sis_me_notification)).setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean isOnSideA) {
                // Side A means notifications off and side B means on, the same mapping
                // updateNotify uses to set the switch.
                Configs.setNotificationOn(!isOnSideA);
                uploadParams();
            }
        });

        ((SImageSwitcher)findViewById(R.id.sis_me_password_protection)).setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
            @Override
            public void sideChanged(boolean isOnSideA) {
                // The switch already shows the new side. Moving to side A, which turns protection
                // off, asks for the current password; moving to side B asks for a new one. The
                // outcome arrives in onActivityResult.
                if (isOnSideA) {
                    SPasswordActivity.startCheckPassword(host);
                } else {
                    SPasswordActivity.startSetPassword(host);
                }
            }
        });

        findViewById(R.id.lay_me_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataController.share(host);
            }
        });

        findViewById(R.id.lay_me_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView tv = (TextView) findViewById(R.id.tv_me_ver_set);
        // With no host the version label is left blank.
        tv.setText(host != null ? SAppInfo.getVer(host) : "");
    }

    @Override
    public void update() {
        log("update");
        // Every row is redrawn from Configs, so changes made elsewhere, such as settings applied
        // after a login, appear when the page updates.
        SLogin.onResume((MainActivity) getHost());

        updateSync();
        updateFont();
        updateStyle();
        updatePwdProt();
        updateNotify();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // When SLogin reports a login, the server's settings JSON goes to Params.accParamsUpdated.
        // That call either applies the JSON locally or uploads the local settings.
        SLogin.onActivityResult(requestCode, resultCode, data, new SLogin.EventHandler() {
            @Override
            public void onLoggedIn(String paramsJson) {
                Params.accParamsUpdated((MainActivity) getHost(), paramsJson);
            }
        });

        // Only RESULT_CODE_OK stores the switch's current side. Side B stores protection as on.
        if (resultCode == SActivityBase.RESULT_CODE_OK) {
            Configs.setPasswordProtection(!((SImageSwitcher)findViewById(R.id.sis_me_password_protection)).isOnSideA(), true);
        }
        // This always resyncs the switch to the stored value, so any other result flips the
        // switch back.
        updatePwdProt();
    }

    /**
     * Debounces uploads by cancelling any pending post and scheduling a new one 1000 ms ahead. For
     * example, three changes made 300 ms apart lead to a single upload 1000 ms after the last
     * change. new Handler() binds to the calling thread's looper, here the UI thread the listeners
     * run on.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new Handler();
        mHandler.postDelayed(mRunnableUploadParams, 1000/*ms*/);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    private void updateSync() {
        TextView tv = (TextView) findViewById(R.id.tv_me_sync_set);

        int sync = Configs.getSynchronization();
        // A stored value outside the array, such as -1 or 5, shows the label at index 0.
        if (sync < 0 || sync >= SYNC_STRING_RES.length) {
            sync = 0;
        }
        tv.setText(getString(SYNC_STRING_RES[sync]));
    }

    private void updateFont() {
        TextView tv = (TextView) findViewById(R.id.tv_me_font_set);

        int fz = Configs.getFontSize();
        // Same clamp as updateSync: an out-of-range font size shows the first label.
        if (fz < 0 || fz >= FONT_SIZE_STRING_RES.length) {
            fz = 0;
        }
        tv.setText(getString(FONT_SIZE_STRING_RES[fz]));
    }

    private void updateStyle() {
        ImageView iv = (ImageView) findViewById(R.id.iv_me_style);
        MainActivity host = (MainActivity) getHost();
        // Without a host the preview image is left unchanged.
        if (host == null) return;

        StyleBg.showImage(iv, Configs.getDefBgId());
    }

    private void updatePwdProt() {
        SImageSwitcher sis = (SImageSwitcher) findViewById(R.id.sis_me_password_protection);
        // Side B shows protection on, matching how onActivityResult stores !isOnSideA.
        if (Configs.needPasswordProtection()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    private void updateNotify() {
        SImageSwitcher sis = (SImageSwitcher) findViewById(R.id.sis_me_notification);
        if (Configs.isNotificationOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    /**
     * Builds a single-entry picker whose range 0 to length-1 keeps getDisplayValue's index inside
     * SYNC_STRING_RES.
     */
    private void openSyncDialog() {
        List<SNumberPicker.Info> infoList = new ArrayList<>();
        SNumberPicker.Info info = new SNumberPicker.Info();
        info.title = getString(R.string.slib_synchronization);
        info.minValue = 0;
        info.maxValue = SYNC_STRING_RES.length - 1;
        info.value = Configs.getSynchronization();
        info.listener = new SNumberPicker.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPicker picker, int oldVal, int newVal) {
                // Store, queue the upload, then refresh the label, the same sequence every setting
                // change follows.
                Configs.setSynchronization(newVal);
                uploadParams();
                updateSync();
            }

            @Override
            public String getDisplayValue(int position) {
                return getString(SYNC_STRING_RES[position]);
            }

            @Override
            public String getMessage(int position) {
                return null;
            }
        };
        infoList.add(info);

        SActivityBase host = (SActivityBase) getActivity();
        // The dialog needs an SActivityBase. When the fragment is detached, getActivity gives null
        // and nothing is shown.
        if (host == null) return;
        SNumberPicker.showDialog(host, infoList);
    }

    /**
     * Mirrors openSyncDialog for font size, with the range bounded by FONT_SIZE_STRING_RES.
     */
    private void openFontSizeDialog() {
        List<SNumberPicker.Info> infoList = new ArrayList<>();
        SNumberPicker.Info info = new SNumberPicker.Info();
        info.title = getString(R.string.slib_font_size);
        info.minValue = 0;
        info.maxValue = FONT_SIZE_STRING_RES.length - 1;
        info.value = Configs.getFontSize();
        info.listener = new SNumberPicker.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPicker picker, int oldVal, int newVal) {
                // The new size goes to Configs and the upload queue before the label is refreshed.
                Configs.setFontSize(newVal);
                uploadParams();
                updateFont();
            }

            @Override
            public String getDisplayValue(int position) {
                return getString(FONT_SIZE_STRING_RES[position]);
            }

            @Override
            public String getMessage(int position) {
                return null;
            }
        };
        infoList.add(info);

        SActivityBase host = (SActivityBase) getActivity();
        if (host == null) return;
        SNumberPicker.showDialog(host, infoList);
    }
}
