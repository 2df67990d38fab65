package com.velsadex.slib.strategy;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;

public class SAdStrategy {
    /** seconds after an ad during which no ad screen is shown */
    private static final int AD_INTERVAL = 3600;

    /**
     * True (no ad screen) while less than an hour has passed since the last ad time.
     */
    public static boolean pass(SUserAcc userAcc) {
        int elapsed = SDateTime.getEpochTime() - SConfigsBase.getLastShowAdTime();
        return elapsed >= 0 && elapsed < AD_INTERVAL;
    }
}
