/*
 * Asks the server for the session's theme and configuration and spreads the answer across the
 * singleton managers. The constructor snapshots device and network parameters into urlGETParams.
 * getURL appends them as a query string, and modifyParams copies them into the request the base
 * class submits, so both see the same values. A good response sets the random id, the incoming
 * theme with its expiry, priority and offline flag, the beacon values and the event settings, then
 * calls the InitListener. A malformed or theme-less response, or exhausted retries, call its
 * onError instead.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.InitListener;
import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.sql.DeathStarManager;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest extends NetworkRequest {

    private InitListener mApiListener;
    /**
     * Marked transient so it is skipped when the request is serialized, since NetworkRequest is
     * Serializable.
     */
    private transient Logger logger;
    /**
     * Built once in the constructor, so getURL, modifyParams and every retry reuse the same
     * values, including ts.
     */
    private RequestParams urlGETParams;

    public InitRequest(InitListener apiListener) {
        super();
        this.mApiListener = apiListener;
        this.logger = Logger.getLogger();
        this.urlGETParams = new RequestParams();
        urlGETParams.set("ll", NetworkUtilities.getParams("ll"));
        urlGETParams.set("lla", NetworkUtilities.getParams("lla"));
        urlGETParams.set("os", NetworkUtilities.getParams("os"));
        urlGETParams.set("beacon_version", NetworkUtilities.getParams("beacon_version"));
        urlGETParams.set("ds_version", NetworkUtilities.getParams("ds_version"));
        urlGETParams.set("model", NetworkUtilities.getParams("model"));
        urlGETParams.set("carrier", NetworkUtilities.getParams("carrier"));
        urlGETParams.set("netn", NetworkUtilities.getParams("netn"));
        urlGETParams.set("ct", NetworkUtilities.getParams("ct"));
        urlGETParams.set("cr", NetworkUtilities.getParams("cr"));
        urlGETParams.set("bundle", NetworkUtilities.getParams("bundle"));
        urlGETParams.set("mcc", NetworkUtilities.getParams("mcc"));
        urlGETParams.set("d", NetworkUtilities.getParams("d"));
        urlGETParams.set("ts", Long.toString(getEventTime()));
    }

    /**
     * Overriding onSuccess method for NetworkRequest class
     */
    @Override
    public void onSuccess(String response) {
        // While an offline theme is active, the response is ignored and the listener gets no
        // callback at all.
        if (!CampaignManager.getInstance().getOfflineThemeActive()) {
            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(response);
            } catch (JSONException je) {
                logger.e("[9.6.1] Error in forming json out of server's response");
                mApiListener.onError();
                return;
            }

            // optString yields an empty string for a missing key, so a response without theme_id
            // fails at the check below.
            String themeId = jsonResponse.optString("theme_id");

            if (StringUtils.isNullOrEmpty(themeId)) {
                logger.i("[9.6.2] No theme id assigned");
                mApiListener.onError();
                return;
            }

            CampaignManager.getInstance()
                    .setRandomId(jsonResponse.optString("random"));

            // A missing expiry falls back to the current time plus a fixed offset in milliseconds;
            // a missing priority becomes 0 and a missing is_offline becomes false.
            long expiryTime = jsonResponse.optLong("expiry", System.currentTimeMillis() + 7889238000L);
            int priority = jsonResponse.optInt("priority", 0);
            boolean isOfflineTheme = jsonResponse.optBoolean("is_offline", false);

            CampaignManager.getInstance().incomingThemeFromServer(themeId,
                    expiryTime,
                    priority,
                    isOfflineTheme);

            // optJSONArray yields null when beacons is absent, and that null is handed on as it
            // is.
            BeaconManager.getInstance()
                    .setValues(jsonResponse.optJSONArray("beacons"));

            JSONObject eventsJSON = jsonResponse.optJSONObject("events");

            // Without an events object the event settings are left untouched, but init still
            // counts as a success.
            if (eventsJSON != null) {
                DeathStarManager.getInstance()
                        .setValues(eventsJSON.optJSONObject("deathstar"));
            } else {
                logger.i("[9.6.3] No events defined in json response");
            }

            mApiListener.onSuccess();
        }
    }

    /**
     * Overriding onError method for NetworkRequest class
     */
    @Override
    public void onError(VolleyError error) {
        logger.d("[9.6.5] Init job has given up hope. -_-");
        mApiListener.onError();
    }

    @Override
    public int getMaxRetry() {
        // The base error listener counts each failure and re-queues the request while the count is
        // below this value. The first two failures re-queue, and the third reaches onError, so
        // there are three attempts in total.
        return 3;
    }

    @Override
    public boolean shouldAddToDB() {
        // Enqueued in the database on submit, then dequeued by the base class on success or after
        // the last failed attempt.
        return true;
    }

    @Override
    public int getRequestMethod() {
        // With GET, the base submit calls modifyParams rather than modifyPOSTParams.
        return Request.Method.GET;
    }

    /**
     * Overriding getURL method for NetworkRequest class
     */
    @Override
    public String getURL() {
        String url = null;
        try {
            // If encoding fails, url stays null, and the base submit then queues nothing and no
            // listener callback follows.
            url = RequestConstants.API.INIT.getURL() + '?' + this.urlGETParams.urlGETFormat();
            logger.i("[9.6.6] INIT get request. Request URL: " + url);
        } catch (UnsupportedEncodingException uee) {
            logger.e("[9.6.6] Could not decode url for INIT get request. Request will fail.");
        }
        return url;
    }

    /**
     * Overriding modifyParams method for NetworkRequest class
     */
    @Override
    public void modifyParams(RequestParams requestparams) {
        // Replaces the request's parameter map with the constructor snapshot.
        requestparams.setParamsMap(this.urlGETParams.getParamMap());
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.GGINIT.toString();
    }

    @Override
    public int getOffline() {
        return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
    }

    @Override
    public Request.Priority getRequestPriority() {
        // Queued ahead of requests that keep the base class's NORMAL priority.
        return Request.Priority.HIGH;
    }
}
