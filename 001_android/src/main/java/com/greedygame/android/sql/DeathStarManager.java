/*
 * Configures and drives the upload of stored events from a JSON object sent by the server.
 * setValues copies the sync, clean and send settings into static fields and resets every row's
 * queued flag. It then optionally deletes a range of rows once and starts a timer that, every
 * minute, pulls eligible rows from GGDungoenMaster and queues them in batches as persistent
 * network jobs. The database marks the rows it hands out as queued, so later ticks skip them until
 * the flag is cleared again. Keys missing from a later JSON keep their earlier static values,
 * except type and url, which fall back to defaults.
 */
package com.greedygame.android.sql;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.SyncObject;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.SyncServerDeathStarJob;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module - Database Management (Management for sync data from server)
 *
 * Initiating the deathstar obj from server
 *
 */
public class DeathStarManager {

    // variables related to manage deathstar
    private static DeathStarManager dsm = null;


    //sync params
    private static String type = "all";
    /**
     * This is an exclusive lower bound on createdat. Together with before at Long.MAX_VALUE, it
     * selects every row with a positive timestamp.
     */
    private static long after = 0;
    private static long before = Long.MAX_VALUE;

    //clear params
    private static String clean_type = null;
    /**
     * This is the same exclusive range, but for deletion, and it is used only when clean_type is
     * set.
     */
    private static long clean_after = 0;
    private static long clean_before = Long.MAX_VALUE;

    //send params
    private static String url = "http://api.adsdk.example/v1.5/YOUR_GAME_ID/deathstar";
    /**
     * Number of events per upload request. A value of 0 or below never equals the counter, so all
     * rows go out in one final request.
     */
    private static int batch = 1;


    /**
     * A JSONException stops reading at the bad key, but the reset, clearing and timer below still
     * run with whatever was already set.
     */
    public void setValues(final JSONObject dsmJson) {
        try {
            JSONObject cleanJson=null;

            /** Variables from death star json for sync **/

            if (dsmJson.has("type")) {
                type = dsmJson.getString("type");
            }
            else
            {
                type="notsynced";
                /**Default only pick up not synced entries**/
            }
            if (dsmJson.has("after")) {
                after = dsmJson.getLong("after");
            }
            if (dsmJson.has("before")) {
                before = dsmJson.getLong("before");
            }
            if (dsmJson.has("clean")) {
                cleanJson = dsmJson.getJSONObject("clean");
            }
            if (dsmJson.has("url")) {
                url = dsmJson.getString("url");
            }
            else {
                // Without a url, the endpoint is built from the API base and the game id.
                url = GreedyAPI.getApiBase() + "/" + GlobalSingleton.getInstance().getGameId() + "/deathstar";
            }
            if (dsmJson.has("batch")) {
                batch = dsmJson.getInt("batch");
            }


            /** Variables from death star json for clean **/

            if (cleanJson != null && cleanJson.has("type")) {
                clean_type = cleanJson.getString("type");
                // Only "all" and "synced" are accepted, and any other value turns clearing off.
                if (!clean_type.equals("all") && !clean_type.equals("synced")) {
                    clean_type = null;
                }
            }
            if (cleanJson != null && cleanJson.has("after")) {
                clean_after = cleanJson.getLong("after");
            }
            if (cleanJson != null && cleanJson.has("before")) {
                clean_before = cleanJson.getLong("before");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GlobalSingleton globalSingleton = GlobalSingleton.getInstance();
        GGDungoenMaster ggDB = globalSingleton.getGgDBInstance();
        // Rows left marked queued from an earlier run are released, so the first sync can pick
        // them up again.
        ggDB.updateQueueToDefault();


        if (clean_type != null) {
            startDeathStarClearing();
        }
        // The timer runs its task on its own background thread. The first run starts immediately
        // and later runs follow every 60000 ms.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (type != null) {
                    startDeathStarSyncing();
                }

            }
        }, 0, 60000L);
    }


    private DeathStarManager() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static DeathStarManager getInstance() {
        if (dsm == null) {
            dsm = new DeathStarManager();
        }
        return dsm;
    }

    /**
     * Method to start sync.
     *
     */
    public void startDeathStarSyncing() {
        GlobalSingleton globalSingleton = GlobalSingleton.getInstance();
        GGDungoenMaster ggDB = globalSingleton.getGgDBInstance();
        // This query also sets queued=1 on every row it returns, so each row is handed out once
        // until its flag is reset.
        ArrayList<SyncObject> syncEvents = ggDB.getDeathStarSyncEvents(type, after, before);
        JSONArray jsonEvents = new JSONArray();
        int count = 0;
        int totalCount = syncEvents.size();
        int currentTotalCount = 0;
        for (SyncObject sync : syncEvents) {
            try {
                JSONObject jsonObjectDeathStar = new JSONObject();
                jsonObjectDeathStar.put("event", sync.getEvent());
                jsonObjectDeathStar.put("createdat", sync.getCreated());
                jsonObjectDeathStar.put("syncedat", sync.getSynced());
                jsonObjectDeathStar.put("tries", sync.getCount());
                jsonObjectDeathStar.put("_id", sync.getId());
                jsonObjectDeathStar.put("extras", sync.getExtras());

                jsonEvents.put(jsonObjectDeathStar);
                count++;
                currentTotalCount++;
                // Worked example: 5 rows with batch 2 produce requests of 2, 2 and 1 events, and
                // the second condition flushes the last partial batch. An empty result sends
                // nothing.
                if (count == batch || currentTotalCount == totalCount) {
                    JSONObject sendJson = new JSONObject();
                    sendJson.put("ds_array", jsonEvents);

                    GreedyAPI.API deathstar_api = GreedyAPI.apiDeathStar(url, sendJson);
                    // Priority 10 and persistent, unlike the referrer report.
                    Params param = new Params(10);
                    param.setPersistent(true);
                    param.setRequiresNetwork(true);
                    SyncServerDeathStarJob task = new SyncServerDeathStarJob(deathstar_api, param);
                    GreedyJobManager.getInstance().addJob(task);
                    count = 0;
                    jsonEvents = new JSONArray();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }


    /**
     * Method to clear events
     *
     */

    public void startDeathStarClearing() {

        GlobalSingleton globalSingleton = GlobalSingleton.getInstance();
        GGDungoenMaster ggDB = globalSingleton.getGgDBInstance();
        // Runs a single delete over the configured createdat range. With "synced", rows whose
        // syncedat is still 0 are kept.
        ggDB.clearDeathStar(clean_type, clean_after, clean_before);
        GGLogger.getLogger().i("Clearing death star");

    }


}
