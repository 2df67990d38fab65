package com.velsadex.slib.activity.tab;

/**
 * What the tab frame shows for one page: its tab icons, its name (tab and title), the title's
 * colour and the title bar's top button (0 for none).
 */
public class STabPageInfo {
    /** tab icon while the page is not the current one */
    public int pageBgIconResId;
    /** tab icon while the page is the current one */
    public int pageHiIconResId;
    public int tabNameResId;
    public int titleColorResId;
    public int pageTopBtnResId;
}
