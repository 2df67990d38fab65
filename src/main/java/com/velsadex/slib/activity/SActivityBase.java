/*
 * Base activity that runs an ordered chain of checks on every resume: ad screen, runtime
 * permissions, password, notification permission, guide, account-security prompt and scoring
 * prompt. Each check that opens another screen ends onResume early and sets isOnResumeFinished, so
 * subclasses know the rest did not run. Every start from this activity stamps the target intent
 * and its own intent with a per-process mark. A resume carrying that mark counts as a start from
 * inside the app and skips the ad and password checks. Colorful-mode themes, resizable fonts and
 * guide steps live in static helpers shared by all subclasses, and a server check-in runs at most
 * once per configured interval.
 */
package com.velsadex.slib.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.strategy.SAccSecurityPromptStrategy;
import com.velsadex.slib.strategy.SAdStrategy;
import com.velsadex.slib.strategy.SAskScoringStrategy;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SGuideView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public abstract class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    static final boolean DEBUG = true;

    private static void log(String s) {
        Log.i(TAG, s);
    }

    /**
     * Request codes fall into blocks: password 10010 to 10013, input 10020 to 10029, gallery 10030
     * to 10039, and codes from 20000 up are left to subclasses, so a new code must stay outside
     * the used blocks.
     */
    public static final int REQUEST_CODE_NOT_CARE             = 0;
    public static final int REQUEST_CODE_LOGIN                = 10000;
    public static final int REQUEST_CODE_AD                   = 10001;
    public static final int REQUEST_CODE_AD_S1                = 10002;
    public static final int REQUEST_CODE_AD_S2                = 10003;
    public static final int REQUEST_CODE_PERMISSION_UNFORCED  = 9999;
    public static final int REQUEST_CODE_PERMISSION           = 9998;
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN       = 9997;
    /**
     * Each START__ constant equals the first code of its block, so a range test such as
     * requestCode >= REQUEST_CODE_PWD_START__ && requestCode <= REQUEST_CODE_PWD_END__ catches
     * every password step.
     */
    protected static final int REQUEST_CODE_PWD_START__       = 10010;
    public static final int REQUEST_CODE_PWD_CHECK            = 10010;
    public static final int REQUEST_CODE_PWD_SET_CHECK        = 10011;
    public static final int REQUEST_CODE_PWD_SET              = 10012;
    public static final int REQUEST_CODE_PWD_REPEAT           = 10013;
    protected static final int REQUEST_CODE_PWD_END__         = 10013;
    protected static final int REQUEST_CODE_GALLERY_START__   = 10030;
    public static final int REQUEST_CODE_GALLERY              = 10030;
    protected static final int REQUEST_CODE_GALLERY_END__     = 10039;
    protected static final int REQUEST_CODE_INPUT_START__     = 10020;
    public static final int REQUEST_CODE_INPUT                = 10020;
    protected static final int REQUEST_CODE_INPUT_END__       = 10029;
    public static final int REQUEST_CODE_SET_GENDER           = 10101;
    public static final int REQUEST_CODE_BOOKSHELF_SHOW       = 10201;
    public static final int REQUEST_CODE_SYS_CAMERA           = 10301;
    protected static final int REQUEST_CODE_USERDEF_START__   = 20000;
    /**
     * Result codes are small positive numbers, with subclass codes starting at 100;
     * RESULT_CODE_SPX_PASSWORD_CANCEL is kept far above both so it cannot clash.
     */
    public static final int RESULT_CODE_OK                    = 1;
    public static final int RESULT_CODE_CANCEL                = 2;
    public static final int RESULT_CODE_CLOSE                 = 3;
    public static final int RESULT_CODE_ADDED                 = 4;
    public static final int RESULT_CODE_UPDATED               = 5;
    public static final int RESULT_CODE_DELETED               = 6;
    public static final int RESULT_CODE_MALE                  = 10;
    public static final int RESULT_CODE_FEMALE                = 11;
    /**
     * onActivityResult passes this code back up through each SActivityBase that started one for a
     * result, so a cancelled password closes the whole chain.
     */
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL   = 30000;
    // userdef
    protected static final int RESULT_CODE_USERDEF_START__    = 100;

    /**
     * EXTRA_START_ACTIVITY_FROM carries the value of insiderMark(); parseIntentExtra compares
     * against it and then removes it.
     */
    public static final String EXTRA_START_ACTIVITY_FROM   = "EXTRA_START_ACTIVITY_FROM";
    public static final String EXTRA_RESUME_ACTIVITY_FROM  = "EXTRA_RESUME_ACTIVITY_FROM";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /** http client */
    protected SHttpApi httpApi;
    /** need check these permissions */
    protected List<String> permissionList;
    /** main activity moves the task to back when back key is pressed */
    protected boolean isMainActivity = false;
    /** enable full screen */
    protected boolean fullscreen = false;
    /** keep screen on */
    protected boolean keepScreenOn = false;
    /** disable back key */
    protected boolean disableBackKey = false;
    /** allow system font scale */
    protected boolean allowSysFontScale = false;
    /** allow to instantiate {SAdActivityBase} */
    protected boolean allowLaunchAdActivity = false;
    /** custom ad activity class, no ad check when null */
    protected Class<?> adActivityClass = null;
    /**
     * Sent to adActivityClass as SAdActivityBase.EXTRA_PATTERN_ID when adCheck opens the ad
     * screen.
     */
    protected int adActivityPatternId = 0;
    /** allow to ask for scoring */
    protected boolean allowAskScoring = false;
    /** allow to ask account security */
    protected boolean allowAskAccSecurity = false;
    /** calling onResume() is finished */
    protected boolean isOnResumeFinished = false;
    /**
     * When true, onResume runs SNotification.check as step 4, after the password step.
     */
    protected boolean needNotificationPermission = false;
    /** theme list for colorful mode */
    protected SparseIntArray colorfulThemeList = new SparseIntArray();
    /** auto query data in [autoQueryStatInterval] seconds, eg. 86400 */
    protected int autoQueryStatInterval = -1;
    /** layer id to hide all when password protection */
    protected int passwordProtectLayResId = 0;
    boolean isPasswordActivity = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int mColorfulMode = 0;
    /** start from this package */
    private boolean mStartFromInsider = false;
    /** pause caused by this app itself (for password protection) */
    private boolean mPauseFromInsider = false;

    /** per-process mark for activities started by this app */
    private static final String sInsiderToken = UUID.randomUUID().toString();

    /**
     * Keyed by the concrete activity class and static, so a guide registered on one instance is
     * seen by every instance of that class, and clearGuideMap empties it for all.
     */
    private static HashMap<Class, SGuideView.GuideInfo> sGuideMap = new HashMap<>();
    /**
     * Static, so items added by any activity stay registered for all later activities in the
     * process.
     */
    private static SColorfulModeInterface.Helper sColorfulModeHelper = new SColorfulModeInterface.Helper();
    private static SResizableFontManager sResizableFontManager = new SResizableFontManager();

    /**
     * Subclasses set fullscreen and keepScreenOn before calling super.onCreate, because the window
     * flags are read here, before any content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SScreen.load(this);
        SConfigsBase.load(this);
        // The client is built before tryQueryStat, which may post through it right away.
        httpApi = new SHttpApi("https://api.stats-service.example/api/");
        tryQueryStat();
        mColorfulMode = SConfigsBase.getColorfulMode();
        permissionList = new ArrayList<>();
        // The no-title feature must be requested before setContentView, which is why this runs in
        // onCreate.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (keepScreenOn) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The theme is swapped before super.setContentView, because only views inflated after setTheme
     * pick it up.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        if (colorfulThemeList != null && colorfulThemeList.size() > 0) {
            int colorfulMode = SConfigsBase.getColorfulMode();
            int newTheme = colorfulThemeList.get(colorfulMode);
            if (newTheme != 0) {
                setTheme(newTheme);
            }
        }
        log("setContentView");
        super.setContentView(layoutResID);
        int primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        // On Marshmallow and later a white primary-dark colour would hide white status-bar icons,
        // so the light-status-bar flag switches them to dark.
        if (SBuild.isMarshmallow() && primaryDarkColor == Color.WHITE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The steps run in a fixed order, and each one that opens something returns at once. A later
     * step only runs once every earlier step has passed.
     */
    @Override
    protected void onResume() {
        tryQueryStat();
        int colorfulMode = SConfigsBase.getColorfulMode();
        // A mode changed elsewhere triggers setColorfulMode, which posts a recreate that runs
        // after this onResume completes.
        if (mColorfulMode != colorfulMode) {
            setColorfulMode(colorfulMode);
        }

        super.onResume();

        // Hides the cover layer that onPause raised; the password screen, if needed, is opened
        // further down.
        if (passwordProtectLayResId != 0) {
            View lay = findViewById(passwordProtectLayResId);
            if (lay != null) lay.setVisibility(View.INVISIBLE);
        }
        // init statistics
        MobclickAgent.onResume(this);
        // auto detect start from insider
        mStartFromInsider = false;
        // Both flags are cleared here and set again only by parseIntentExtra or by a start or
        // finish from this activity, so each resume judges its origin anew.
        mPauseFromInsider = false;
        isOnResumeFinished = false;
        // This must run after the resets above: it sets mStartFromInsider only if the intent still
        // holds this process's mark.
        parseIntentExtra();

        // check ad
        boolean isIgnoredActivity = (this instanceof SPasswordActivity) ||
                (this instanceof SAdActivityBase) || (this instanceof SIgnoreActivityBase);
        // The ad, password and guide steps are skipped for the password screen, ad screens and
        // SIgnoreActivityBase subclasses, so those screens never loop into themselves.
        if (!isIgnoredActivity && !mStartFromInsider) {
            if (adActivityClass != null) {
                log("1. check ad");
                isOnResumeFinished = adCheck();
                if (isOnResumeFinished) return;
            }
        }

        log("-1. finished");
        // check permissions
        log("2. check permissions");
        // The permission check runs even for ignored screens and inside starts; a true result
        // means a request is in progress and the rest waits for the next resume.
        isOnResumeFinished = SPermissions.check(this, permissionList);
        if (isOnResumeFinished) return;

        log("-2. finished");

        // check password protection
        if (!isIgnoredActivity && !mStartFromInsider && SConfigsBase.needPasswordProtection()) {
            // Needs both the setting on and a non-empty stored password; an empty password skips
            // the screen.
            if (!SConfigsBase.getPassword().isEmpty()) {
                log("3. SPasswordActivity");
                SPasswordActivity.startCheckPassword(this);
                return;
            }
        }

        log("-3. finished");
        // check notification permission
        if (needNotificationPermission) {
            log("4. needNotificationPermission");
            // Reached only when no ad or permission step stopped the chain and no password screen
            // was opened.
            isOnResumeFinished = SNotification.check(this);
            if (isOnResumeFinished) return;
        }

        log("-4. finished");
        // check guide
        if (!isIgnoredActivity) {
            // A guide is shown only when its id matches the stored guide step id; see
            // getGuideToBeShown.
            SGuideView.GuideInfo guideInfo = getGuideToBeShown();
            if (guideInfo != null) {
                SGuideView.open(this, guideInfo);
                isOnResumeFinished = true;
                return;
            }
            // check ask account security
            if (allowAskAccSecurity) {
                isOnResumeFinished = SAccSecurityPromptStrategy.check(this, SConfigsBase.getUserAccInfo());
                if (isOnResumeFinished) return;
            }
            // check ask scoring
            if (allowAskScoring) {
                isOnResumeFinished = SAskScoringStrategy.check(this);
                if (isOnResumeFinished) return;
            }
        }
        // check and setup colorful mode
        updateColorfulMode();
        // Colors and fonts are applied only when every check passed, so a screen that is about to
        // be covered is not restyled.
        updateResizableFonts();
    }

    /**
     * Called from both onCreate and onResume. With an interval of 86400, a last time of 1000 and
     * an epoch of 87400, the test 87400 >= 1000 + 86400 holds, so both check-ins run and 87400
     * becomes the new last time.
     */
    private void tryQueryStat() {
        log("QueryStat autoQueryStatInterval " + autoQueryStatInterval);
        if (autoQueryStatInterval >= 0) {
            int epoch = SDateTime.getEpochTime();
            int last = SConfigsBase.getLastQueryStatTime();
            log("QueryStat epoch " + epoch);
            log("QueryStat last " + last);
            // The time is stored right after posting, not on success, so a failed request waits a
            // full interval before it is tried again.
            if (epoch >= last + autoQueryStatInterval) {
                queryServerFlags();
                accountCheckIn();
                SConfigsBase.setLastQueryStatTime(epoch);
            }
        }
    }

    @Override
    protected void onPause() {
        // A pause caused by this activity starting or finishing a screen leaves the content
        // visible. Any other pause raises the cover layer so the content stays hidden until
        // onResume.
        if (!mPauseFromInsider) {
            if (passwordProtectLayResId != 0 && SConfigsBase.needPasswordProtection()) {
                View lay = findViewById(passwordProtectLayResId);
                if (lay != null) lay.setVisibility(View.VISIBLE);
            }
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString(EXTRA_START_ACTIVITY_FROM, "");
            // The mark holds a UUID made when this class loads. An intent stamped before a process
            // restart therefore no longer matches and counts as an outside start.
            if (from.equals(insiderMark())) mStartFromInsider = true;
            log("pack " + from);
        }
        // Removing the extra means a later resume without a new inside start (for example, coming
        // back from another app) runs the ad and password checks again.
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        log("mStartFromInsider " + mStartFromInsider);
    }

    /**
     * Package name plus the per-process token, in the form "package:uuid".
     */
    private String insiderMark() {
        return getApplicationInfo().packageName + ":" + sInsiderToken;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SPermissions receives every result so it can finish the check it started in onResume.
        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the password cancel on to this activity's own caller and closes, so each screen
        // in the chain closes in turn.
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
            return;
        }
        // An ad screen answers RESULT_CODE_OK once it has checked the password; when it ended
        // otherwise, the password is asked here, since the return counts as a start from inside.
        if (requestCode == REQUEST_CODE_AD && resultCode != RESULT_CODE_OK
                && SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity neither finishes nor moves back.
            if (disableBackKey) {
                return true;
            }
            // The main screen sends the whole task to the background instead of finishing, and the
            // result of moveTaskToBack is returned as the handled flag.
            if (isMainActivity) {
                return moveTaskToBack(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources getResources() {
        // Unless allowSysFontScale is set, every resource lookup goes through what
        // SScreen.getDefFontResources returns for the base resources.
        if (allowSysFontScale) {
            return super.getResources();
        }
        return SScreen.getDefFontResources(this, super.getResources());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * set up system bars properly
     * @param activity base activity instance
     * @param statusBarViewId id of the view that takes the status bar's height, or 0 for none
     * @param navigationBarViewId id of the view that takes the navigation bar's height, or 0 for none
     */
    public static void setupSystemBars(SActivityBase activity, int statusBarViewId, int navigationBarViewId) {
        // A null activity is ignored; an id of 0 skips that bar only.
        if (activity == null) return;
        if (statusBarViewId != 0) {
            SScreen.supportFixForCutout(activity, statusBarViewId);
        }
        if (navigationBarViewId != 0) {
            SScreen.setupFakeNavigationBar(activity, navigationBarViewId);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            // The pause that follows comes from this activity itself, so onPause does not raise
            // the password cover.
            mPauseFromInsider = true;
            log("startActivity");
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
            super.startActivity(intent);
            // Stamps this activity's own intent too, so that returning to it counts as an inside
            // start and skips the ad and password checks.
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
        }
    }

    /**
     * Same stamping as startActivity; adCheck reaches here with REQUEST_CODE_AD.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent != null) {
            mPauseFromInsider = true;
            log("startActivityForResult " + requestCode);
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
            super.startActivityForResult(intent, requestCode);
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }

    /**
     * The overload that takes options is stamped the same way, so all three start paths mark both
     * intents.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent != null) {
            mPauseFromInsider = true;
            log("startActivityForResult");
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
            super.startActivityForResult(intent, requestCode, options);
            getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, insiderMark());
        }
    }

    /**
     * Finishing also pauses, and this flag keeps that pause from raising the password cover.
     */
    @Override
    public void finish() {
        mPauseFromInsider = true;
        super.finish();
    }

    /**
     * Final, so subclasses read the value parseIntentExtra set but cannot change how it is found.
     */
    protected final boolean startFromInsider() {
        return mStartFromInsider;
    }

    private boolean adCheck() {
        log("adCheck");
        // When SAdStrategy does not let the account pass, the ad screen opens for a result and
        // true stops the rest of onResume; when it passes, false lets the chain go on.
        if (!SAdStrategy.pass(SConfigsBase.getUserAccInfo())) {
            Intent i = new Intent(SActivityBase.this, adActivityClass);
            i.putExtra(SAdActivityBase.EXTRA_PATTERN_ID, adActivityPatternId);
            startActivityForResult(i, REQUEST_CODE_AD);
            return true;
        }
        log("adCheck pass through");
        return false;
    }

    /**
     * Stores the current epoch as the last ad time that SConfigsBase keeps.
     */
    public void clearAdCounts() {
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    public void clearGuideMap() {
        sGuideMap.clear();
    }

    public void putIntoGuideMap(Class classz, SGuideView.GuideInfo info) {
        sGuideMap.put(classz, info);
    }

    /**
     * Returns null when no guide is registered for this class, or when the stored step id differs
     * from info.id. For example, info.id 2 with a stored step 1 gives null, so onResume goes on to
     * the next check.
     */
    public SGuideView.GuideInfo getGuideToBeShown() {
        SGuideView.GuideInfo ret = null;
        if (sGuideMap != null) {
            ret = sGuideMap.get(getClass());
            if (ret != null) {
                int guideStepId = SConfigsBase.getGuideStepId();
                if (guideStepId != ret.id) ret = null;
            }
        }
        return ret;
    }

    /**
     * Items go into the shared static helper, so they apply to every activity that later calls
     * updateColorfulMode.
     */
    public void addColorfulItem(@IdRes int id, int mode, SColorfulModeInterface.ColorfulType type, int value, @IdRes int parentId) {
        sColorfulModeHelper.addColorfulItem(id, mode, type, value, parentId);
    }

    public void removeColorfulItem(@IdRes int id, int mode, SColorfulModeInterface.ColorfulType type, @IdRes int parentId) {
        sColorfulModeHelper.removeColorfulItem(id, mode, type, parentId);
    }

    /**
     * Reads the stored mode each time rather than mColorfulMode, so it applies whatever was saved
     * last.
     */
    public void updateColorfulMode() {
        int colorfulMode = SConfigsBase.getColorfulMode();
        sColorfulModeHelper.updateColorfulMode(this, colorfulMode);
    }

    /**
     * Each view id gets three sizes; updateResizableFonts picks one from the stored font size
     * setting.
     */
    public void addResizableFontItem(@IdRes int id, int smallSize, int normalSize, int largeSize) {
        sResizableFontManager.addItem(id, smallSize, normalSize, largeSize);
    }

    public void updateResizableFonts() {
        int fontSize = SConfigsBase.getFontSize();
        sResizableFontManager.update(this, fontSize);
    }

    /**
     * The mode is saved before the recreate, so the new instance reads it in onCreate and
     * setContentView and picks the matching theme.
     */
    public void setColorfulMode(int colorfulMode) {
        mColorfulMode = colorfulMode;
        SConfigsBase.setColorfulMode(colorfulMode);
        // recreate after the current message is handled
        new Handler().post(runnableRecreate);
    }

    /**
     * Posted through a Handler so recreate runs after the current lifecycle call has returned.
     */
    private Runnable runnableRecreate = new Runnable() {
        @Override
        public void run() {
            log("recreate");
            recreate();
        }
    };

    /**
     * Posts the package, version and language to stat/ckin. When a parsed response arrives, its
     * sys field is stored as the server flags; a null response changes nothing.
     */
    protected void queryServerFlags() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", getApplicationInfo().packageName);
        params.put("ver", SAppInfo.getVer(this));
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", "YOUR_STAT_TOKEN");

        // getParseClass tells SHttpApi which Resp subclass to build, which is why onDone can cast
        // resp to ApiStatCkin.
        httpApi.post("stat/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiStatCkin res = (ApiStatCkin) resp;
                    log("QueryStat res.body.timestamp " + res.body.timestamp);
                    log("QueryStat res.body.pkg " + res.body.pkg);
                    log("QueryStat res.body.sys " + res.body.sys);
                    SConfigsBase.setServerFlags(res.body.sys);
                }
            }

            @Override
            public void onError(int err, String reason) {
                log("onError err " + err + " " + reason);
            }
        });
    }

    /**
     * Field names must match the response keys, because the parser fills body.timestamp, body.pkg
     * and body.sys from the type returned by getParseClass.
     */
    private class ApiStatCkin extends SHttpApi.Resp {
        _statCkin body;

        class _statCkin {
            int timestamp;
            String pkg;
            String sys;
        }
    }

    /**
     * Runs only for a stored account with a positive id and a non-empty token; otherwise it
     * returns before building any request.
     */
    protected void accountCheckIn() {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.id <= 0L || userAcc.token == null || userAcc.token.isEmpty()) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);

        httpApi.post("groups/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAccountCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiAccountCkin res = (ApiAccountCkin) resp;
                    log("accountCheckIn res.body.timestamp " + res.body.timestamp);
                    log("accountCheckIn res.body.pkg " + res.body.pkg);
                    log("accountCheckIn res.body.params " + res.body.params);
                    // The params string from the response goes to onAccParamsUpdated, which
                    // subclasses override to apply it.
                    onAccParamsUpdated(res.body.params);
                }
            }

            @Override
            public void onError(int err, String reason) {
                log("onError err " + err + " " + reason);
                // Only for error code 100007, a newly built SUserAcc is saved in place of the
                // loaded one; any other error is just logged.
                if (err == 100007) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.save();
                }
            }
        });
    }

    /**
     * Called from the check-in callback with the raw params string; the base version does nothing.
     */
    protected void onAccParamsUpdated(String params) {
        // override in subclasses to apply account params
    }

    /**
     * Same parsing contract as ApiStatCkin, with params in place of sys.
     */
    private class ApiAccountCkin extends SHttpApi.Resp {
        _groupsCkin body;

        class _groupsCkin {
            int timestamp;
            String pkg;
            String params;
        }
    }
}
