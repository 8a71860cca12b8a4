/*
 * Posts the JSON object of a data-sync API on a background thread. When the server answers 200, it
 * calls registerTask(1) on the database handler from onPostExecute. Only the first API passed to
 * execute is used.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.ads_native.DatabaseHandler;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DataSyncTask extends AsyncTask<GreedyAPI.API, Void, Integer>
{

	Context launcherActivity				= null;
	DatabaseHandler dataHandler				= null;
	String url								= null;

	public DataSyncTask(Context _launcherActivity, DatabaseHandler _dataHandler)
	{
		launcherActivity					= _launcherActivity;
		dataHandler							= _dataHandler;
	}

	@Override
	protected Integer doInBackground(GreedyAPI.API... apis)
	{
		try
		{
			int count 							= apis.length;
			if(count > 0)
			{
				GreedyAPI.API api				= apis[0];
				// Kept only so onPostExecute can log which URL answered.
				url								= api.url;

				NetworkHandler netHandler 		= new NetworkHandler(launcherActivity);
				HttpResponse response 			= netHandler.postJSON(api.url, api.jsonObj);
				int statusCode					= response.getStatusLine().getStatusCode();
				return statusCode;
			}
		}
		catch (Exception e)
		{
			Utilities.LogE("Error in http connection "+e.toString(), e);
		}
		// Reached when no API was passed or any exception occurred. -1 never equals 200, so
		// nothing is registered.
		return -1;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		Utilities.LogD("Status ["+status+" from "+url);
		if(status == HttpStatus.SC_OK)
			dataHandler.registerTask(1);
	}
}
