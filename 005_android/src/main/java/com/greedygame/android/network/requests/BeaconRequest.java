/*
 * Sends a POST beacon whose body and headers depend on the verbosity value held in the extras
 * JSON. Callers set the extras, a list of parameter names, the URL and whether to keep headers,
 * and the network layer then calls modifyPOSTParams and modifyHeaders. With LOW verbosity the body
 * and the headers are cleared. With HIGH verbosity the whole extras object goes in as one field,
 * plus the named parameters. Any other value sends only the named parameters. Results are only
 * logged.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.utilities.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconRequest extends NetworkRequest {
    /**
     * Both start empty, so a beacon sent without updates still runs through modifyPOSTParams
     * without a null check.
     */
    private JSONObject mBeaconExtras;
    private JSONArray mSpecificParams;

    private String mUrl;
    private boolean mUseHeader;

    public BeaconRequest() {
        mUrl = RequestConstants.API.BEACON.getURL();
        mUseHeader = true;
        mBeaconExtras = new JSONObject();
        mSpecificParams = new JSONArray();
    }

    /**
     * Replaces the whole extras object rather than merging into it.
     */
    public void updateExtras(JSONObject params) {
        mBeaconExtras = params;
    }

    public void updateSpecificParams(JSONArray jsonArray) {
        mSpecificParams = jsonArray;
    }

    public void setUseHeader(boolean useHeader) {
        mUseHeader = useHeader;
    }

    public void updateURL(String mUrl) {
        this.mUrl = mUrl;
    }

    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public void onSuccess(String response) {
        Logger.getLogger().i("[9.0.1] Beacon request Success " + response);
    }

    @Override
    public void onError(VolleyError error) {
        Logger.getLogger().e("[9.0.2] Beacon request Failure " + error);
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public void modifyPOSTParams(RequestParams requestparams) {

        // optInt gives 0 when "verbosity" is missing, so the outcome then depends on how 0
        // compares with the HIGH and LOW values.
        if (mBeaconExtras.optInt("verbosity") == BeaconConstants.Verbosity.HIGH.getValue()) {
            requestparams.set("beacons", mBeaconExtras.toString());
        } else if (mBeaconExtras.optInt("verbosity") == BeaconConstants.Verbosity.LOW.getValue()) {
            // LOW clears everything already in the params, including anything set before this
            // method, and returns before the named parameters are added.
            requestparams.removeAll();
            return;
        }

        // Each name in the list becomes a POST field. Known beacon names take their value from the
        // extras, and any other name is looked up through NetworkUtilities.getParams. A name
        // listed twice sets the same key twice.
        for (int i = 0; mSpecificParams.length() > i; i++) {
            String beaconValue;
            switch (mSpecificParams.optString(i)) {
                case "activity":
                    beaconValue = mBeaconExtras.optString("activity");
                    break;
                case "echo":
                    beaconValue = mBeaconExtras.optString("echo");
                    break;
                case "bid":
                    beaconValue = mBeaconExtras.optString("bid");
                    break;
                case "repeat_count":
                    beaconValue = mBeaconExtras.optString("repeat_count");
                    break;
                case "start_time":
                    beaconValue = mBeaconExtras.optString("start_time");
                    break;
                case "tick":
                    beaconValue = mBeaconExtras.optString("tick");
                    break;
                case "btype":
                    beaconValue = mBeaconExtras.optString("btype");
                    break;
                case "verbosity":
                    beaconValue = mBeaconExtras.optString("verbosity");
                    break;
                case "url":
                    beaconValue = mBeaconExtras.optString("url");
                    break;
                case "check_tick":
                    beaconValue = mBeaconExtras.optString("check_tick");
                    break;
                default:
                    beaconValue = NetworkUtilities.getParams(mSpecificParams.optString(i));
            }
            requestparams.set(mSpecificParams.optString(i), beaconValue);
        }
    }

    @Override
    public void modifyHeaders(RequestHeaders requestHeaders) {
        // Without the header flag, headers survive only at HIGH verbosity; with it, they are
        // cleared only at LOW verbosity.
        if (!mUseHeader) {
            if (mBeaconExtras.optInt("verbosity") != BeaconConstants.Verbosity.HIGH.getValue()) {
                requestHeaders.removeAll();
            }
        } else {
            if (mBeaconExtras.optInt("verbosity") == BeaconConstants.Verbosity.LOW.getValue()) {
                requestHeaders.removeAll();
            }
        }
    }

    @Override
    public String getExtras() {
        // Removes theme_id from the stored extras object itself, so modifyPOSTParams or getExtras
        // called after this no longer see it.
        mBeaconExtras.remove("theme_id");
        return mBeaconExtras.toString();
    }

    @Override
    public int getOffline() {
        // Reports 1 while an offline theme is active and 0 otherwise.
        return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.BEACON_SESSION.toString();
    }
}
