/*
 * Uploads a batch of stored events to the server and records the outcome for each event in the
 * local database. onRun acts only when the API is named DEATHSTAR: it POSTs the API's whole JSON
 * as the "deathstar" parameter. That JSON's "ds_array" lists the rows sent. On success each row is
 * marked synced with the current time. On failure each row gets its try count raised and its queue
 * reset to default. Both callbacks parse the API JSON again rather than keep a parsed copy.
 */
package com.greedygame.android.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;
import com.greedygame.android.sql.GGDungoenMaster;
import com.path.android.jobqueue.Params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerDeathStarJob extends GGJob {


    @Override
    public void onAdded() {

    }




    public SyncServerDeathStarJob(GreedyAPI.API sync_api, Params params) {
        super(sync_api, params);

    }


    @Override
    protected void onCancel() {

    }




    private String urlString = null;
    private long timeStamp = System.currentTimeMillis();
    private String jsonObj;


    @Override
    public void onRun() throws Throwable {
        GGLogger.getLogger()
        .i("[17.1.0]EventReportTask-OnRun" + getAPI().url
                + "status ");
        try {
            urlString = getAPI().url;


            if (urlString != null) {
                jsonObj = getAPI().jsonObj;

                NetworkHandler netHandler = new NetworkHandler();
                // Any other API name leaves the job doing nothing beyond the log line above.
                if (getAPI().name == GreedyAPI.NAME.DEATHSTAR){

                    @SuppressWarnings("unused")
					JSONObject main = new JSONObject(getAPI().jsonObj);

                // Spaces in the URL become %20; for example, "a b" turns into "a%20b".
                urlString = urlString.replace(" ", "%20");
                	GreedyStringRequest myReq = new GreedyStringRequest(Request.Method.POST,
                			urlString,
                			new Response.Listener<String>() {
                		@Override
                		public void onResponse(String response) {

                			GGLogger.getLogger()
                			.i("[17.1.1]DEATHSTAR EventReportTask" + getAPI().url
                					+ "status " + response.toString());
                			// FINISHED is set before the rows are updated, so it stays set even if
                			// the loop below hits bad JSON.
                			statusCode = FINISHED;

                            try {
                                JSONObject sendJson =  new JSONObject(getAPI().jsonObj);
                                JSONArray syncedEvents = new JSONArray();
                                syncedEvents= sendJson.getJSONArray("ds_array");

                                // Each entry is identified by _id plus createdat. An entry missing
                                // either one throws, leaving it and all later entries unmarked,
                                // while earlier entries keep their update.
                                for(int i = 0; i < syncedEvents.length(); i++){
                                    sendJson = syncedEvents.getJSONObject(i);
                                    int id = sendJson.getInt("_id");
                                    long created = sendJson.getLong("createdat");
                				    GlobalSingleton.getInstance();
                					GGDungoenMaster ggDB = GlobalSingleton.getGgDBInstance();

                                    ggDB.updateSyncEventSynced(id,created , System.currentTimeMillis());

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }






                		}
                	},
                	new Response.ErrorListener() {
                		@Override
                		public void onErrorResponse(VolleyError error) {
                			GGLogger.getLogger()
                			.i("[17.1.2]DeathStarEventReportTask"+"status "
                					+ error.getMessage());


                            try {
                                JSONObject sendJson =  new JSONObject(getAPI().jsonObj);
                                JSONArray syncedEvents = new JSONArray();
                                syncedEvents= sendJson.getJSONArray("ds_array");

                                for(int i = 0; i < syncedEvents.length(); i++){
                                    sendJson = syncedEvents.getJSONObject(i);
                                    int id = sendJson.getInt("_id");
                                    long created = sendJson.getLong("createdat");

                				    GlobalSingleton.getInstance();
                					GGDungoenMaster ggDB = GlobalSingleton.getGgDBInstance();

                					// For each entry, the try count is raised and the row's queue
                					// is reset. statusCode is set inside the loop, so an empty
                					// ds_array leaves it unchanged.
                					ggDB.updateSyncEventTries(id, created);
                                    ggDB.updateSpecificQueueToDefault(id , created);
                                    statusCode = NOTINITIALIZED;

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                		}    
                	}
                			);

                	myReq.setCustomHeaders("http.useragent",
                			System.getProperty("http.agent"));
                	netHandler.setGreedyHeaderForVolley(myReq);
                	myReq.setCustomHeaders("Accept", "application/json");
                	myReq.setCustomHeaders("Content-type", "application/json");
                	// One retry with multiplier 1.0: a 10000 ms first attempt, then 20000 ms on
                	// the retry, since Volley adds the current timeout times the multiplier.
                	myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

                	

                    myReq.setShouldCache(false);
                    // Parsing again throws on invalid JSON, and the outer catch logs it before
                    // anything is queued.
                    JSONObject jsonObject = new JSONObject(getAPI().jsonObj);


                    myReq.setParams("deathstar", jsonObject.toString());


                    VolleyManager.getInstance().getRequestQueue().add(myReq);


                }



            }
        } catch (Exception e) {
            GGLogger.getLogger().e(
                    "[6.3] Error in http connection " + e.toString(), e);
        }
    }




}
