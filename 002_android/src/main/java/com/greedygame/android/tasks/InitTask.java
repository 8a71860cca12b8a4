/*
 * Fetches the game's init settings from the server and copies them into shared singletons: theme
 * id, beacon values, and download- and cached-event flags. It reports a single boolean to the
 * listener at the end of every run; BackgroundExecutor retries a non-200 run once, so a failing
 * init can call the listener twice.
 */
package com.greedygame.android.tasks;

import android.app.Activity;

import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.CampaignUrl;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Init Task which is used to fetch settings regarding the game app.
 *
 */
public class InitTask extends GGTask 
{
	
	IInitListner apiListner=null;
 
	/**
	 * gameId and the activity are not stored; the request parameters come from CampaignUrl alone.
	 */
	public InitTask(String gameId,Activity _launcherActivity, IInitListner _apiInterface) 
	{
		super(GreedyAPI.init(CampaignUrl.getInitUrlParams()) );
		apiListner = _apiInterface;
	}
 
	/**
	 * The local status flag hides the inherited status field, so this run leaves the task's status
	 * at PENDING.
	 */
	@SuppressWarnings("unused")
	@Override
	public void run()
	{
		//success
		boolean status = true;
		JSONObject jsonObj=null;
		String responseString =null;
		String themeId = null;
		JSONArray beacon = null;
		try 
		{
			Utilities.LogI("[1.1] Fetching campaign from = "+this.getAPI().url);
			NetworkHandler netHandler = new NetworkHandler();
			HttpURLConnection response = netHandler.get(getAPI().url);
			this.statusCode = response.getResponseCode();
			if(statusCode==HttpURLConnection.HTTP_OK)
			{
				BufferedReader br=new BufferedReader(new InputStreamReader(response.getInputStream()));

				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) 
				{
					sb.append(line + "\n");
				}

				br.close();
				responseString=sb.toString();
			
				// A body that is not valid JSON throws to the outer catch and reports false, but
				// once parsed, a missing theme_id or events object only skips the settings after
				// it and still reports true.
				jsonObj = new JSONObject(responseString);
				try
				{
					//Set ThemeId if init successful
					themeId = jsonObj.getString("theme_id");
					if(themeId!=null)
					{
						GlobalSingleton.getInstance().setThemeId(themeId);
					}

					//Set Beacon Values if init successful
					try
					{
						// Missing beacons are caught on their own so the event flags are still
						// read.
						beacon = jsonObj.getJSONArray("beacons");
						BeaconManager.getInstance().setValues(beacon);
					}
					catch (JSONException jsonException)
					{

						Utilities.LogE("[10.11] "+"No Beacons Found"+jsonException.toString());
					}

					//get events flag
					JSONObject eventJSON= jsonObj.getJSONObject("events");
					try
					{
						//download event Flag
						if(eventJSON.getJSONObject("download_event")!=null)
						{
							GlobalSingleton.getInstance().setDownloadEventFlag(true);
						}
					}
					catch(JSONException jsonException)
					{
						Utilities.LogE("[2.7] "+"DownloadEventFlagNotFound : "+jsonException.toString());
					}

					try
					{
						//caching event flag
						boolean cacheEvent=eventJSON.getBoolean("cached_event");
						// Flags are only ever set to true here, never cleared, so a later init
						// without them keeps an earlier true.
						if(cacheEvent)
						{
							GlobalSingleton.getInstance().setCachedEventFlag(true);
						}
					}
					catch(JSONException jsonException)
					{
						Utilities.LogE("[2.8] "+"CachedEventFlagNotFound : "+jsonException.toString());
					}
				}
				catch (JSONException e) 
				{
					Utilities.LogE("[2.9] Error in init response ", e);
				}

			}
			else
			{
				status = false;
			}
		}
		catch (Exception e) 
		{
			// An exception leaves statusCode at its earlier value, 0 on a first run, which
			// BackgroundExecutor treats as a failure.
			Utilities.LogE("[1.2] Error in http connection "+e.toString(), e);
			status = false;
		}
		apiListner.onDone(status);
	}
 
	/*
	 * Interface class to implement the contracts of InitTask
	 */
	public static interface IInitListner
	{
		public void onDone(Boolean status);
	}
 
	public IInitListner getListener()
	{
		return this.apiListner;
	}
	
}
