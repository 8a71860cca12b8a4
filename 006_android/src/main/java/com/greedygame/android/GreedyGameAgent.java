/*
 * Entry point that a game creates with its activity and a listener, then drives with init. init
 * records the unit list and asks the server whether a campaign theme is available, or skips that
 * request in preview mode. The init listener compares the incoming theme with the one cached
 * before the call and reports CAMPAIGN_NOT_AVAILABLE, CAMPAIGN_CACHED or CAMPAIGN_FOUND. Only
 * FOUND starts a download of the units, whose progress and result go to the listener, and a
 * successful download promotes the incoming theme to active. The constructor sets a static context
 * and screen size shared with the package, and FloatAdLayout refuses to fetch until AppContext is
 * set.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.IGreedyGameInterface;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.DownloadTask;
import com.greedygame.android.tasks.InitTask;
import com.greedygame.android.tasks.ReportEventTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GreedyGameAgent implements IGreedyGameInterface {

	public static boolean Debug = false;
	/**
	 * Null until the first agent is constructed; FloatAdLayout checks it to detect that the agent
	 * was never set up.
	 */
	public static Context AppContext;

	private Activity gameActivity;
	/**
	 * Snapshot of the active theme taken in init, before any server response, and used as the
	 * comparison baseline.
	 */
	private String cachedTheme = null;
	private String gameId = null;
	private String[] units = null;
	private GlobalSingleton ggGlobals = null;
	private IAgentListner agentListner = null;

	public static int ScreenWidth, ScreenHeight;
	public static String GameEngine = null;

	public GreedyGameAgent(Activity currentActivity, IAgentListner ggListner) {
		gameActivity = currentActivity;
		agentListner = ggListner;
		// The application context is stored rather than the activity, so this static field does
		// not hold onto an activity.
		AppContext = currentActivity.getApplicationContext();
		ggGlobals = GlobalSingleton.getInstance();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = currentActivity.getWindowManager()
				.getDefaultDisplay();
		display.getMetrics(metrics);
		// Set only here, from the metrics of the default display at construction time.
		GreedyGameAgent.ScreenWidth = metrics.widthPixels;
		GreedyGameAgent.ScreenHeight = metrics.heightPixels;
	}

	/**
	 * Step 1 : Sync to server and check the availability of campaign for
	 * current game-id
	 * 
	 * @param _units
	 *            - Array of values --> unit1, unit2, unit3
	 * @param _fetch_type
	 */
	@Override
	public void init(String[] _units, FETCH_TYPE _fetch_type) {
		
		gameId = ggGlobals.getGameId();

		// A null or empty unit list stops init after a log line and a toast; gameId appears only
		// in that message.
		if (_units == null || _units.length == 0) {
			String msg = "Plugin will not run because either game_id is null or units length is Zero or null "
					+ String.format("gameID = %s, units =%s", gameId,
							_units);
			Utilities.LogE("[0.0] " + msg, null);
			Toast.makeText(gameActivity, "GreedyGame : " + msg,
					Toast.LENGTH_LONG).show();
			return;
		}

		// The flag is static, so while a download runs a second init from any agent returns at
		// once.
		if (isDownloading) {
			Utilities
					.LogI("[0.0] Downloading is progress no need to start again. But this time doing it in background");
			return;
		}

		String unitList = "";
		for (int i = 0; i < _units.length; i++)
			unitList += ", " + _units[i];

		Utilities.LogI(String.format(
				"[1.0] Init with version %s, game = %s, unit.length = %d, units = %s",
				ggGlobals.getVersion(), gameId, _units.length, unitList));

		cachedTheme = ggGlobals.getActiveTheme();
		fetch_type = _fetch_type;
		// Copied so that later changes to the caller's array do not alter what the download task
		// receives.
		units = Arrays.copyOf(_units, _units.length, String[].class);
		InitApiListner initApiListner = new InitApiListner();
		if (ggGlobals.isPreview()) {
			// Preview mode calls the listener synchronously on the calling thread with success,
			// using whatever incoming theme GlobalSingleton already holds.
			initApiListner.onDone(true);
			gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = String
							.format("GreedyGame : Running preivew theme '%s'",
									ggGlobals.getIncomingTheme());
					Toast.makeText(gameActivity, msg, Toast.LENGTH_LONG)
							.show();
				}
			});
		} else {
			InitTask initApi = new InitTask(gameId, gameActivity,
					initApiListner);
			initApi.execute();
		}

	}

	/**
	 * Step 2: Check theme exist
	 */
	private class InitApiListner implements InitTask.IInitListner {

		@Override
		public void onDone(Boolean success) {
			try {
				String incomingTheme = ggGlobals.getIncomingTheme();
				OnINIT_EVENT content = OnINIT_EVENT.CAMPAIGN_CACHED;

				Utilities.LogI(String.format(
						"[2.1] incoming theme-id = %s, cached = %s",
						incomingTheme, cachedTheme));

				// For example, with cached "a": incoming null gives NOT_AVAILABLE and clears the
				// theme data; incoming "b" gives FOUND, clears the data and starts a download;
				// incoming "a" keeps CAMPAIGN_CACHED and reports 100 percent progress. A failed
				// request gives NOT_AVAILABLE without clearing anything.
				if (success) {
					if (incomingTheme == null) {
						content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
						ggGlobals.clearThemeData();
					} else {
						if (!incomingTheme.equals(cachedTheme)) {
							Utilities
									.LogI(String
											.format("[2.2] current mis-match with cached, %s != %s ",
													incomingTheme, cachedTheme));
							content = OnINIT_EVENT.CAMPAIGN_FOUND;
							ggGlobals.clearThemeData();
						}
					}
				} else {
					content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
				}

				Utilities.LogI(String.format(
						"[2.4] Sending to listner as OnINIT_EVENT = %s",
						content));
				// The outcome is reported to the listener before any download starts.
				agentListner.onInit(content);

				if (content == OnINIT_EVENT.CAMPAIGN_CACHED) {
					agentListner.onProgress(100f);
				} else if (content == OnINIT_EVENT.CAMPAIGN_FOUND) {
					Utilities.LogI(
							"[3.1] Started downloading with fetch_type = "
									+ fetch_type);
					_download();
				}
			} catch (Exception e) {
				Utilities.LogE("[2.5] error in post api", e);
				// A null listener makes the onInit call above throw; this check then skips
				// reporting.
				if (agentListner != null)
					agentListner.onInit(OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE);
			}
		}
	}

	/**
	 * Step 3 : _download theme units using the current fetch_type
	 */
	private void _download() {
		DownloadTask downloadTask = new DownloadTask(fetch_type,
				new DownloadTask.DownloadListenerInterface() {
					@Override
					public void onProgress(float progress) {
						agentListner.onProgress(progress);
					}

					@Override
					public void onDone(boolean success) {
						// Cleared before the listener runs, so the listener can call init again
						// without being rejected.
						isDownloading = false;
						if (success)
							ggGlobals
									.setActiveTheme(ggGlobals.getIncomingTheme());
						agentListner.onDownload(success);
					}
				});
		// Set before execute, so an init that arrives while the task runs is rejected.
		isDownloading = true;
		downloadTask.execute(units);
	}

	public static boolean isDownloading = false;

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
	public void setDebug(boolean debug) {
		Utilities.setDebug(debug);
	}

	@Override
	public void onResume() {
		// Start and stop must use the same name; these two pair on the activity's simple class
		// name.
		RecordDurationSingleton.getInstance().start(
				gameActivity.getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		RecordDurationSingleton.getInstance().stop(
				gameActivity.getClass().getSimpleName());
	}

	@Override
	public void onResume(String name) {
		RecordDurationSingleton.getInstance().start(name);
	}

	@Override
	public void onPause(String name) {
		RecordDurationSingleton.getInstance().stop(name);
	}

	// ==Events=======================
	@Override
	public void onCustomEvent(String eventName) {
		sendBackgroundEvent(eventName);
	}

	private void sendBackgroundEvent(String event) {

		// Failures while building or starting the report are logged and never reach the caller.
		try {
			Utilities.LogI("[6.2] Recording event " + event);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("game_id", gameId));
			params.add(new BasicNameValuePair("theme_id", activeTheme()));
			GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, params);
			ReportEventTask task = new ReportEventTask(gameActivity, event);
			task.execute(sync_api);
		} catch (Exception e) {
			Utilities.LogE("SDK Warning", e);
		}
	}

	public static enum OnINIT_EVENT {
		CAMPAIGN_NOT_AVAILABLE, CAMPAIGN_CACHED, CAMPAIGN_FOUND
	}

	public static enum FETCH_TYPE {
		DOWNLOAD_BY_ID, DOWNLOAD_BY_PATH
	}

	FETCH_TYPE fetch_type;
}
