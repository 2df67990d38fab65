package com.velsadex.slib.widget;

/**
 * Told when an effect (a tip's time, a panel's slide) has ended.
 */
public interface SOnEffectPlaying {
    void finished();
}
