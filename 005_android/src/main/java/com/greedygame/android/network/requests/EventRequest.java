/*
 * Posts one event of a given type to the fixed events API with standard fields. It also adds the
 * key-value pairs of an optional extra RequestParams object. Callers set the unit id, payload and
 * extras, and then modifyPOSTParams builds the body. Unlike the engagement request, the URL cannot
 * be overridden and the event is always named by its enum type.
 */
package com.greedygame.android.network.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.utilities.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class EventRequest extends NetworkRequest {

    private RequestConstants.EventType mEventType;
    private String mPayloadEvent;
    private String mUnitID;
    /**
     * Holds a reference to the caller's params object, so its contents are read only when the body
     * is built.
     */
    private RequestParams mRequestParams;


    public EventRequest(RequestConstants.EventType eventType) {
        mEventType = eventType;
    }

    /**
     * Replaces any earlier extras instead of combining them.
     */
    public void addRequestParams(RequestParams requestParams) {
        this.mRequestParams = requestParams;
    }


    public void setUnitID(String unitID) {
        this.mUnitID = unitID;
    }

    public void setPayloadEvent(String mPayloadEvent) {
        this.mPayloadEvent = mPayloadEvent;
    }

    @Override
    public void onSuccess(String response) {
        Logger.getLogger().i("[9.4.1] Event sync successful");
    }

    @Override
    public void onError(VolleyError error) {
        Logger.getLogger().e("[9.4.2] Error response for EventRequest " + error.toString());
    }

    @Override
    public String getURL() {
        return RequestConstants.API.EVENTS.getURL();
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getEventName() {
        return mEventType.toString();
    }

    @Override
    public int getOffline() {
        return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
    }

    @Override
    public void modifyPOSTParams(RequestParams params) {
        // The standard fields go in first: timestamp, active theme and event name, then the unit
        // id and payload only when non-empty.
        params.set("ts", String.valueOf(getEventTime()));
        params.set("theme_id", CampaignManager.getInstance().getActiveTheme());
        params.set("event", mEventType.toString());

        if (!TextUtils.isEmpty(mUnitID)) {
            params.set("unit_id", mUnitID);
        }
        if (!StringUtils.isNullOrEmpty(mPayloadEvent)) {
            params.set("payload", mPayloadEvent);
        }

        params.set("activity", GreedyGameAgent.getInstance().getActivityName());

        // copy any extra params into the request
        if (mRequestParams != null) {
            // The extra pairs are set after every standard field, so an extra key with the same
            // name as a standard one is the last value set for that key.
            HashMap<String, String> paramsMap = mRequestParams.getParamMap();
            Set<String> keyMap = paramsMap.keySet();
            Iterator<String> keyIterator = keyMap.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                params.set(key, paramsMap.get(key));
            }
        }
    }
}
