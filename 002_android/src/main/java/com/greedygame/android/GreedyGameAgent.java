/*
 * Drives an ad-campaign session for one game activity. The constructor records the activity,
 * registers a connectivity receiver, reports missing permissions and stores the screen size. init
 * then runs a background InitTask, or in preview mode calls the init callback directly.
 * InitApiListner compares the incoming theme held by the shared GlobalSingleton with the theme
 * cached before init, tells the listener which OnINIT_EVENT applies, and starts a DownloadTask
 * when the theme changed. DownloadListner forwards progress and, on success, promotes the incoming
 * theme to active, while the lifecycle methods start and stop duration recording and session
 * beacons.
 */
package com.greedygame.android;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.widget.Toast;

import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.IGreedyGameInterface;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.poolmanager.GGThreadPoolManager;
import com.greedygame.android.tasks.DownloadTask;
import com.greedygame.android.tasks.InitTask;
import com.greedygame.android.tasks.ReportEventTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GreedyGameAgent implements IGreedyGameInterface {

	public enum FETCH_TYPE {
		DOWNLOAD_BY_ID,
		DOWNLOAD_BY_PATH
	}

	public enum OnINIT_EVENT {
		CAMPAIGN_NOT_AVAILABLE,
		CAMPAIGN_CACHED,
		CAMPAIGN_FOUND
	}
	
	public static String GameEngine = null;
	public static boolean Debug = false;
	/**
	 * Static, so the activity passed to the latest constructor is the one every instance and inner
	 * callback uses for UI-thread work and toasts.
	 */
	public static Activity gameActivity;
	private Location mLastLocation;
	/**
	 * Active theme read at the start of init; InitApiListner compares the incoming theme against
	 * it to decide whether assets must be fetched again.
	 */
	private String cachedTheme = null;
	private String gameId = null;
	private String[] units = null;
	private GlobalSingleton ggGlobals = null;
	private IAgentListner agentListner = null;
	public static int ScreenWidth;
	public static int ScreenHeight;
	private boolean fetchedPlayLocation = false;
	private FETCH_TYPE fetch_type;
	/**
	 * Checked by init to skip a new run; DownloadListner.onDone resets it to false.
	 */
	public static boolean isDownloading = false;
	
	public GreedyGameAgent(Activity currentActivity, IAgentListner ggListner) {
		GreedyGameAgent.gameActivity = currentActivity;
		this.agentListner = ggListner;
		// Sets the application context on GlobalSingleton before the permission checks below read
		// through it.
		GlobalSingleton.getInstance().setAppContext(currentActivity.getApplicationContext());
		ggGlobals = GlobalSingleton.getInstance();
		
		// add Network State broadcaster to follow network conditions
		GreedyRefReceiver ggRef = new GreedyRefReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application context, so connectivity changes keep reaching
		// GreedyRefReceiver, which pauses or resumes the background pool in response.
		currentActivity.getApplicationContext().registerReceiver(ggRef ,filter );
		
		// collect the permissions that have not been granted
		ArrayList<String> permissions = new  ArrayList<String>();
		
		// Each of the four permissions that is not granted is added, so the listener gets an empty
		// list when all are granted; the callback runs in every case.
		boolean locationPermission = ggGlobals.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (!locationPermission) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		
		boolean writeExternalStoragePermission = ggGlobals.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!writeExternalStoragePermission) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		boolean getAccountsPermission = ggGlobals.isPermissionGranted(Manifest.permission.GET_ACCOUNTS);
		if (!getAccountsPermission) {
			permissions.add(Manifest.permission.GET_ACCOUNTS);
		}
		
		boolean getReadPhonePermission = ggGlobals.isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
		if (!getReadPhonePermission) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		
		// we notify the listeners of unavailability of permissions
		// so they can choose if they should drop the call or retry.
		ggListner.unAvailablePermissions(permissions);

		// we also store the height and width of current window.
		DisplayMetrics  metrics = new DisplayMetrics();
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// Kept in static fields so the size is readable without an agent instance.
		GreedyGameAgent.ScreenWidth = metrics.widthPixels;
		GreedyGameAgent.ScreenHeight = metrics.heightPixels;
	}
	

	/**
	 * 
	 * @param _units
	 * @param _fetch_type
	 */
	@Override
	public void init(String[] _units, FETCH_TYPE _fetch_type) {
		gameId = ggGlobals.getGameId();
		// Null or empty units end init before any state changes; the message shows gameId only for
		// context.
		if (_units == null || _units.length == 0) {
			String msg = "Plugin will not run because either game_id is null or units length is Zero or null "
					+ String.format ("gameID = %s, units =%s",
					gameId, _units);
			Utilities.LogE("[0.0] " + msg , null);
			if (Debug)
				Toast.makeText(gameActivity, "GreedyGame : " + msg, Toast.LENGTH_LONG).show();
			return;
		}
		// A run already marked as downloading returns early, so the listener gets no new onInit
		// call.
		if (isDownloading) {
			Utilities.LogI("[0.0] Downloading is in progress no need to start again. But this time doing it in background");
			return;
		}
		// Builds a string such as ", a, b" for units {a, b}, used only in the log line.
		String unitList = "";
		for (int i = 0; i < _units.length; ++i)
			unitList +=  ", " + _units[i];
		Utilities.LogI(String.format("[1.0] Init with version %s, game = %s, unit.length = %d, units = %s InternalTestFlag =%b",
							 ggGlobals.getVersion(), gameId ,_units.length, unitList, Utilities.internalTestFlag));
		
		// Captured before the init request so the callback can tell whether the server's theme
		// differs from the one already active.
		cachedTheme = ggGlobals.getActiveTheme();	// get current theme stored, which can be null / empty
		this.fetch_type = _fetch_type;
		// A copy, so later changes to the caller's array do not change what _download requests.
		units = Arrays.copyOf(_units,  _units.length,  String[].class);

		InitApiListner initApiListner = new InitApiListner();
		// in preview mode skip the init call, otherwise proceed as usual
		if (ggGlobals.isPreview()) {
			initApiListner.onDone(true);
			gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = String.format("GreedyGame : Running preview theme '%s'", ggGlobals.getIncomingTheme());
					Toast.makeText(gameActivity , msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		else {
		    // get asset list 
			InitTask initApi = new InitTask(gameId, gameActivity, initApiListner);
		    // InitTask runs on the shared pool and reports back through InitApiListner.onDone.
		    GGThreadPoolManager.getInstance().addBackgroundTask(initApi);
		}
	}
	
	// callback for init
	private class InitApiListner implements 	InitTask.IInitListner {
		@Override
		public void onDone(Boolean success) {
			try {
				Utilities.LogI("[10.0] Starting beacons");
				// Posted with runOnUiThread, which runs it at once when onDone is already on the
				// UI thread and queues it otherwise.
				final Runnable startBeaconsTask = new Runnable() {
					@Override
	                public void run() {
			            BeaconManager.getInstance().startSessionBeacons();
	               }
	            };
	            gameActivity.runOnUiThread(startBeaconsTask);
				
				String incomingTheme = ggGlobals.getIncomingTheme();
				// Stays CAMPAIGN_CACHED only when init succeeded and the incoming theme equals
				// cachedTheme; incoming "t2" against cached "t1" becomes CAMPAIGN_FOUND, and a
				// null incoming theme becomes CAMPAIGN_NOT_AVAILABLE.
				OnINIT_EVENT content = OnINIT_EVENT.CAMPAIGN_CACHED;
				Utilities.LogI(String.format("[2.1] incoming theme-id = %s, cached = %s", incomingTheme, cachedTheme));
				if (success) {
					if (incomingTheme == null) {
						content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
						// Theme data is cleared when no theme arrives or a new one replaces the
						// cached one; a failed init leaves it untouched.
						ggGlobals.clearThemeData();
					}
					else if(!incomingTheme.equals(cachedTheme)) {		// ensure there is a mismatch here
						// campaign found and needs to download again for assets.
						Utilities.LogI(String.format("[2.2] current mis-match with cached, %s != %s ",
									incomingTheme, cachedTheme));
						content = OnINIT_EVENT.CAMPAIGN_FOUND;
						ggGlobals.clearThemeData();
					}
				}
				else {
					// init failed, no campaign can be reported
					content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
				}

				Utilities.LogI(String.format("[2.4] Sending to listner as OnINIT_EVENT = %s",
										content));
				// notify listener
				agentListner.onInit(content);
				
				if (content == OnINIT_EVENT.CAMPAIGN_CACHED) {
					// A cached campaign needs no download, so progress is reported as complete
					// straight away.
					agentListner.onProgress(100.0f);
					if(GlobalSingleton.getInstance().getCachedEventFlag()){
						Utilities.LogI("[2.3.4] CachedEventReportTask ");
						RecordDurationSingleton.getInstance().cachedEvent();
					}
				}
				else if (content == OnINIT_EVENT.CAMPAIGN_FOUND) {
					Utilities.LogI("[3.1] Started downloading with fetch_type = " + fetch_type);
					// _download uses the units and fetch_type stored by init.
					_download();
				}
			}
			catch(Exception e){
				// Any exception here, including one thrown by the listener's own callbacks, is
				// reported as CAMPAIGN_NOT_AVAILABLE.
				Utilities.LogE("[2.5] error in post api", e);
				// bubble the error to listener for notification
				if (agentListner != null)
					agentListner.onInit(OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE);
			}
		}
	} // end of inner class

	// class to report download status
	private class DownloadListner implements DownloadTask.DownloadListenerInterface {
		@Override
		public void onProgress(float progress) {
			agentListner.onProgress(progress);
		}


		@Override
		public void onDone(boolean success) {
			// the active theme is only updated when the download succeeded
			GreedyGameAgent.isDownloading = false;
			// Only a successful download promotes the incoming theme to active, so activeTheme
			// keeps the older theme after a failure; the listener hears the result either way.
			if (success) {
				ggGlobals.toString();
				String theme = ggGlobals.getIncomingTheme();
				ggGlobals.setActiveTheme(theme);
			}
			agentListner.onDownload(success);
		}

	} // end of inner class

	/**
	 * Relies on init having stored units and fetch_type, which start out null.
	 */
	public void _download() throws UnsupportedEncodingException {
		DownloadListner _dListener = new DownloadListner();
		DownloadTask downloadTask = new DownloadTask(units, fetch_type, _dListener);
		downloadTask.execute();
		
	} // end of _download()
	
	@Override
	public String activeTheme() {
		return ggGlobals.getActiveTheme();
	}
	
	@Override
	public String getActivePath() {
		return ggGlobals.getActivePath();
	}
	
	@Override
	public String get_verison() {
		return ggGlobals.getVersion();
	}
	
	@Override
	public void setDebug(boolean _debug) {
		// Goes through Utilities; the static Debug field that gates the init toast is set
		// separately.
		Utilities.setDebug(_debug);
	}
	
	/**
	 * API to be called on resume of activity ().
	 */
	@Override
	public void onResume() {
		// The activity's simple class name is the key for duration recording, matching the stop
		// call in onPause.
		RecordDurationSingleton.getInstance().start(GreedyGameAgent.gameActivity.getClass().getSimpleName());

		final Runnable startBeaconsTask = new Runnable() {
			@Override
            public void run() {
	            BeaconManager.getInstance().startSessionBeacons();
           }
        };
        gameActivity.runOnUiThread(startBeaconsTask);
	}

	@Override
	public void onPause() {
		RecordDurationSingleton.getInstance().stop(GreedyGameAgent.gameActivity.getClass().getSimpleName());
		BeaconManager.getInstance().pauseSessionBeacons();
	}
	
	@Override
	public void onResume(String agName) {
		// Named variant that pairs with onPause(String) under the same name.
		RecordDurationSingleton.getInstance().start(agName);
		BeaconManager.getInstance().startSessionBeacons(agName);
	}

	@Override
	public void onPause(String agName) {
		RecordDurationSingleton.getInstance().stop(agName);
		BeaconManager.getInstance().pauseSessionBeacons(agName);
	}
	
	@Override
	public void onCustomEvent(String eventName) {
		sendBackgroundEvent(eventName);
	}

	///////////----------------    internal functions -------------------------------///////////////
	private void sendBackgroundEvent(String event) {
		try {
			Utilities.LogI("[6.2] Recording event " + event);
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			// Each event carries game_id, plus theme_id only when a theme is active.
			params.add(new Pair<String, String>("game_id", gameId));
			if (activeTheme()!=null)
				params.add(new Pair<String, String>("theme_id", activeTheme()));
			GreedyAPI.API event_api = GreedyAPI.apiEvent(event, params);
			ReportEventTask task = new ReportEventTask(event_api);
			GGThreadPoolManager.getInstance().addBackgroundTask(task);
		}
		catch (Exception e) {
			// Failures are logged and dropped, so a custom event does not throw to the caller.
			Utilities.LogE("[6.2.0] SDK Warning", e);
		}
	}
	
}
