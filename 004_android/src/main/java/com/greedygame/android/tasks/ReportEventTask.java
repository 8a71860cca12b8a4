/*
 * Posts the name-value pairs of the first API given to execute, such as an event built by
 * apiEvent. It returns the HTTP status, or -1 when no API was passed or any exception occurred.
 * The result is only logged; no callback or state change follows.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpResponse;

public class ReportEventTask extends AsyncTask<GreedyAPI.API, Void, Integer>
{
	Context launcherActivity			= null;
	String url							= null;

	public ReportEventTask(Context _launcherActivity)
	{
		launcherActivity				= _launcherActivity;
	}


	@Override
	protected Integer doInBackground(GreedyAPI.API... apis)
	{
		try
		{
			int count 						= apis.length;
			if(count > 0)
			{
				GreedyAPI.API api			= apis[0];
				url							= api.url;

				NetworkHandler netHandler 	= new NetworkHandler(launcherActivity);
				// Sends api.value, which the list-taking API constructor fills; the JSON object is
				// not used here.
				HttpResponse response 		= netHandler.post(api.url, api.value);

				int statusCode				= response.getStatusLine().getStatusCode();
				return statusCode;
			}
		}
		catch (Exception e)
		{
			Utilities.LogE("[6.3] Error in http connection "+e.toString(), e);
		}

		return -1;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		Utilities.LogD("[6.4] EventReport with "+status);
	}

}
