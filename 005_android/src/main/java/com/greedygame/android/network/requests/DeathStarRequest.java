/*
 * Sends a batch of stored events in one POST and, on success, marks them synced in the local
 * database and removes them from its queue. The constructor skips null events and records the id
 * of each one kept, and it notes the created time of the last one. modifyPOSTParams serializes the
 * batch into one field. onSuccess uses the recorded ids for the database update and then passes
 * that last created time to the optional listener.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.sql.DeathStarResponseListener;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.sql.EventObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeathStarRequest extends NetworkRequest {
    /**
     * The kept events and their ids share the same order and length, since both are filled
     * together from non-null input only.
     */
    private List<EventObject> mEventObjects;
    private List<Integer> mEventIDs;

    /**
     * Stays 0 when every event given was null or the list was empty.
     */
    private long lastSynced;

    private DeathStarResponseListener mDeathStarResponseListener;

    private String mUrl;


    public DeathStarRequest(List<EventObject> eventObjects) {
        mEventObjects = new ArrayList<>();
        mEventIDs = new ArrayList<>();

        for (EventObject eventObj : eventObjects) {
            if (eventObj != null) {
                mEventObjects.add(eventObj);
                mEventIDs.add(eventObj.getId());
            }
        }

        mUrl = RequestConstants.API.DEATHSTAR.getURL();

        if (mEventObjects.size() > 0) {
            // The last event in input order is taken as the newest; this relies on the caller
            // ordering events by creation.
            EventObject event = mEventObjects.get(mEventObjects.size() - 1);
            lastSynced = event.getCreated();
        }
    }

    public void setSynUrl(String url) {
        mUrl = url;
    }


    /**
     * Optional; without a listener the database is still updated on success, but nothing is told.
     */
    public void setResponseListener(DeathStarResponseListener responseListener) {
        this.mDeathStarResponseListener = responseListener;
    }


    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public void modifyPOSTParams(RequestParams params) {
        try {

            JSONArray syncEvents = new JSONArray();

            for (EventObject eventObject : mEventObjects) {
                JSONObject jsonObjectDeathStar = eventObject.getJSONObject();
                // Each event carries the batch size, so a batch of 3 gives every one of its
                // objects batchsize 3.
                jsonObjectDeathStar.put("batchsize", mEventIDs.size());
                syncEvents.put(jsonObjectDeathStar);
            }

            params.set("deathstar", syncEvents.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String response) {
        long syncedAtTime = System.currentTimeMillis();

        // Only the ids captured at construction are marked, stamped with the time the response
        // arrived.
        DungeonMaster.getInstance().updateSyncedAndDequeue(mEventIDs, syncedAtTime);
        if (mDeathStarResponseListener != null) {
            mDeathStarResponseListener.onSuccess(lastSynced);
        }
    }

    @Override
    public void onError(VolleyError error) {
        // On failure the database is left untouched, so the same events stay queued.
        if (mDeathStarResponseListener != null) {
            mDeathStarResponseListener.onError();

        }
    }

    /**
     * Returns false, so this request opts out of being added to the database.
     */
    @Override
    public boolean shouldAddToDB() {
        return false;
    }

    @Override
    public Request.Priority getRequestPriority() {
        return Request.Priority.LOW;
    }


    @Override
    public String getEventName() {
        return RequestConstants.EventType.DEATHSTAR.toString();
    }

    @Override
    public int getOffline() {
        return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
    }
}
