/*
 * Runs the SDK's init handshake as a queued job. The constructor builds the init API target,
 * queues a SyncJobDB that writes an "init" row to the local event store, and keeps that row's
 * event name and timestamp. When the job runs, startTask sends a GET through the shared Volley
 * queue. A reply goes to onSuccess, which marks the stored row synced, copies theme, beacon and
 * event settings from the JSON into the singletons, and reports to the listener. A network error,
 * or a JSON error thrown out of onSuccess, reports false instead.
 */
package com.greedygame.android.jobs;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.helper.DeathStarHelperID;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.CampaignUrl;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;
import com.greedygame.android.sql.DeathStarManager;
import com.greedygame.android.sql.GGDungoenMaster;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitJob extends GGJob{
	/**
	 * Receives the init outcome: true once onSuccess has parsed the reply, false on a network
	 * error or on a JSONException thrown out of onSuccess.
	 */
	public interface IInitListner{
		 void onDone(Boolean status);
	}
	/**
	 * Event name and timestamp of the init row queued in the constructor; onSuccess uses both to
	 * mark that same row synced.
	 */
	DeathStarHelperID dsID;
	IInitListner apiListner = null;
	boolean status;

	

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		startTask();
	}

	@Override
	protected void onCancel() {
		
	}

	public InitJob(String gameId,Activity _launcherActivity,IInitListner _apiInterface,Params param) {		
		super(GreedyAPI.init(CampaignUrl.getInitUrlParams()),param);
		apiListner = _apiInterface;
		// Priority 1, persistent and not waiting for network, so the job queue keeps the local
		// write of the init row and can run it offline.
		Params syncParams = new Params(1);
		syncParams.setPersistent(true);
		syncParams.setRequiresNetwork(false);
		JSONObject json = new JSONObject();
		try {
			// The init URL parameters are stored with the row only when this job was given Params;
			// with null Params the row's JSON is an empty object, "{}".
			if(param != null)
				json.put("params", CampaignUrl.getInitUrlParams());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One timestamp keys both the stored row and dsID, which is how onSuccess later finds the
		// row to update.
		long ts = System.currentTimeMillis();
		SyncJobDB syncJobDB = new SyncJobDB("init", json, ts, syncParams);
		this.dsID = new DeathStarHelperID("init",ts);
	
		GGLogger.getLogger().i("[17.0] DeathStarDB event : init");
		GreedyJobManager.getInstance().addJob(syncJobDB);
	}
	
	
	
	public void startTask() throws IOException, URISyntaxException{
		status = true;
		GGLogger.getLogger().i("[1.1] Fetching campaign from = " + String.valueOf(getAPI().url));

		NetworkHandler netHandler = new NetworkHandler();
		GreedyStringRequest myReq = new GreedyStringRequest(Request.Method.GET,
				getAPI().url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							onSuccess(response);
						} catch (JSONException e) {
							e.printStackTrace();
							status = false;
							apiListner.onDone(status);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						GGLogger.getLogger().i("Init Job ERROR");
						status = false;
						apiListner.onDone(status);
					}	
				}


				);
		// The request returned by getForVolley replaces the local one, so the settings below apply
		// to the returned object.
		myReq = netHandler.getForVolley(myReq);
		//Setting priority of request to high.
		myReq.setPriority(Request.Priority.HIGH);
		//10s timeout, 10 retries, 1.2 backoff multiplier.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 10, 1.2f));
		// Caching is off so each init run reaches the server.
		myReq.setShouldCache(false);

		VolleyManager.getInstance().getRequestQueue().add(myReq);
	}
	/**
	 * Called from the Volley response listener with the raw body. JSONExceptions not caught here
	 * propagate to onResponse, which reports false. So a body that is not a JSON object, or an
	 * "events" value that is not an object, ends with onDone(false).
	 */
	protected void onSuccess(String response) throws JSONException {
		
		GlobalSingleton.getInstance();
		GGDungoenMaster ggDB  = GlobalSingleton.getGgDBInstance();
		GGLogger.getLogger().i("JORDAN");
		ggDB.getAllEvents();
		long ts = dsID.getTimeStamp();
		String event = dsID.getEvent();

		// The init row is marked as synced before the body is parsed. If the JSON is malformed,
		// the exception reaches onResponse, the row stays marked and onDone is called with false.
		ggDB.updateSynced(event, ts, System.currentTimeMillis());
		status = true;
		JSONObject jsonObj = new JSONObject(response);
		// Beacon settings are read only inside this branch, so a reply without theme_id also skips
		// beacon setup.
		if(jsonObj.has("theme_id")){
			try{
				String themeId = jsonObj.getString("theme_id");
				if(themeId != null)
					GlobalSingleton.getInstance().setThemeId(themeId);

				//Beacon stuff 

				if (jsonObj.has("beacons")){
					JSONArray beacon;
					try {
						// A "beacons" value that is not an array is logged, and the rest of the
						// reply still parses.
						beacon = jsonObj.getJSONArray("beacons");
						BeaconManager.getInstance().setValues(beacon);
					}
					catch (JSONException e){
						GGLogger.getLogger().e("[10.11] No Beacons Found"+e.toString());	
					}
				} else{
					GGLogger.getLogger().e("[10.11] No Beacons Found");


				}

			}

			catch (JSONException e){
				GGLogger.getLogger().e("[2.9] No events found in init response ", e);
			}
		} else {
			GGLogger.getLogger().e("[2.9] Error in init response -No ThemeId ");
		}
		if (jsonObj.has("events")) {
			JSONObject events = jsonObj.getJSONObject("events");
			if(events.has("download")){
				try{
					// Only the key's presence as an object matters; its content is not read. This
					// code only ever sets the flag to true, so an earlier true is never cleared
					// here.
					if (events.getJSONObject("download") != null){
						GlobalSingleton.getInstance().setDownloadEventFlag(true);
					}
				}catch(JSONException e){
					GGLogger.getLogger().e("[2.7] DownloadEventFlagNotFound : "+e.toString());
				}							
			} else{
				GGLogger.getLogger().e("[2.7] DownloadEventFlagNotFound : ");
			}

			if(events.has("cached")){

				try{
					// A value that is present but not a boolean throws, is logged, and leaves the
					// flag as it was.
					if (events.getBoolean("cached")){
						GlobalSingleton.getInstance().setCachedEventFlag(true);
					}
				}catch(JSONException e){
					GGLogger.getLogger().e("[2.8] CachedEventFlagNotFound : "+e.toString());
				}							
			}  else{
				GGLogger.getLogger().e("[2.8] CachedEventFlagNotFound  ");
			}
			//Deathstar settings
			if (events.has("deathstar")){
				try{
					if (events.getJSONObject("deathstar") != null){

						// The whole object is passed to DeathStarManager; a value that is not an
						// object is logged instead.
						DeathStarManager.getInstance().setValues(events.getJSONObject("deathstar"));
					}
				}catch (JSONException e){
					GGLogger.getLogger().e("[2.9] DeathStarNotFound : "+e.toString());

				}
			}else {
				GGLogger.getLogger().e("[2.8] DeathStarNotFound  ");
			}


		}

		// The listener is reached here only if parsing got this far without throwing; otherwise
		// onResponse reports false.
		apiListner.onDone(status);
	}
	

	public IInitListner getListener(){
		return apiListner;
	}
}
