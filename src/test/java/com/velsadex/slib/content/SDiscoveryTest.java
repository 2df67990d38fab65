/*
 * Tests SDiscovery's count of new articles and its locale check. The check() helper starts
 * SDiscovery.check against the API address taken from the slib.api.url property. It then polls the
 * main looper until the handler answers. A stub server provides three article timestamps. tearDown
 * restores the default locale and clears the property, so later tests neither inherit a changed
 * locale nor reach a stopped server.
 */
package com.velsadex.slib.content;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import stubserver.AccountServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SDiscoveryTest {
    public static class Caller extends SActivityBase {
    }

    private final Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        System.clearProperty("slib.api.url");
    }

    private static int check(SActivityBase ac) throws InterruptedException {
        // MIN_VALUE means "no answer yet", because -1 and 0 are real results.
        final int[] count = {Integer.MIN_VALUE};
        new SDiscovery().check(ac, new SDiscovery.EventHandler() {
            @Override
            public void onCheckFinished(int c) {
                count[0] = c;
            }
        });
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds, idling the main looper so that a callback posted there can
        // run.
        while (count[0] == Integer.MIN_VALUE) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void checkCountsArticlesAfterTheTimestampAndFailsWithoutServer() throws Exception {
        AccountServer server = new AccountServer(); // articles at 1500000000, 1600000000, 1700000000
        server.start();
        System.setProperty("slib.api.url", server.getBaseUrl());
        Caller ac = Robolectric.buildActivity(Caller.class).setup().get();

        SDiscovery.setTimestamp(1650000000);
        // setTimestamp only moves forward, so the older value leaves 1650000000 stored.
        SDiscovery.setTimestamp(1550000000); // older: ignored
        assertEquals(1650000000, SConfigsBase.getDiscoveryLastTimestamp());
        // Of the three articles only the one at 1700000000 is later than 1650000000, so the count
        // is 1.
        assertEquals(1, check(ac));

        server.stop();
        // With the server stopped the request fails, and the handler is expected to receive -1.
        assertEquals(-1, check(ac));
    }

    @Test
    public void supportsTheTwoChineseLocalesOnly() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertTrue(new SDiscovery().support());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertTrue(new SDiscovery().support());
        // zh-HK is refused although it is traditional Chinese; only the zh-CN and zh-TW constants
        // pass.
        Locale.setDefault(new Locale("zh", "HK"));
        assertFalse(new SDiscovery().support());
        Locale.setDefault(Locale.US);
        assertFalse(new SDiscovery().support());
    }
}
