/*
 * Caches EngageWebView instances in a map keyed by URL and builds each one on the application
 * context, so it outlives the activities that show it. getEngagementInstance is the only entry
 * point: a miss creates a view and starts loading it, and a hit returns the stored view, loaded or
 * not.
 */
package com.greedygame.android.engagement_window;

import com.greedygame.android.agent.GreedyGameAgent;

import java.util.HashMap;

/**
 * Keeps one engagement page per URL, loaded ahead on the application context, so that the
 * window can show it at once. Call on the main thread.
 */
public class EngagementWindowManager {

    private static EngagementWindowManager mInstance;
    private final HashMap<String, EngageWebView> mWebViews = new HashMap<String, EngageWebView>();

    public static synchronized EngagementWindowManager getInstance() {
        if (mInstance == null) {
            mInstance = new EngagementWindowManager();
        }
        return mInstance;
    }

    private EngagementWindowManager() {
    }

    /**
     * Returns the page for the URL, and starts loading it the first time it is asked for.
     */
    public EngageWebView getEngagementInstance(String url) {
        EngageWebView webView = mWebViews.get(url);
        if (webView == null) {
            webView = new EngageWebView(GreedyGameAgent.getAppContext());
            mWebViews.put(url, webView);
            // A null URL is still cached, under the null key, but nothing is loaded into that
            // view.
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return webView;
    }
}
