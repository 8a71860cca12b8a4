/*
 * Fetches campaign information with a GET to the init URL on a background thread. On status 200 it
 * parses the body as JSON and passes it to GreedyGlobals.setValues, then reports success or
 * failure through IInitListner.onDone in onPostExecute.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/***
 * This task calls the init API to fetch campaign information.
 * The result is sent to the callback method
 */
public class InitTask extends AsyncTask<Void, Void, Boolean>
{

	Activity launcherActivity			= null;
	IInitListner apiListner				= null;

	GreedyAPI.API initApi				= null;

	public interface IInitListner
	{
		void onDone(Boolean success);
	}

	public InitTask(String gameId, String params, Activity _launcherActivity, IInitListner _apiInterface)
	{
		launcherActivity				= _launcherActivity;
		apiListner						= _apiInterface;
		// The URL is fixed here, so it uses whatever API_BASE useSecure had set when the task was
		// constructed, not when it runs.
		initApi							= GreedyAPI.apiInit(gameId, params);
	}

	@Override
	protected Boolean doInBackground(Void... args)
	{
		HttpResponse response 								= null;
		boolean status										= true;

		try
		{
			Utilities.LogD("[1.1] Fetching campaign from = "+initApi.url);
			NetworkHandler netHandler 								= new NetworkHandler(launcherActivity);
			response = netHandler.get(initApi.url);
			int statusCode											= response.getStatusLine().getStatusCode();

			HttpEntity entity 										= response.getEntity();
			// The body is read before the status check, so a failing read takes the exception path
			// even for non-200 responses.
			String reponseString 									= EntityUtils.toString(entity, "UTF-8");


			// A non-200 status yields false without parsing or touching GreedyGlobals.
			if (statusCode != HttpStatus.SC_OK)
				status												= false;
			else
			{
				// A body that is not a JSON object throws here and is handled by the catch below
				// as a failure.
				JSONObject jsonObj										= new JSONObject(reponseString);
				GreedyGlobals.getInstance().setValues(jsonObj);			
			}
		}
		catch (Exception e)
		{
			response 									= null;
			status										= false;
			Utilities.LogE("[1.2] Error in http connection "+ e.toString(), e);
		}

		return status;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		Utilities.LogD(String.format("[1.2] onServerResponse with success= %b", success));
		apiListner.onDone(success);
	}
}
