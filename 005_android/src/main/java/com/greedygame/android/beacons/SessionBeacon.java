/*
 * Turns each finished timer run into beacon requests and records the beacon's expiry as a queued
 * event. The base class timer calls onComplete after each run that ends before the expiry time,
 * onPause when paused, and onExpiry once the expiry passes. onExpiry stamps the time and enqueues
 * this object, which then supplies the event name, extras and time through the overridden getters.
 */
package com.greedygame.android.beacons;

import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.BeaconRequest;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the Beacon, one that runs for the whole session.
 */
class SessionBeacon extends BaseBeacon
{
    private long mExpiryEventTime; // To record the timestamp when the beacon expired.
    private Logger mLogger = Logger.getLogger();


    public SessionBeacon(JSONObject sessionJson)
    {
        super(sessionJson);
    }

    @Override
    public void onComplete()
    {
        //When the beacon is complete
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Carries the runs completed before this one, as a string; the base class increments
            // the count only after onComplete returns, so the first report sends "0".
            jsonObject.put("repeat_count", getRunCount());
            jsonObject.put("start_time", getStartTime());
            jsonObject.put("tick", getTickTime());
            jsonObject.put("check_tick", getCheckInterval());
            // The whole URL list goes in as its toString form, such as "[a, b]", so every request
            // carries every URL, not just its own.
            jsonObject.put("url", getAllUrl());
            jsonObject.put("bid", Integer.toString(getBeaconID()));
            jsonObject.put("btype", this.getClass().getSimpleName());
            jsonObject.put("session_end", System.currentTimeMillis());

            jsonObject.put("activity", GreedyGameAgent.getInstance().getActivityName());

            if (!TextUtils.isEmpty(getEcho()))
            {
                jsonObject.put("echo", getEcho());
            }

            jsonObject.put("verbosity", getVerbosity());
            jsonObject.put("use_header", getUseHeader());
            String themeID =CampaignManager.getInstance().getActiveTheme();
            jsonObject.put("theme_id", themeID);

            // One request per URL, all sharing the same extras object; setValues always adds a
            // default URL when none is configured, so at least one request is sent.
            for (int i = 0; i < getUrlCount(); i++)
            {
                BeaconRequest request = new BeaconRequest();
                request.updateExtras(jsonObject);
                request.setUseHeader(getUseHeader());
                request.updateSpecificParams(getParamsArray());
                request.updateURL(getUrl(i));
                request.submit();
                mLogger.i("[2.2.0] SessionBeacon time period complete: runCount " + getRunCount() +" and ID : "+ getBeaconID());
            }
        }
        catch (JSONException e)
        {
            mLogger.e("[2.2.0] Error in SessionBeacon JSON Creation ", e);
        }

    }

    @Override
    public void onPause(long timeRemaining, int runCount)
    {
        mLogger.d("[2.2.1] Beacon " + Integer.toString(getBeaconID()) + " has run " + runCount + " times and shall last for " + timeRemaining);
    }


    //When the beacon expires
    @Override
    public void onExpiry()
    {
        // Stamped before enqueueing so getEventTime returns the moment of expiry; before expiry it
        // returns 0.
        mExpiryEventTime = System.currentTimeMillis();
        //This method gets called when the beacon expires. Beacon pushes itself on the DB.
        mLogger.i("[2.2.2] Adding deathstar event DB BEACON Expired");
        DungeonMaster.getInstance().enqueue(this);

    }

    @Override
    public String getEventName()
    {
        return RequestConstants.EventType.BEACON_EXPIRED_EVENT.toString();
    }

    @Override
    public String getExtras()
    {
        JSONObject themeIDExtra = new JSONObject();
        String themeID = CampaignManager.getInstance().getActiveTheme();
        // With no active theme, theme_id is left out and the extras are "{}".
        if(!StringUtils.isNullOrEmpty(themeID))
        {
            try
            {
                themeIDExtra.put("theme_id", themeID);
            }
            catch (JSONException jse)
            {
                mLogger.e("[2.2.3] JSONEx while adding theme_id to extras",jse);
            }
        }
        return themeIDExtra.toString();
    }

    @Override
    public long getEventTime()
    {
        return mExpiryEventTime;
    }

    @Override
    public int getOffline()
    {
        return 0;
    }
}
