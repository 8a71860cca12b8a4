/*
 * GGAdHeadActivity sets one that finishes the activity, and clears it in onDestroy.
 */
package com.greedygame.android.engagement_window;

/**
 * Told when the engagement page asks to close its window.
 */
public interface OnEngagementCloseListener {
    void onCloseCalled();
}
