/*
 * Reports each finished countdown cycle of a beacon to the server. onComplete builds one JSON
 * payload holding the run count, start time, timer, ID, class name, timestamp and current
 * activity. It then queues one non-persistent, network-requiring ReportEventJob for each
 * configured URL, while pausing and expiry report nothing.
 */
package com.greedygame.android.beacons;

import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionBeacon extends Beacon {
	
	@Override
	public void onComplete() {

        JSONObject jsonObject = new JSONObject();
        try {
			// Beacon calls onComplete before it increments runCount, so the first cycle reports
			// "0" and the second reports "1".
			jsonObject.put("b_rptcnt",getRunCount());
			jsonObject.put("b_strtime",getStartTime());
			jsonObject.put("b_timer",getTickTime());
            jsonObject.put("b_id",Integer.toString(getBeaconID()));
            jsonObject.put("b_type",getClass().getSimpleName());
            jsonObject.put("b_ts",System.currentTimeMillis());
			jsonObject.put("b_activity",BeaconManager.getInstance().getActivityName());
            // "none" is the default BeaconManager assigns when the server sends no echo, and it
            // keeps echo and verbosity out of the payload.
            if(!getEcho().equals("none")){
				jsonObject.put("b_echo",getEcho());
                jsonObject.put("b_verbosity",getVerbosity());
            }
            for(int i =0;i<getUrlCount();i++) {
                // Every URL gets the same payload object, and an empty URL list queues no job.
                GreedyAPI.API beacon_api = GreedyAPI.apiBeacon(getUrl(i), jsonObject);
                // Gives the job priority 10 in the job queue.
                Params param = new Params(10);
                param.setPersistent(false);
                param.setRequiresNetwork(true);

                ReportEventJob task = new ReportEventJob(beacon_api, getUseHeader(), getParamsArray(), param);
                GreedyJobManager.getInstance().addJob(task);
                GGLogger.getLogger().i("[11.5]Beacon time period complete: runCount" + getRunCount());
            }

        } catch (JSONException e) {
			GGLogger.getLogger().e("[11.1.0] Error in Beacon JSON Creation ",e);
        }
	}

	@Override
	public void onPause(long timeLeft,int runCount) {

	}

	@Override
	public void onExpiry() {
	}

	public SessionBeacon(int timer, int runCount, int expiry, int checkInterval, int beaconID,
                         ArrayList<String> url,int useHeader, int verbosity, String echo){
		super(timer, runCount, expiry, checkInterval, beaconID , url, useHeader, verbosity, echo);
	}
	
	
}
