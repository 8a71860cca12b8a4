/*
 * Posts one engagement event, named by an event type or a string, to the events API unless setUrl
 * gives a different URL. Callers may attach a unit id and a payload before the request is sent.
 * modifyPOSTParams then fills in the timestamp, active theme, event name and current activity
 * name. The optional fields are added only when they are non-empty. Success and failure are only
 * logged.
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

public class EngagementRequest extends NetworkRequest
{
  private String mPayloadEvent;
  private Logger logger;
  private String eventName;
  private String mUrl;
  private String mUnitID;

  /**
   * Uses the enum's string form as the event name, so both constructors produce the same event.
   */
  public EngagementRequest(RequestConstants.EventType eventType)
  {
    this(eventType.toString());
  }

  public EngagementRequest(String eventName)
  {
    logger = Logger.getLogger();
    this.eventName = eventName;
    mUrl = RequestConstants.API.EVENTS.getURL();

  }


  public void setUnitID(String unitID)
  {
    this.mUnitID = unitID;
  }

  public void setPayloadEvent(String payload)
  {
    mPayloadEvent = payload;
  }

  public void setUrl(String url)
  {
    mUrl = url;
  }

  @Override
  public String getURL()
  {
    return mUrl;
  }

  @Override
  public void onSuccess(String response)
  {
    logger.i("[9.3.1] Engagement Request successful");
  }

  @Override
  public int getRequestMethod()
  {
    return Request.Method.POST;
  }

  @Override
  public void onError(VolleyError error)
  {
    logger.e("[9.3.2] Engagement Request had an error " + error.toString());
  }

  @Override
  public String getEventName()
  {
    return eventName;
  }

  @Override
  public int getOffline()
  {
    return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
  }

  @Override
  public void modifyPOSTParams(RequestParams params)
  {
    // The timestamp comes from the base class's getEventTime().
    params.set("ts", String.valueOf(getEventTime()));
    // The theme is read when the body is built, not when the request is created.
    params.set("theme_id", CampaignManager.getInstance().getActiveTheme());
    // An empty or null payload or unit id leaves its field out entirely rather than sending it
    // blank.
    if (!StringUtils.isNullOrEmpty(mPayloadEvent))
    {
      params.set("payload", mPayloadEvent);
    }

    if (!TextUtils.isEmpty(mUnitID))
    {
      params.set("unit_id", mUnitID);
    }

    params.set("event", eventName);
    // Records the activity name held by the agent when the body is built.
    params.set("activity", GreedyGameAgent.getInstance().getActivityName());

  }
}
