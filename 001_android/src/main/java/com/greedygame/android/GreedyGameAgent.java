/*
 * Sets up the SDK from a host activity and drives its campaign check and download. The constructor
 * stores the activity in a static field and gives the application context to the global
 * singletons. It registers broadcast receivers, reports ungranted permissions to the listener and
 * records the screen size. init copies the units and either runs InitApiListner at once in preview
 * mode or queues an InitJob; the listener compares the incoming theme with the theme cached before
 * the call, and on a mismatch _download starts a DownloadJob whose DownloadListner makes the
 * incoming theme active.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.IntentFilter;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.widget.Toast;

import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.helper.GlobalDeviceSingleton;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.IGreedyGameInterface;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.helper.StorageSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.DownloadJob;
import com.greedygame.android.jobs.InitJob;
import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.jobs.SyncJobDB;
import com.greedygame.android.jobs.VolleyManager;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.receivers.GreedyAPIPathReceiver;
import com.greedygame.android.receivers.GreedyLoggingReceiver;
import com.greedygame.android.receivers.GreedyRefReceiver;
import com.path.android.jobqueue.Params;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>API to initialize GreedyGame SDK</h1>
 * This API initializes the GreedyGame SDK.
 */
public class GreedyGameAgent implements IGreedyGameInterface{
	
	public static String GameEngine = null;
	/**
	 * Read only in init, to decide whether to show the units error as a toast; setDebug changes
	 * the Utilities flag, not this field.
	 */
	public static boolean Debug = false;
	private Location mLastLocation;
	/**
	 * Static, so each new agent overwrites it and every agent's listeners, lifecycle methods and
	 * toasts use the most recently constructed activity.
	 */
	public static Activity gameActivity;

	/**
	 * Snapshot taken in init before the job is queued, so InitApiListner compares the incoming
	 * theme against the theme that was active at call time.
	 */
	private String cachedTheme = null;
	private String gameId = null;
	/**
	 * Stays null until init passes validation, and _download hands it to DownloadJob, so a
	 * download started before init receives null units.
	 */
	private String[] units = null;
	private GlobalSingleton ggGlobals = null;
	private IAgentListner agentListner = null;

	public static int ScreenWidth;
	public static int ScreenHeight;

	private boolean fetchedPlayLocation = false;
	private FETCH_TYPE fetch_type;
	/**
	 * Static flag checked by init to refuse a second start; DownloadListner.onDone clears it
	 * whether or not the download succeeded.
	 */
	public static boolean isDownloading = false;

	private StorageSingleton dataHandler;
	
	public enum OnINIT_EVENT {
		CAMPAIGN_NOT_AVAILABLE,
		CAMPAIGN_CACHED,
		CAMPAIGN_FOUND
	}
	
	public enum FETCH_TYPE {
		DOWNLOAD_BY_ID,
		DOWNLOAD_BY_PATH
	}

	/**
	 * Constructor for this class
	 * @param currentActivity GreedyGameAgent takes its parent activity as a parameter
	 * @param ggListner callback listener
	 */
	public GreedyGameAgent(Activity currentActivity, IAgentListner ggListner) {
		gameActivity = currentActivity;
		agentListner = ggListner;

		// Both singletons need the context before ggGlobals is taken and asked for the game id
		// below.
		GlobalSingleton.getInstance().setAppContext(currentActivity.getApplicationContext());
		GlobalDeviceSingleton.getInstance().setAppContext(currentActivity.getApplicationContext());
		ggGlobals = GlobalSingleton.getInstance();
		gameId = ggGlobals.getGameId();
		VolleyManager.getInstance(currentActivity);

		// create a connectivity receiver
		GreedyRefReceiver ggRef = new GreedyRefReceiver();
		GlobalSingleton.getInstance();
		GlobalSingleton.getGgDBInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registered on the application context, so the receiver is tied to the application rather
		// than to this activity.
		currentActivity.getApplicationContext().registerReceiver(ggRef, filter);

		// only senders holding the host's signature permission are delivered to the receivers below
		String senderPermission = currentActivity.getPackageName() + ".permission.GREEDYGAME";
		GreedyAPIPathReceiver ggApi = new GreedyAPIPathReceiver();
		IntentFilter apiPathFilter = new IntentFilter();
		apiPathFilter.addAction("com.greedygame.apipath");
		currentActivity.getApplicationContext().registerReceiver(ggApi, apiPathFilter, senderPermission, null);

		GreedyLoggingReceiver ggLogging = new GreedyLoggingReceiver();
		IntentFilter loggingFilter = new IntentFilter();
		loggingFilter.addAction("com.greedygame.logoff");
		loggingFilter.addAction("com.greedygame.logon");
		currentActivity.getApplicationContext().registerReceiver(ggLogging, loggingFilter, senderPermission, null);

		// Built in full and passed to the listener even when empty, so the listener is always
		// called once per construction.
		ArrayList<String> permissions = new ArrayList<String>();
		dataHandler = new StorageSingleton(gameActivity);
		dataHandler.ExternalStoragePermissionCheck();

		// Runs after the storage check so the API base comes from the stored path before any job
		// is queued.
		GreedyAPI.setApiBase(dataHandler.getAPIPath());

		if (!GlobalSingleton.getInstance().isPermissionGranted(
				"android.permission.ACCESS_COARSE_LOCATION")) {
			permissions.add("android.permission.ACCESS_COARSE_LOCATION");
		}

		if (!GlobalSingleton.getInstance().isPermissionGranted(
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}

		if (!GlobalSingleton.getInstance().isPermissionGranted(
				"android.permission.GET_ACCOUNTS")) {
			permissions.add("android.permission.GET_ACCOUNTS");
		}

		if (!GlobalSingleton.getInstance().isPermissionGranted(
				"android.permission.READ_PHONE_STATE")) {
			permissions.add("android.permission.READ_PHONE_STATE");
		}
		// Called synchronously inside the constructor, before the screen size below has been
		// recorded.
		ggListner.unAvailablePermissions(permissions);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// Pixel sizes of the default display, kept in static fields and therefore shared by all
		// agents.
		ScreenWidth = metrics.widthPixels;
		ScreenHeight = metrics.heightPixels;

	}

	/**
	 * Method which initializes the SDK.
	 */
	public void init(String[] _units, FETCH_TYPE _fetch_type) {
		
		// Re-read so a game id stored after construction is used by this init.
		gameId = ggGlobals.getGameId();

		// Only the units are validated; a null game id does not stop init.
		if (_units == null || _units.length == 0) {
			String msg = "Plugin will not run because either game_id is null or units length is Zero or null " +
			String.format("gameID = %s, units =%s", gameId, _units);
			GGLogger.getLogger().e("[0.0] " + msg, null);
			if (Debug) {
				Toast.makeText(gameActivity, "GreedyGame : " + msg, Toast.LENGTH_LONG).show();
			}
			
			return;
		}
		
		// A second call while a download is running returns without replacing the units or fetch
		// type.
		if (isDownloading) {
			Utilities.LogI("[0.0] Downloading is in progress no need to start again. But this time doing it in background");
			return;
		}

		{ // log init details
			// Each unit is prefixed with a separator, so units {"a","b"} log as ", a, b".
			String unitList = "";
			for (int i = 0; i < _units.length; i++) {
				unitList = unitList + ", " + _units[i];
			}
			String msg = String.format(
					"[1.0] Init with version %s, game = %s, unit.length = %d, units = %s InternalTestFlag =%b",
					ggGlobals.getVersion(), gameId, _units.length, unitList,
					Utilities.internalTestFlag);
			Utilities.LogI(msg);
		}

		// read the cached value
		cachedTheme = ggGlobals.getActiveTheme();
		
		// init properties
		fetch_type = _fetch_type;
		// The copy keeps later changes to the caller's array out of the download.
		units = Arrays.copyOf(_units, _units.length, String[].class);

		InitApiListner initApiListner = new InitApiListner();
		if (ggGlobals.isPreview()) {
			// In preview mode onDone runs synchronously on the calling thread, so a differing
			// theme can start the download before the toast is even posted.
			initApiListner.onDone(true);
			
			gameActivity.runOnUiThread(new Runnable() {
                    @Override public void run() {
				String msg = String.format("GreedyGame : Running preview theme '%s'", 
					ggGlobals.getIncomingTheme());
				Toast.makeText(gameActivity, msg, Toast.LENGTH_LONG).show();
			}});
		}
		else {
			// Priority 25, not persisted across restarts and held until a network is available;
			// this is higher than the event job (10) and the sync job (1) queued elsewhere in this
			// class.
			Params param = new Params(25);
			param.setPersistent(false);
			param.setRequiresNetwork(true);
			InitJob initApi = new InitJob(gameId, gameActivity, initApiListner, param);
			

			GreedyJobManager.getInstance().addJob(initApi);
		}
	}

	/**
	 * Failure gives CAMPAIGN_NOT_AVAILABLE and keeps theme data; success with no incoming theme
	 * gives CAMPAIGN_NOT_AVAILABLE and clears it; success with a different theme gives
	 * CAMPAIGN_FOUND, clears it and downloads; for example cached "t1" with incoming "t2" is
	 * FOUND.
	 */
	private class InitApiListner implements InitJob.IInitListner {
		@Override
		public void onDone(Boolean success) {
			try {
				GGLogger.getLogger().i("[10.0] Starting beacons");
				 
				String incomingTheme = ggGlobals.getIncomingTheme();
				// This default is what remains when the call succeeded and the incoming theme
				// equals the cached one.
				OnINIT_EVENT content = OnINIT_EVENT.CAMPAIGN_CACHED;
			
				GGLogger.getLogger().i(String.format("[2.1] incoming theme-id = %s, cached = %s", incomingTheme, cachedTheme));

				if (success) {
					if (incomingTheme == null) {
						content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
						ggGlobals.clearThemeData();
					}
					else if (!incomingTheme.equals(cachedTheme)) {
						Utilities.LogI(String.format("[2.2] current mis-match with cached, %s != %s ", 
							incomingTheme,
							cachedTheme));
						
						content = OnINIT_EVENT.CAMPAIGN_FOUND;
						ggGlobals.clearThemeData();
					}
				} else {
					content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
				}

				// report the result to the listener
				GGLogger.getLogger().i(String.format("[2.4] Sending to listner as OnINIT_EVENT = %s", content));
				// The listener learns the outcome before any download progress is reported.
				agentListner.onInit(content);

				// check how to proceed
				if (content == OnINIT_EVENT.CAMPAIGN_CACHED) {
					
					agentListner.onProgress(100);
					// The cached-campaign duration event is sent only when the global flag is set.
					if (GlobalSingleton.getInstance().getCachedEventFlag()) {
						GGLogger.getLogger().i("[2.3.4] CachedEventReportTask ");
						RecordDurationSingleton.getInstance().cachedEvent();
					}
				} else if (content == OnINIT_EVENT.CAMPAIGN_FOUND) {
					Utilities.LogI("[3.1] Started downloading with fetch_type = " + fetch_type);
					_download();
				}

			} catch (Exception e) {
				// Any exception, including one thrown by _download or the listener, leads to
				// CAMPAIGN_NOT_AVAILABLE here, so onInit can reach the listener a second time when
				// the failure follows the first call.
				GGLogger.getLogger().e("[2.5] error in post api", e);
				if (agentListner != null)
					agentListner.onInit(OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE);
			}
		}
	}
	
	private class DownloadListner implements DownloadJob.DownloadListenerInterface {
		@Override
		public void onProgress(float f) {
			agentListner.onProgress(f);
		}
		
		@Override
		public void onDone(boolean success) {
			// Cleared before the success check, so a failed download also lets the next init
			// proceed.
			isDownloading = false;
			if (success) {
				ggGlobals.toString();
				String theme = ggGlobals.getIncomingTheme();
				// Only a successful download makes the incoming theme active, and the next init
				// reads it back as cachedTheme.
				ggGlobals.setActiveTheme(theme);
			}
			
			agentListner.onDownload(success);
		}
	}

	/*
	 * Starts a download job for the configured units and reports
	 * progress and status through the download listener.
	 */
	public void _download() throws UnsupportedEncodingException {

		DownloadListner _dListener = new DownloadListner();
		// Uses the units and fetch type from the latest init and is run by execute rather than
		// through GreedyJobManager.
		DownloadJob downloadJob = new DownloadJob(units, fetch_type, _dListener);
		downloadJob.execute();
	}

	/**
	 * This method returns the active theme.
	 * @return String representing active theme
	 */
	public String activeTheme() {
		return ggGlobals.getActiveTheme();
	}
	
		
	/**
	 * This method returns the path of the active theme.
	 * @return String representing path of the active theme
	 */
	public String getActivePath() {
		return ggGlobals.getActivePath();
	}
	
	/**
	 * This method returns the SDK version.
	 * @return String representing SDK version
	 */
	public String get_verison() {
		return ggGlobals.getVersion();
	}

	
	/**
	 * Enables "Debug Mode" for DEBUGGING or DEVELOPMENT purpose. The logs follow a specific pattern like:
	 * "[0] ... [1] ... [10] ..."
	 * enables "Debug Mode"
	 * Should be turned off in Production Environment
	 */
	public void setDebug(boolean b) {
		Utilities.setDebug(b);
	}

	/**
	 * onResume should be called in the corresponding onResume method of the activity
	 */
	public void onResume() {

		// Duration is keyed by the activity's simple name, the same key onPause uses to stop it.
		RecordDurationSingleton.getInstance().start(gameActivity.getClass().getSimpleName());

		Runnable startBeaconsTask = new Runnable() {
			@Override
			public void run() {
				BeaconManager.getInstance().startSessionBeacons();
			}
		};
		// Beacons start on the UI thread, while onPause pauses them directly on the caller's
		// thread.
		gameActivity.runOnUiThread(startBeaconsTask);
	}

	/**
	 * onPause should be called in the corresponding onPause method of the activity
	 */
	public void onPause() {

		RecordDurationSingleton.getInstance().stop(gameActivity.getClass().getSimpleName());

		BeaconManager.getInstance().pauseSessionBeacons();
	}

	/**
	 * Callback for onResume
	 * @param name name under which the session duration is recorded
	 */
	public void onResume(String name) {

		RecordDurationSingleton.getInstance().start(name);

		Runnable startBeaconsTask = new Runnable() {
			@Override
			public void run() {
				BeaconManager.getInstance().startSessionBeacons();
			}
		};
		gameActivity.runOnUiThread(startBeaconsTask);
	}
	/**
	 * Callback for onPause method
	 * @param name name under which the session duration is recorded
	 */
	public void onPause(String name) {

		RecordDurationSingleton.getInstance().stop(name);

		// The name is passed to the beacon pause as well, though onResume(name) starts beacons
		// without it; start and stop must use the same name to match durations.
		BeaconManager.getInstance().pauseSessionBeacons(name);
	}

	/**
	 * You can pass on a string custom event to GreedyGame
	 * @param eventName - name of the event
	 */
	public void onCustomEvent(String eventName) {

		// Each custom event produces two queued jobs: a network event carrying the name, then a
		// local sync record.
		sendBackgroundEvent(eventName);

		// Priority 1, persisted across restarts and runnable offline.
		Params syncParams = new Params(1);
		syncParams.setPersistent(true);
		syncParams.setRequiresNetwork(false);
		JSONObject json = new JSONObject();
		try {
			if (gameId != null) {
				json.put("gameId", gameId);
			}
			String themeId = this.activeTheme();
			if (themeId != null) {
				json.put("themeId", themeId);
			}
			String actName = gameActivity.getClass().getSimpleName();
			if (actName != null) {
				json.put("activity", actName);
			}
		} catch (JSONException e) {
			// On a JSON failure the sync job is still queued with whatever fields were already
			// added.
			e.printStackTrace();
		}
		// The sync record is always named "ggstart" and stamped with the current time; the event
		// name goes only to the network event.
		SyncJobDB syncJobDB = new SyncJobDB("ggstart", json,
				System.currentTimeMillis(), syncParams);
		GGLogger.getLogger().i("[17.0] DeathStarDB event : ggstart");
		GreedyJobManager.getInstance().addJob(syncJobDB);
	}
	
	private void sendBackgroundEvent(String event){
		try {
			GGLogger.getLogger().i(String.format("[6.2] Recording event %s", event));
			List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
			// game_id is added even when null, unlike the sync JSON, which skips a null game id.
			params.add(new Pair<String,String>("game_id", gameId));
			if (activeTheme() != null) {
				params.add(new Pair<String,String>("theme_id",activeTheme()));
			}
			if (gameActivity != null) {
				params.add(new Pair<String,String>("activity",gameActivity.getClass().getSimpleName()));
			}
			Params param = new Params(10);
			param.setPersistent(false);
			param.setRequiresNetwork(true);
			GreedyAPI.API event_api = GreedyAPI.apiEvent(event, params);
			ReportEventJob task = new ReportEventJob(event_api,param);
			GreedyJobManager.getInstance().addJob(task);
		} catch (Exception e) {
			// Failures are logged and not thrown, so onCustomEvent still queues the sync job.
			GGLogger.getLogger().e("[6.2.0] SDK Warning" , e);
		}
	}

}
