/*
 * Checks that SConfigsBase settings and a saved SUserAcc come back after a new load from the same
 * application, and that a fresh app starts at its defaults. Accounts are written with
 * SUserAcc.save and read with SConfigsBase.getUserAccInfo, so the test covers both directions and
 * a blank account's empty-string values.
 */
package com.velsadex.slib.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SConfigsBaseTest {
    @Test
    public void settingsSurviveANewLoadAndClearedAccountReadsEmpty() {
        Context app = RuntimeEnvironment.getApplication();
        SConfigsBase.load(app);
        // a fresh app: defaults, no value of an earlier test's app
        assertEquals(1, SConfigsBase.getFontSize());
        assertEquals("", SConfigsBase.getPassword());
        assertTrue(SConfigsBase.needShowNotificationPermissionQuestion());

        SConfigsBase.setFontSize(2);
        SConfigsBase.setPasswordProtection(true, true);
        SUserAcc acc = new SUserAcc();
        // Loads the stored account first, so fields not set here keep their stored values; email
        // was never set and reads back as "".
        acc.load();
        acc.id = 42;
        acc.token = "tk";
        acc.birthday = 18000;
        acc.save();

        // The second load reads everything back, showing that the setters and save wrote the
        // values rather than only holding them.
        SConfigsBase.load(app);
        assertEquals(2, SConfigsBase.getFontSize());
        assertTrue(SConfigsBase.needPasswordProtection());
        SUserAcc again = SConfigsBase.getUserAccInfo();
        assertEquals(42, again.id);
        assertEquals("tk", again.token);
        assertEquals(18000, again.birthday);
        assertEquals("", again.email);

        // the logout path saves a blank account (null strings): it reads back as "", not null
        new SUserAcc().save();
        SUserAcc cleared = SConfigsBase.getUserAccInfo();
        assertEquals(0, cleared.id);
        assertEquals("", cleared.token);
        assertFalse(cleared.isSiUname());
        // A blank account gives an empty avatar URL rather than null or a failure.
        assertEquals("", cleared.getAvatarUrl(app));
    }
}
