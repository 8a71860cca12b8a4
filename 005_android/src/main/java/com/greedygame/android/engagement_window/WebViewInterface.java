/*
 * GGAdHeadActivity sets one to hide its loader and show the page, and clears it in onDestroy.
 */
package com.greedygame.android.engagement_window;

/**
 * Told when the engagement page has finished loading.
 */
public interface WebViewInterface {
    void onPageLoad();
}
