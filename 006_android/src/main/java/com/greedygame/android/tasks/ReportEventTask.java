/*
 * Posts one event to the server on a background thread and returns the HTTP status code. It
 * returns -1 when no API is passed or the request throws. The result is only logged with the event
 * name.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpResponse;

public class ReportEventTask extends AsyncTask<GreedyAPI.API, Void, Integer> {
	Context context = null;
	String url = null;
	String eventName = null;
	
	public ReportEventTask(Context _context, String event) {
		context = _context;		
		eventName = event;
	}

	@Override
	protected Integer doInBackground(GreedyAPI.API... params) {
		try {			
			int count = params.length;
			if (count > 0) {
				// Only the first API argument is posted; any others are ignored.
				GreedyAPI.API api = params[0];
				url = api.url;
				NetworkHandler netHandler = new NetworkHandler(context);
				HttpResponse response = netHandler.post(api.url, api.value);
				return response.getStatusLine().getStatusCode();
			} else {
				return -1;
			}
		} catch (Exception e) {
			Utilities.LogE("[6.3] Error in http connection " + e.toString(), e);
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer status) {
		Utilities.LogI("[6.4] EventReport " + eventName + " with " +  status);
	}
}
