/*
 * Uploads one reporting event as a queued job, taking one of two routes chosen in onRun by the API
 * name. Beacon events become a POST whose query string is built from the parameter names given to
 * the third constructor, with values taken from the API's JSON. They can also carry the full
 * beacon JSON as a parameter. All other events are POSTed to the API URL with ts, retry and the
 * API's key-value pairs. On success, the matching local event row is marked synced when a
 * DeathStarHelperID was given. Success callbacks set statusCode to FINISHED.
 */
package com.greedygame.android.jobs;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.helper.DeathStarHelperID;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;
import com.greedygame.android.sql.GGDungoenMaster;
import com.path.android.jobqueue.Params;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportEventJob extends GGJob implements Serializable {
	/**
	 * Static counter raised by the first two constructors only; the beacon constructor leaves it
	 * alone.
	 */
	public static int testNumId = 0;
	/**
	 * When set, names the local event row that a successful non-beacon upload marks synced.
	 */
	private DeathStarHelperID dID = null;

	@Override
	public void onAdded() {
	}


	/**
	 * JSON array text of parameter names, set only by the beacon constructor and read only on the
	 * beacon route.
	 */
	private String params;
	/**
	 * 1 adds the Greedy headers to beacon requests; any other value leaves them out.
	 */
	private int useHeader = 0;


	public ReportEventJob(GreedyAPI.API sync_api, Params params,DeathStarHelperID dID) {
		super(sync_api, params);
		testNumId++;
		// The event row's own timestamp is reused, so the ts sent to the server matches the stored
		// row.
		this.timeStamp = dID.getTimeStamp();
		this.dID = dID;
	}



	/**
	 * Sent as the "ts" parameter on the non-beacon route; the last two constructors use the
	 * construction time.
	 */
	private long timeStamp;
	private String jsonObj;




	public ReportEventJob(GreedyAPI.API sync_api, Params params) {
		super(sync_api, params);
		testNumId++;
		this.timeStamp =System.currentTimeMillis();

	}


	public ReportEventJob(GreedyAPI.API beacon_api, int useHeader, JSONArray jsonArray, Params params) {
		super(beacon_api, params);
		this.timeStamp =System.currentTimeMillis();
		this.useHeader = useHeader;
		this.params = jsonArray.toString();
	}

	@Override
	protected void onCancel() {
	}




	private String urlString = null;

	@Override
	public void onRun() throws Throwable {

		try {
			urlString = getAPI().url;
			if (urlString != null) {
				jsonObj = getAPI().jsonObj;

				NetworkHandler netHandler = new NetworkHandler();
				if (getAPI().name == GreedyAPI.NAME.BEACON_EVENT){

					// Relies on params from the beacon constructor; if parsing fails, the outer
					// catch logs it and no request is queued.
					JSONArray paramNames =  new JSONArray(params); 
					@SuppressWarnings("unused")
					JSONObject main = new JSONObject(getAPI().jsonObj);
					int i = 0;

					urlString = urlString.replace(" ", "%20");
					// The length measured is that of the array's JSON text, so even "[]" (length
					// 2) counts as non-empty and gets "?" appended.
					if (params.length()!= 0) {

						urlString = urlString.replace(" ", "%20");
						if (!urlString.endsWith("?")) {
							urlString = urlString +"?";                        }                    }
					while (paramNames.length()>i){
						// The API JSON is parsed again for each name. addParams returns the URL
						// extended with that parameter, which feeds the next pass.
						JSONObject jobj = new JSONObject(jsonObj);
						String parameter = paramNames.getString(i);

						urlString =netHandler.addParams(parameter, urlString, jobj);
						i++;

					}
					GreedyStringRequest myReq = new GreedyStringRequest(Request.Method.POST,
							urlString,
							new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							GGLogger.getLogger()
							.i("[11.6.0] BeaconEventReportTask Success" + getAPI().url
									+ "status " + response.toString());
							statusCode = FINISHED;
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							GGLogger.getLogger()
							.i("[11.6.1] BeaconEventReportTask Errorstatus "
									+ error.getMessage());
							statusCode = NOTINITIALIZED;
						}    
					}
							);

					myReq.setCustomHeaders("http.useragent",
							System.getProperty("http.agent"));
					if(useHeader ==1){
						netHandler.setGreedyHeaderForVolley(myReq);
					}
					myReq.setCustomHeaders("Accept", "application/json");
					myReq.setCustomHeaders("Content-type", "application/json");

					JSONObject jsonObject = new JSONObject(jsonObj);
					// getInt throws when b_verbosity is missing, which skips queueing through the
					// outer catch. Only verbosity 2 attaches the full beacon JSON as the "beacon"
					// parameter.
					int verbosity = jsonObject.getInt("b_verbosity");
					if (verbosity == 2) {
						myReq.setParams("beacon", jsonObject.toString());
					}

					VolleyManager.getInstance().getRequestQueue().add(myReq);


				} else {


					// This route posts to the API URL as given, without the space encoding used on
					// the beacon route.
					GreedyStringRequest myReq = new GreedyStringRequest(
							Request.Method.POST, getAPI().url,
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {



									//For deathstar
									if(dID != null){
										GlobalSingleton.getInstance();
										GGDungoenMaster ggDB  = GlobalSingleton.getGgDBInstance();


										long ts = dID.getTimeStamp();
										String event = dID.getEvent();

										ggDB.updateSynced(event, ts, System.currentTimeMillis());
									}

									GGLogger.getLogger()
									.i("[10.4]EventReportTask" + getAPI().url
											+ "status " + response.toString());
									statusCode = FINISHED;
								}
							}, new Response.ErrorListener() {
								// Failures are only logged here; statusCode is not changed on this
								// route.
								@Override
								public void onErrorResponse(VolleyError error) {
									GGLogger.getLogger()
									.i("[10.4]EventReportTask" + "status "
											+ error.getMessage());
								}
							});



					if (params!= null) {
					}

					netHandler.setGreedyHeaderForVolley(myReq);
					myReq.setParams("ts",
							String.valueOf(timeStamp));
					// Sends the retry count held by the GGJob base.
					myReq.setParams("retry", String.valueOf(this.retryCount));
					myReq.setShouldCache(false);

					// Each pair from the API becomes a request parameter, applied through
					// setParams in list order.
					if (getAPI().value != null) {
						List<Pair<String, String>> paramsEvent = getAPI().value;

						if (paramsEvent != null) {
							for (Pair<String, String> pair:paramsEvent){
								myReq.setParams(pair.first, pair.second);
							}
						}

					}



					VolleyManager.getInstance().getRequestQueue()
					.add(myReq);                    
				}



			}
		} catch (Exception e) {
			// Any exception while building or queueing either request is logged and swallowed, so
			// onRun does not throw for it.
			GGLogger.getLogger().e(
					"[6.3] Error in http connection " + e.toString(), e);
		}
	}




}
