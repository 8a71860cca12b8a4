package com.greedygame.android.helper;

import android.content.Context;
import android.util.Pair;

import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobqueue.GreedyReportEventJobManager;
import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.jobs.SyncJobDB;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records activity start/stop and SDK events
 * and queues them as jobs for reporting
 */
public class RecordDurationSingleton {

    private static RecordDurationSingleton mInstance = null;
    private Context activity = null;
    /**
     * The constructor captures GlobalSingleton's context when first called, so setAppContext
     * should run before this.
     */
    public static RecordDurationSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RecordDurationSingleton();
        }
        return mInstance;
    }

    private RecordDurationSingleton() {
        activity = GlobalSingleton.getInstance().getContext();
    }

    /**
     * Each start queues two records with the same timestamp. One is a report event that needs
     * network; the other is a persistent local sync job that does not. A null activityName is left
     * out of the JSON but sent as "" in the report.
     */
    public void start(String activityName) {
        // Priority 1, lower than the report jobs queued with 10.
        Params param2 = new Params(1);
        param2.setPersistent(true);
        param2.setRequiresNetwork(false);

        String themeid = GlobalSingleton.getInstance().getActiveTheme();
        String gameID = GlobalSingleton.getInstance().getGameId();

        JSONObject json = new JSONObject();

        try {
            if (gameID != null) {
                json.put("game_id", gameID);
            }

            if (themeid != null) {
                json.put("themeid", themeid);
            }

			if (activityName != null) {
				json.put("activity", activityName);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long ts = System.currentTimeMillis();

		// Built from the event name and the same ts used for the sync job below.
		DeathStarHelperID dID = new DeathStarHelperID("ggstart", ts);

		//Record event to external db for reporting
		recordEvent("ggstart", dID, activityName == null ? "" : activityName );

        SyncJobDB syncJobDB = new SyncJobDB("ggstart", json, ts,  param2);
		GGLogger.getLogger().i("[17.1] DeathStarDB event : ggstart");
        GreedyJobManager.getInstance().addJob(syncJobDB);
    }


	/**
	 * Record GreedyGame SDK events
	 * and queue them for reporting
	 */
	private void recordEvent(final String event, DeathStarHelperID dID, final String activityName) {
		try {
			GGLogger.getLogger().i("[6.2] Recording event=" + event + ", name=" + activityName);

			String game_id = GlobalSingleton.getInstance().getGameId();
			String theme_id = GlobalSingleton.getInstance().getActiveTheme();

			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair("game_id", game_id));
			if (theme_id != null) {
				params.add(new Pair("theme_id", theme_id));
			}

			if (activityName != null) {
				params.add(new Pair("activity", activityName));
			}
			GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, params);


			Params param = new Params(10);
			param.setPersistent(true);
			param.setRequiresNetwork(true);

			ReportEventJob task = new ReportEventJob(sync_api, param, dID);
			GreedyReportEventJobManager.getInstance().addJob(task);
		} catch (Exception ex) {
			GGLogger.getLogger().e("[6.8] SDK Warning RecordEvent Failed", ex);
		}
	}



    /**
     * Mirrors start, but stores the activity under "actname" and leaves game_id out of the JSON.
     */
    public void stop(String activityName) {
        Params param2 = new Params(1);
        param2.setPersistent(true);
        param2.setRequiresNetwork(false);

        String themeid = GlobalSingleton.getInstance().getActiveTheme();
        JSONObject json = new JSONObject();

        try {


            if (themeid != null) {
                json.put("themeid", themeid);
            }


			if (activityName != null) {
				json.put("actname", activityName);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long ts = System.currentTimeMillis();

		DeathStarHelperID dID = new DeathStarHelperID("ggstop", ts);

		//Record event to external db for reporting
		recordEvent("ggstop", dID, activityName == null ? "" : activityName );


        SyncJobDB syncJobDB = new SyncJobDB("ggstop", json, ts,  param2);
		GGLogger.getLogger().i("[17.2] DeathStarDB event : ggstop");
        GreedyJobManager.getInstance().addJob(syncJobDB);
    }

    /**
     * Uses the overload without a helper id. A null activityName means no activity parameter is
     * sent.
     */
    public void downloadComplete() {
		recordEvent("ggdownloaded", null);
	}

	/**
	 * Record GreedyGame SDK events
	 * and queue them for reporting
	 */
	private void recordEvent(final String event, final String activityName) {
		try {
			GGLogger.getLogger().i("[6.2] Recording event=" + event + ", name=" + activityName);

			String game_id = GlobalSingleton.getInstance().getGameId();
			String theme_id = GlobalSingleton.getInstance().getActiveTheme();

			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair("game_id", game_id));
			if (theme_id != null) {
				params.add(new Pair("theme_id", theme_id));
			}

			if (activityName != null) {
				params.add(new Pair("activity", activityName));
			}
			GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, params);


			Params param = new Params(10);
			param.setPersistent(true);
			param.setRequiresNetwork(true);

			ReportEventJob task = new ReportEventJob(sync_api, param);
			GreedyReportEventJobManager.getInstance().addJob(task);
		} catch (Exception ex) {
			GGLogger.getLogger().e("[6.8] SDK Warning RecordEvent Failed", ex);
		}
	}


	/**
	 * recording cached event
	 */
	public void cachedEvent(){
		recordEvent("ggcached", null);
	}
}
