/*
 * Drives MainActivity's login, account-screen, settings-sync and check-in flows under Robolectric
 * against an AccountServer started in setUp. Before loading SConfigsBase, setUp sets the
 * slib.api.url system property to that server's base URL, and tearDown stops the server and clears
 * the property. Each test builds MainActivity with startMain, which keeps its controller in mMain
 * for the helpers. It then reaches other screens through openFromRow and signIn, which build them
 * from recorded intents and hand their results back by hand, because Robolectric only records
 * activity starts. The server answers asynchronously, so checks on what it received, or on what
 * the app did with its answers, go through waitUntil.
 */
package com.velsadex.qdiary;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SAccInfoActivity;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, account screen, settings sync and check-in against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Credentials of an account the server knows; signIn types them, and tests fetch that
     * account's live record with mServer.account(EMAIL) to read or change its token, params,
     * signature and other fields.
     */
    private static final String EMAIL = "demo@example.com"; // stubs/server/accounts.json
    private static final String PASSWORD = "demo123";

    /**
     * Created anew in every setUp and stopped in tearDown; tests change its records directly, for
     * example replacing a token or setting params and flags, to steer what the app sees next.
     */
    private AccountServer mServer;
    /**
     * Controller of the MainActivity built by the latest startMain; rowName, openFromRow and
     * signIn all act on it, so a second startMain moves them to the new instance.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mServer = new AccountServer();
        mServer.start();
        // Must be in place before any request is made, since it carries this server's base URL;
        // tearDown clears it so it does not leak into other test classes.
        System.setProperty("slib.api.url", mServer.getBaseUrl());
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("slib.api.url");
    }

    /**
     * Polls cond every 10 ms for up to 10 seconds, draining the main looper after each sleep so
     * callbacks posted by background work run and can change what cond reads. It fails with "timed
     * out" once the deadline passes, and returns at once, without idling, if cond already holds.
     */
    private static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private MainActivity startMain() {
        // setup() runs the whole create-start-resume sequence; scrollToPage(2) then moves to the
        // Me page, whose login row rowName and openFromRow read.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().scrollToPage(2);
        return mMain.get();
    }

    private String rowName() {
        return ((TextView) mMain.get().findViewById(R.id.slib_login_tv_name)).getText().toString();
    }

    /** taps the Me page's login row; returns the screen it opened */
    private <T extends android.app.Activity> T openFromRow(Class<T> cls) {
        // The login row opens a different screen depending on the state: SLoginActivity while
        // signed out, SAccInfoActivity once signed in; the class check catches a row that opened
        // the wrong one.
        mMain.get().findViewById(R.id.slib_login_lay_body).performClick();
        Intent intent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the screen from the recorded intent so it receives the same extras as a real
        // start.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** signs in with the typed email and password; the result goes back to the main screen */
    private void signIn(SLoginActivity login, String pwd) throws InterruptedException {
        ((EditText) login.findViewById(R.id.slib_login_ste_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.slib_login_ste_password)).setText(pwd);
        login.findViewById(R.id.slib_login_stb_login).performClick();
        // The login screen finishes only after a successful sign-in; with a wrong password it
        // stays open, so this wait would time out.
        waitUntil(login::isFinishing);
        // receiveResult finds the pending request whose intent filter-equals this one, so a fresh
        // intent naming the same component matches the start made by openFromRow.
        Intent started = new Intent(mMain.get(), SLoginActivity.class);
        shadowOf(mMain.get()).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Pause and resume let the Me page run its resume path again, which is what the rowName
        // checks after signIn rely on.
        mMain.pause().resume();
    }

    /**
     * Builds settings JSON in the shape the server stores, with bgId fixed at 3 and both switches
     * on. For example, params(1000, 2, 1) gives
     * {"timestamp":1000,"bgId":3,"isGuideOn":true,"isNotificationOn":true,"fontSize":2,"synchronization":1}.
     */
    private String params(int timestamp, int fontSize, int sync) {
        return "{\"timestamp\":" + timestamp + ",\"bgId\":3,\"isGuideOn\":true,\"isNotificationOn\":true,"
                + "\"fontSize\":" + fontSize + ",\"synchronization\":" + sync + "}";
    }

    @Test
    public void loginFromMePageShowsTheAccountAndSendsLocalSettings() throws Exception {
        startMain();
        assertEquals("Log in", rowName());
        SLoginActivity login = openFromRow(SLoginActivity.class);
        EditText email = login.findViewById(R.id.slib_login_ste_email);
        EditText pwd = login.findViewById(R.id.slib_login_ste_password);
        View ok = login.findViewById(R.id.slib_login_stb_login);
        TextView tip = login.findViewById(R.id.slib_login_stv_err);

        // With both fields empty, a tap on login moves focus to the email field even though the
        // password field had it. Once the email is filled, a tap moves focus to the password
        // field.
        pwd.requestFocus();
        ok.performClick();
        assertTrue(email.isFocused());
        email.setText(EMAIL);
        email.requestFocus();
        ok.performClick();
        assertTrue(pwd.isFocused());

        // A wrong password is reported in the tip view with the server's message, and the screen
        // stays open for another try.
        pwd.setText("wrong");
        ok.performClick();
        waitUntil(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("Wrong email or password", tip.getText().toString());
        assertFalse(login.isFinishing());

        // The register and forgotten-password links only start a browser screen; the test checks
        // just the endings of their EXTRA_URL values, not the host.
        login.findViewById(R.id.slib_login_stb_register).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(SBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("EXTRA_URL").endsWith("register"));
        login.findViewById(R.id.slib_login_stb_forget).performClick();
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("EXTRA_URL").endsWith("forgetpasswd"));

        // Set before signing in so the upload that follows login carries fontSize 2, which the
        // assertions below read back from the server.
        Configs.setFontSize(2);
        signIn(login, PASSWORD);
        assertEquals("Demo", rowName());
        assertEquals("Writing every day", ((TextView) mMain.get().findViewById(R.id.slib_login_tv_signature)).getText().toString());
        // the server held no settings, so the local ones were sent
        waitUntil(() -> mServer.account(EMAIL).params != null);
        assertEquals(2, new Params(mServer.account(EMAIL).params).fontSize);
        assertEquals("1.0", new Params(mServer.account(EMAIL).params).version);
    }

    @Test
    public void thirdPartySignInReportsNotAvailable() throws Exception {
        startMain();
        SLoginActivity login = openFromRow(SLoginActivity.class);
        // performClick ignores visibility, so the buttons of the hidden sign-in layout still run
        // their handlers here.
        assertEquals(View.GONE, login.findViewById(R.id.slib_login_lay_sign_in).getVisibility());
        TextView tip = login.findViewById(R.id.slib_login_stv_err);
        login.findViewById(R.id.slib_login_sib_wechat).performClick();
        assertEquals("WeChat is not installed", tip.getText().toString());
        login.findViewById(R.id.slib_login_sib_qq).performClick();
        assertEquals("Sign-in failed", tip.getText().toString());
        login.findViewById(R.id.slib_login_sib_google).performClick();
        assertEquals("Google sign-in failed", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
        // An account id of 0 is the signed-out state that expiredTokenSignsTheAppOut also waits
        // for, so none of the three buttons signed anyone in.
        assertEquals(0, SConfigsBase.getUserAccId());
    }

    @Test
    public void accountScreenShowsEditsUploadsAvatarAndLogsOut() throws Exception {
        startMain();
        signIn(openFromRow(SLoginActivity.class), PASSWORD);
        // Changing the server's signature before the account screen opens shows that the screen
        // fetches the profile from the server instead of keeping what login returned.
        AccountServer.Account acc = mServer.account(EMAIL);
        acc.signature = "Set on the server";
        SAccInfoActivity info = openFromRow(SAccInfoActivity.class);
        TextView signature = info.findViewById(R.id.slib_accinfo_tv_signature);
        waitUntil(() -> "Set on the server".equals(signature.getText().toString()));
        assertEquals(EMAIL, ((TextView) info.findViewById(R.id.slib_accinfo_tv_email)).getText().toString());

        // Each edit is simulated by feeding a result back. Text input supplies the nickname and
        // the signature; the gender row gets only result code 11, after which the screen shows
        // Female and the server stores 2.
        info.findViewById(R.id.slib_accinfo_lay_nickname).performClick();
        Intent input = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(input, 1, new Intent().putExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT, "Kit"));
        info.findViewById(R.id.slib_accinfo_lay_gender).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, 11, null);
        info.findViewById(R.id.slib_accinfo_lay_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the label reads 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click queued on the main thread before the next row is tapped.
        shadowOf(getMainLooper()).idle();
        info.findViewById(R.id.slib_accinfo_lay_signature).performClick();
        input = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(input, 1, new Intent().putExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT, "Hi"));

        assertEquals("Kit", ((TextView) info.findViewById(R.id.slib_accinfo_tv_nickname)).getText().toString());
        assertEquals("Female", ((TextView) info.findViewById(R.id.slib_accinfo_tv_gender)).getText().toString());
        assertEquals("1990-05-17", ((TextView) info.findViewById(R.id.slib_accinfo_tv_birthday)).getText().toString());
        assertEquals("Hi", signature.getText().toString());
        // Edits reach the server asynchronously; waiting for the signature, the last edit made,
        // comes before the other server fields are compared.
        waitUntil(() -> "Hi".equals(acc.signature));
        assertEquals("Kit", acc.uname);
        assertEquals(2, acc.gender);
        // Compared with the locally stored birthday, not a literal, so the check holds whatever
        // encoding the app uses for the date.
        assertEquals(SConfigsBase.getUserAccBirthday(), acc.birthday);

        Application app = RuntimeEnvironment.getApplication();
        // An 8x8 PNG in the cache directory plays the clipped image the gallery returns; the
        // upload must delete it, as the last check of this block shows.
        File clip = new File(app.getCacheDir(), "_av_clip.png");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        info.findViewById(R.id.slib_accinfo_lay_avatar).performClick();
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(info).receiveResult(gallery, 1, new Intent().putExtra(SGalleryActivity.EXTRA_RESULT_CLIP, clip.getPath()));
        TextView tip = info.findViewById(R.id.slib_accinfo_stv_avatar);
        waitUntil(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("Avatar uploaded", tip.getText().toString());
        // The stored avatar URL must point at the server's root, and the same URL must be copied
        // into SConfigsBase.
        assertTrue(acc.avatar.startsWith(mServer.getRootUrl()));
        assertEquals(acc.avatar, SConfigsBase.getUserAccAvatar());
        assertFalse(clip.exists());

        // Logout finishes the account screen at once, while the server's token is cleared
        // afterwards, hence the wait at the end.
        info.findViewById(R.id.slib_accinfo_stb_logout).performClick();
        assertTrue(info.isFinishing());
        mMain.pause().resume();
        assertEquals("Log in", rowName());
        waitUntil(() -> acc.token.isEmpty());
    }

    @Test
    public void syncedSettingIsSentAfterASecondAndNewerServerSettingsWinAtLogin() throws Exception {
        int now = SDateTime.getEpochTime();
        // The server's settings carry a timestamp 100 seconds before now, older than the local
        // sync stamp set next.
        mServer.setParams(EMAIL, params(now - 100, 2, 1), now - 100);
        Configs.setParamsLastSyncTimestamp(now); // local is newer, but a login takes the server's
        startMain();
        signIn(openFromRow(SLoginActivity.class), PASSWORD);
        assertEquals(2, Configs.getFontSize());
        assertEquals(1, Configs.getSynchronization());
        assertEquals(3, Configs.getDefBgId());

        String before = mServer.account(EMAIL).params;
        // Turning notifications off schedules a delayed upload. After 900 ms of looper time and a
        // real 200 ms pause for any request, the params string is unchanged. Another 200 ms, 1100
        // ms in total, lets the upload run, so its delay lies between 900 and 1100 ms.
        mMain.get().findViewById(R.id.sis_me_notification).performClick();
        assertFalse(Configs.isNotificationOn());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(200);
        assertEquals(before, mServer.account(EMAIL).params);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil(() -> !new Params(mServer.account(EMAIL).params).isNotificationOn);
    }

    @Test
    public void checkInOnStartAppliesNewerServerSettingsAndFlags() throws Exception {
        startMain();
        signIn(openFromRow(SLoginActivity.class), PASSWORD);
        waitUntil(() -> mServer.account(EMAIL).params != null);
        // newer is 60 seconds past the sync stamp left by the login upload, so the check-in on the
        // next start sees the server's settings as newer and applies fontSize 0 and
        // synchronization 2.
        int newer = Configs.getParamsLastSyncTimestamp() + 60;
        mServer.setParams(EMAIL, params(newer, 0, 2), newer);
        mServer.setFlags("N");
        // Zeroing the last stat-query time makes the second startMain perform the check-in that
        // fetches these settings and the flag N.
        SConfigsBase.setLastQueryStatTime(0);
        startMain();
        waitUntil(() -> Configs.getSynchronization() == 2 && "N".equals(SConfigsBase.getServerFlags()));
        assertEquals(0, Configs.getFontSize());
        assertEquals(newer, Configs.getParamsLastSyncTimestamp());
    }

    @Test
    public void expiredTokenSignsTheAppOut() throws Exception {
        startMain();
        signIn(openFromRow(SLoginActivity.class), PASSWORD);
        assertEquals("Demo", rowName());
        // Replacing the server's token leaves the app holding one the server no longer accepts.
        // The check-in on the next start then signs the app out: the account id drops to 0, and
        // after a resume the row reads Log in again.
        mServer.account(EMAIL).token = "signed-in-elsewhere";
        SConfigsBase.setLastQueryStatTime(0);
        startMain();
        waitUntil(() -> SConfigsBase.getUserAccId() == 0);
        mMain.pause().resume();
        assertEquals("Log in", rowName());
    }
}
