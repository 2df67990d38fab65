package com.velsadex.slib.activity;

/**
 * Base of activities that the ad and password checks of SActivityBase.onResume skip.
 */
public abstract class SIgnoreActivityBase extends SActivityBase {
}
