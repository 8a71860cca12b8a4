package com.greedygame.android.sql;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event class for sending to server
 */
public class EventObject
{

	private int id,count;
	private String event,extras;
	private long created,synced;
	private boolean offline;

	/**
	 * Instantiates a new event object.
	 *
	 * @param id
	 *            the id
	 * @param event
	 *            the eventName
	 * @param created
	 *            the date_created
	 * @param synced
	 *            the date_synced
	 * @param count
	 *            the count
	 */
	public EventObject(int id,String event,long created,long synced,int count,String extras,boolean offline)
	{
		// Values are stored as given. Nothing here checks extras, so bad JSON only shows up when
		// getJSONObject runs.
		this.id=id;
		this.event=event;
		this.created=created;
		this.synced=synced;
		this.count=count;
		this.extras=extras;
		this.offline=offline;
	}

	/**
	 * Sets the event.
	 *
	 * @param event
	 *            the eventName to set
	 */
	public void setEvent(String event)
	{
		this.event=event;
	}

	/**
	 * Gets the event.
	 *
	 * @return the eventName
	 */
	private String getEvent()
	{
		return event;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the _id to set
	 */
	public void setId(int id)
	{
		this.id=id;
	}

	/**
	 * Gets the id.
	 *
	 * @return the _id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Sets the date_Created.
	 *
	 * @param created
	 *            the date_created to set
	 */
	public void setCreated(long created)
	{
		this.created=created;
	}

	/**
	 * Gets the date_Created.
	 *
	 * @return the date_created
	 */
	public long getCreated()
	{
		return created;
	}

	/**
	 * Sets the date_Synced.
	 *
	 * @param synced
	 *            the date_synced to set
	 */
	public void setSynced(long synced)
	{
		this.synced=synced;
	}

	/**
	 * Gets the date_synced.
	 *
	 * @return the date_synced
	 */
	private long getSynced()
	{
		return synced;
	}

	/**
	 * Sets the counter.
	 *
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count)
	{
		this.count=count;
	}

	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	private int getCount()
	{
		return count;
	}

	public void setExtras(String extras)
	{
		this.extras=extras;
	}

	private String getExtras()
	{
		return extras;
	}

	/**
	 * Sets the offline.
	 *
	 * @param offline
	 *            the offline to set
	 */
	public void setOffline(boolean offline)
	{
		this.offline=offline;
	}

	/**
	 * Gets the offline.
	 *
	 * @return the offline
	 */
	private boolean getOffline()
	{
		return offline;
	}

	/**
	 * Gets the JSONObject of event.
	 *
	 * @return the JSONObject
	 * @throws JSONException
	 *             Json exceptions
	 */
	public JSONObject getJSONObject() throws JSONException
	{
		// Builds the payload sent to the server. The count goes out under the key "tries". Extras
		// must hold JSON object text, or a JSONException is thrown and no object is returned.
		JSONObject jsonObject=new JSONObject();
		jsonObject.put("event",getEvent());
		jsonObject.put("created_at",getCreated());
		jsonObject.put("synced_at",getSynced());
		jsonObject.put("tries",getCount());
		jsonObject.put("_id",getId());
		// Extras are stored as a string but sent as a nested object, not as a quoted string.
		JSONObject extraJSON=new JSONObject(getExtras());
		jsonObject.put("extras",extraJSON);
		jsonObject.put("is_offline",getOffline());
		return jsonObject;
	}
}
