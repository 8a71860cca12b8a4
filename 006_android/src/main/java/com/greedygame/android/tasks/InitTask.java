/*
 * Performs the initial server call on a background thread and loads the returned configuration
 * into GlobalSingleton. The request parameters are taken from the launcher activity in the
 * constructor, so they reflect its state when the task is created. A 200 response whose body
 * parses as JSON yields true. Any other status, parse error or exception yields false. The result
 * goes to the listener on the UI thread.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.CampaignUrl;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InitTask extends AsyncTask<Void, Void, Boolean> {
	Activity launcherActivity = null;
	IInitListner apiListner = null;
	GreedyAPI.API initApi = null;
	
	public InitTask(String gameId, Activity _launcherActivity, IInitListner _apiInterface) {
		launcherActivity = _launcherActivity;		
		apiListner = _apiInterface;
		
		String params = CampaignUrl.getInitUrlParams(launcherActivity);
		initApi = GreedyAPI.init(params);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean status = true;
		try {
			Utilities.LogI("[1.1] Fetching campaign from = " + initApi.url);
			NetworkHandler netHandler = new NetworkHandler(launcherActivity);
			HttpResponse response = netHandler.get( initApi.url);
			int statusCode = response.getStatusLine().getStatusCode();
			
			HttpEntity entity = response.getEntity();
			// The body is read before the status check, so a read failure is caught below and
			// reported as false, whatever the status.
			String responseString = EntityUtils.toString(entity, "UTF-8");
			if (statusCode != HttpStatus.SC_OK) {
				status = false;
			} else {
				JSONObject jsonObj = new JSONObject(responseString);
				// GlobalSingleton is updated only for a 200 response whose body parsed as JSON.
				GlobalSingleton.getInstance().setValues(jsonObj);
			}
		} catch (Exception e) {
			Utilities.LogE("[1.2] Error in http connection " + e.toString(), e);
			status = false;
		}		
		return status;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		Utilities.LogI(String.format("[1.2] onServerResponse with success= %b", success));
		apiListner.onDone(success);
	}

	public interface IInitListner {
		  void onDone(Boolean success);
	}
	
}
