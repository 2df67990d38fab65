package com.velsadex.slib.widget;

/**
 * Told when a window closes; id is the button that closed it (1 first, 2 second).
 */
public interface SOnWindowClosed {
    void onClosed(int id);
}
