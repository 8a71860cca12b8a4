/*
 * Sends one event report to the server, either as a JSON beacon post with header flag and
 * parameter array or as a plain post of the API value, and stores the response code for
 * BackgroundExecutor's retry check.
 */
package com.greedygame.android.tasks;

import android.content.Context;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.net.HttpURLConnection;

import org.json.JSONArray;

/**
 * The Generic Request Task which is used to report events to GGServer.
 *
 */
public class ReportEventTask extends GGTask {

	String url=null;
	Context context=null;
	private static long tStamp;
	private long timeStamp;
	private int useHeader=0;
	private JSONArray params;
	
	
	public ReportEventTask(GreedyAPI.API sync_api) 
	{
		super(sync_api);
		// The time is fixed at construction, so each retry of this object, and the copy
		// constructor, sends the original timestamp along with the current retry count.
		timeStamp=System.currentTimeMillis();
	}
	
	public ReportEventTask(ReportEventTask task)
	{
		super(task);
		this.timeStamp = task.timeStamp;
	}
	
	public ReportEventTask(GreedyAPI.API beacon_api, int useHeader, JSONArray jsonArray)
	{
		super(beacon_api);
		timeStamp=System.currentTimeMillis();
		this.useHeader=useHeader;
		this.params = jsonArray;
	}

	@Override
	public void run() 
	{
		try 
		{
			// With no API, or on any exception, statusCode stays at its earlier value, 0 before
			// any response, which counts as a failure and is retried.
			if (getAPI()!= null) 
			{
				url=getAPI().url;
				NetworkHandler netHandler = new NetworkHandler();
				HttpURLConnection response;
				if(getAPI().name == GreedyAPI.NAME.BEACON_EVENT)
				{
					response = netHandler.postJSON(getAPI().url,getAPI().jsonObj,timeStamp,retryCount, useHeader,params);
					if(response.getResponseCode()==HttpURLConnection.HTTP_OK)
					{
						Utilities.LogI("[10.4] " +"BeaconEventReportTask"+ getAPI().url+"status "+response.getResponseCode());
					}
				}
				else
				{
					 response = netHandler.post(getAPI().url,getAPI().value,timeStamp, retryCount);
				}
				
				statusCode = response.getResponseCode();
			}
		}
		catch (Exception e) 
		{
			Utilities.LogE("[6.3] Error in http connection "+e.toString(), e);
		}
	}
	
}
