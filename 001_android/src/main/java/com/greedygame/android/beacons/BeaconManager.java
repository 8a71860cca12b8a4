/*
 * Turns a server JSON array of beacon definitions into SessionBeacon objects and runs them as a
 * group. setValues reads each entry, fills missing or out-of-range fields with defaults, and drops
 * entries that fail the timing checks or match a beacon already held. It then posts a task to the
 * UI thread that marks the manager initialised and starts every beacon. Until that task runs,
 * startSessionBeacons does nothing; after it, the start and pause methods act on all held beacons
 * and record the activity name that SessionBeacon reports.
 */
package com.greedygame.android.beacons;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.logger.GGLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconManager {

	private ArrayList<SessionBeacon> sessionBeacons;
	/**
	 * Created lazily by getInstance and then shared by all callers.
	 */
	private static BeaconManager beaconManager = null;
	private boolean isRunning;
	private String activityName;
	private final static int TICKMIN = 0; //millis
	private final static int EXPIRYMIN = 0; //millis
	private final static int CHECKINTERVALMIN = 100;// millis;
	private final static int REPEATCOUNT = 0;// times;

	/**
	 * Only the task posted from setValues sets this static flag, and it gates startSessionBeacons
	 * so that lifecycle calls made before the server config arrives start nothing.
	 */
	private static boolean isInitializedFromServer = false;
	
	private BeaconManager(){
		sessionBeacons = new ArrayList<SessionBeacon>();
		isRunning = false;
		activityName = null;
	}
	
	public static BeaconManager getInstance(){
		if(beaconManager==null){
			beaconManager = new BeaconManager();
		}
		return beaconManager;
	}
	
	public void setValues(JSONArray beaconInf) throws JSONException{
		// activityName starts as the current game activity's local class name until a start or
		// pause call with a name replaces it.
		activityName = GreedyGameAgent.gameActivity.getLocalClassName();
		for (int i = 0; i < beaconInf.length(); i++) {
			JSONObject beacon = beaconInf.getJSONObject(i);
			int beaconID = beacon.getInt("b_id");
			int type = beacon.getInt("b_type");

			// continue skips only this entry, so a beacon already kept is not added again and later
			// entries are still read.
			if (inspectAlreadyAdded(beaconID, type)) continue;

			//Set Default Vals
			int useHeader = 0, verbosity = 0 , checkInterval = 1000;
			String echo = "none";

			if (beacon.has("b_hdr")) {
				try {
					useHeader = beacon.getBoolean("b_hdr") ? 1 : 0;
					if(!(useHeader == 0 || useHeader == 1)) {useHeader = 0;}
				} catch (JSONException e) {
					GGLogger.getLogger().e("[11.1] useHeader Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.1] useHeader Exception");
			}

			if (beacon.has("b_echo")) {
				try {
					echo = beacon.getString("b_echo");
					if(echo== null)echo = "none";
				} catch (JSONException e) {echo = "none";
					GGLogger.getLogger().e("[11.2] echo Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.2] echo Exception");
			}

			if (beacon.has("b_verbosity")) {
				try {
					verbosity = beacon.getInt("b_verbosity");
					if (!(verbosity <= 2 && verbosity >= 0)) {
						verbosity = 0;
					}
				} catch (JSONException e) {
					GGLogger.getLogger().e("[11.3] Verbosity Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.3] Verbosity Exception");
			}

			int tickTime = 0;
			if (beacon.has("b_timer")) {
				// This is read without a try, so a non-integer b_timer throws out of setValues and
				// the remaining entries and the start task are skipped; b_url below behaves the
				// same way.
				tickTime = beacon.getInt("b_timer");
			}

			int expiry = -1;
			if (beacon.has("b_expiry")) {
				try {
					expiry = beacon.getInt("b_expiry");
					// Any value of -1 or less becomes -1, which Beacon treats as never expiring.
					if(expiry<=-1)expiry = -1;
				} catch (JSONException e) {
					GGLogger.getLogger().e("[11.4] Expiry Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.4] Expiry Exception");
			}

			if (beacon.has("b_chkint")) {
				try {

					checkInterval = beacon.getInt("b_chkint");
					// Values below 100 fall back to 1000, but exactly 100 survives here and is
					// then rejected by the check below, which needs more than CHECKINTERVALMIN.
					if (checkInterval < 100) {checkInterval = 1000;}
				} catch (JSONException e) {
					GGLogger.getLogger().e("[11.5] CheckInterval Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.5] CheckInterval Exception");
			}

			int allowedRepeatCount = 0;
			if (beacon.has("b_rptcnt")) {
				try {
					allowedRepeatCount = beacon.getInt("b_rptcnt");
					if (allowedRepeatCount < 0) allowedRepeatCount = 0;
				} catch (JSONException e) {
					GGLogger.getLogger().e("[11.6] repeatCount Exception", e);
				}
			} else {
				GGLogger.getLogger().e("[11.6] repeatCount Exception");
			}

			ArrayList<String> url = new ArrayList<String>();
			if (beacon.has("b_url")) {
				JSONArray urlJArray = beacon.getJSONArray("b_url");
				for (int k = 0; k < urlJArray.length(); k++) {
					url.add(urlJArray.getString(k));
				}
			} else {
				GGLogger.getLogger().e("[11.61] url for beacon Not Found Exception");
			}

			// Type 1 is a session beacon
			if (type == 1) {
				SessionBeacon sessionBeacon = new SessionBeacon(tickTime, allowedRepeatCount,
						expiry, checkInterval, beaconID, url, useHeader, verbosity, echo);

				if (beacon.has("b_params")) {
					try {
						if (beacon.getJSONArray("b_params")!=null)
							sessionBeacon.setParamsArray(beacon.getJSONArray("b_params"));

					} catch (JSONException e) {
					}
				}
				// Only a type 1 entry is kept, and only with a positive timer, a check interval
				// above 100 ms and no longer than the timer, an expiry of -1 or one beyond the
				// timer, and a non-negative repeat count and ID. Example: b_timer 5000, b_chkint
				// 1000 and b_expiry 3000 is dropped, because it would expire before its first
				// cycle ends.
				if (tickTime > TICKMIN && checkInterval > CHECKINTERVALMIN
						&& (expiry > TICKMIN && expiry > tickTime || expiry == -1)
						&& (tickTime) >= checkInterval && allowedRepeatCount>=REPEATCOUNT
						&& beaconID >= 0)
					sessionBeacons.add(sessionBeacon);
			}

			GGLogger.getLogger().i("[11.0] beaconSize "+sessionBeacons.size());
		}

		Runnable startTask = new Runnable() {
			@Override
			public void run() {
				isInitializedFromServer = true;
				startSessionBeacons();
			};
		};

		// Beacons are started on the UI thread, the thread their CountDownTimers then deliver
		// callbacks on.
		GreedyGameAgent.gameActivity.runOnUiThread(startTask);
	}

	private boolean inspectAlreadyAdded(int beaconID, int type){
		if(type==1)
			for(Beacon b: sessionBeacons){
				if(b.getBeaconID()==beaconID){
					// Check if it has completed then return true
					if(b.isCompleted()){
						return true;
					}
					else if(b.isExpired()){
						//Remove it.
						b.cancel();
						// Returning right after the removal keeps the for-each loop from advancing
						// its iterator over the changed list, which would throw
						// ConcurrentModificationException.
						sessionBeacons.remove(b);
						return false;
					}
					// Still running or paused, so the existing beacon is kept and no second one is added.
					return true;
				}
			}
		return false;
	}
	
	public synchronized void startSessionBeacons(){
		// Beacons that are already running ignore start(), so a repeated call only starts new ones.
		if(isInitializedFromServer){
			isRunning = true;
			for(SessionBeacon sb : sessionBeacons){
				sb.start();
			}
		}
	}
	
	public synchronized void pauseSessionBeacons (){
		// The method acts only after a start, so a pause before the server config arrives, or a
		// second pause in a row, does nothing.
		if(isRunning){
			isRunning = false;
			for(SessionBeacon sb: sessionBeacons){
				sb.pause();
			}
		}
	}

	public synchronized void pauseSessionBeacons(String name){
		activityName = name;
		pauseSessionBeacons();
	}
	public synchronized void startSessionBeacons(String name){
		activityName = name;
		startSessionBeacons();
	}

	public String getActivityName(){
		return activityName;
	}
}
