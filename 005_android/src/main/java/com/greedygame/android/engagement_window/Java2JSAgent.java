/*
 * Gives the page's JavaScript four calls: init data, close, redirect and event reporting. Each
 * call works on the web view given at construction and reads its unit ID at call time, so it
 * reflects the last unit set by the activity showing it.
 */
package com.greedygame.android.engagement_window;

import android.webkit.JavascriptInterface;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.helper.RedirectionUrlHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.EngagementRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge that the engagement page reaches as AndroidFunction.
 */
public class Java2JSAgent {

    private final EngageWebView mWebView;

    Java2JSAgent(EngageWebView webView) {
        mWebView = webView;
    }

    /**
     * The data handed to the page's gg_init, as JSON object text.
     */
    @JavascriptInterface
    public String onInitData() {
        JSONObject data = new JSONObject();
        try {
            data.put("unit_id", mWebView.getUnitID());
            data.put("theme_id", CampaignManager.getInstance().getActiveTheme());
            data.put("game_id", GreedyGameAgent.getInstance().getGameProfileId());
            data.put("sdkv", GreedyGameAgent.getInstance().getVersion());
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned, so the page may get
            // fewer keys.
            Logger.getLogger().e("[4.9.1] Could not build the init data", e);
        }
        return data.toString();
    }

    @JavascriptInterface
    public void close() {
        mWebView.close();
    }

    @JavascriptInterface
    public void redirect(String url) {
        RedirectionUrlHelper.redirect(url);
    }

    /**
     * Reports an event of the page, with an optional payload, for the window's unit.
     */
    @JavascriptInterface
    public void event(String eventName, String payload) {
        // Each call builds and submits a new request, passing the payload on as the page gave it.
        EngagementRequest request = new EngagementRequest(eventName);
        request.setUnitID(mWebView.getUnitID());
        request.setPayloadEvent(payload);
        request.submit();
    }
}
