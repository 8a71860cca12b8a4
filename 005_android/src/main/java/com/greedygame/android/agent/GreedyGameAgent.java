/*
 * Creates and holds the single SDK agent object. install() builds it from an Activity: it reads
 * the profile id string resource, configures the logger from shared preferences, reports missing
 * permissions and registers for activity lifecycle callbacks on the Application. init() splits the
 * unit ids declared in resources into float and other units. It then either loads a preview theme
 * from disk or submits an InitRequest with the agent as its InitListener, and onSuccess/onError
 * decide whether to report a campaign, download its units through AdDownloader or use a cached
 * theme. The host IAgentListener gets onInit, onProgress, onDownload and onError, and the field is
 * set to null after most final outcomes so later events are dropped.
 */
package com.greedygame.android.agent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.greedygame.android.R;
import com.greedygame.android.adhead.GGAdHeadActivity;
import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.exceptions.GameIDNotFoundException;
import com.greedygame.android.exceptions.UnitIDNotFoundException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.helper.PermissionManager;
import com.greedygame.android.helper.ReportEventHelper;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.AdDownloader;
import com.greedygame.android.network.requests.EventRequest;
import com.greedygame.android.network.requests.InitRequest;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.DisplayUtils;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class to interact with the SDK.
 *
 * <p>
 * This class keeps a reference to the application context. It initialises
 * and keeps a reference to all the managers.
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class GreedyGameAgent implements IGreedyGameInterface,
		Application.ActivityLifecycleCallbacks,InitListener{
	
	/**
	 * Passed to IAgentListener.onInit: CAMPAIGN_AVAILABLE when a theme is cached, previewed,
	 * available offline or about to be downloaded, and CAMPAIGN_NOT_AVAILABLE otherwise.
	 */
	public static enum OnInitEvent {CAMPAIGN_NOT_AVAILABLE, CAMPAIGN_AVAILABLE} ;
	public boolean isDebugCampaign = false;
	/**
	 * Application context shared with the static helpers; the constructor sets it first, and
	 * checkManifestDefinition reads it, so it is only valid after construction.
	 */
	private static Context appContext;
	private String mGameId;
	private SharedPrefHelper mDataHandler;
	private CampaignManager mCampaignManager;
	/**
	 * Non-float unit ids, rebuilt on each init and handed to AdDownloader together with
	 * mFloatUnits.
	 */
	private ArrayList<String> mUnits = new ArrayList<String>();
	/**
	 * Written by the lifecycle callbacks; volatile so getActivityName called from another thread
	 * sees the latest value.
	 */
	private volatile String mActivityName;
	/**
	 * A null value means no further host callbacks; code paths that reach a final init outcome
	 * often clear it.
	 */
	private IAgentListener mAgentListener = null;
	/**
	 * Set by download() and cleared by DownloadListener on done or error; while true, init returns
	 * early.
	 */
	private boolean isDownloading;
	private final Logger mLogger;

	private static GreedyGameAgent mGreedyGameAgent;
	/**
	 * Set only as the last step of the constructor; GreedyRefReceiver checks it to decide whether
	 * to call refInstall.
	 */
	public static boolean isInitialised = false;
	public String gameEngine = "android_native";
	/**
	 * Unit ids that start with "float", separated out by init.
	 */
	private ArrayList<String> mFloatUnits = new ArrayList<String>();
	/**
	 * Simple class name of the activity last passed to install; onActivityDestroyed compares
	 * against it to drop the listener.
	 */
	private static String installedActivity ;

	/**
	 * Install and initialise the managers which will further manage the working
	 * of the SDK
	 * 
	 * @param activity
	 *            The current activity
	 * @param agentListener
	 *            The callback object which handles for different scenarios
	 *            
	 * @return the singleton instance of GreedyGameAgent
	 */
	public static synchronized GreedyGameAgent install(Activity activity, IAgentListener agentListener) {
		// Only the first call builds the agent and checks the manifest. If refInstall created the
		// instance first, no manifest check runs here, and permissions were checked while the
		// listener was null.
		if (mGreedyGameAgent == null) {
			mGreedyGameAgent = new GreedyGameAgent(activity, agentListener);
			checkManifestDefinition(activity);
		}
		// Replaced on every call, so a later install from another activity redirects all callbacks
		// to the new listener.
		mGreedyGameAgent.mAgentListener = agentListener;
		installedActivity = activity.getClass().getSimpleName();
		return mGreedyGameAgent;
	}

	/**
	 * Lets GreedyRefReceiver create the agent before the host calls install; built with no
	 * listener and no manifest check.
	 */
	protected static synchronized GreedyGameAgent refInstall(Context appContext){
		if (mGreedyGameAgent == null){
			mGreedyGameAgent = new GreedyGameAgent(appContext, null);
		}
		return mGreedyGameAgent;
	}
	
	private GreedyGameAgent(Context context, IAgentListener agentListener) {

		mLogger = Logger.getLogger();
		mAgentListener = agentListener;
		// Must come first because every later step reads the static appContext.
		setAppContext(context.getApplicationContext());
		mDataHandler = SharedPrefHelper.getSharedPrefHelper();

		// Throws GameIDNotFoundException when the resource is absent; the constructor then fails,
		// so the singleton stays null and isInitialised stays false.
		pullGameProfileID();
		loggerInitialization();
		// Uses the listener assigned just above; with a null listener missing permissions go
		// unreported.
		checkPermissions();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			((Application)appContext).registerActivityLifecycleCallbacks(this);
		// A value stored under "api_path" overrides the built-in default API base.
		RequestConstants.setApiBase(mDataHandler.getPrefs("api_path", "https://api.greedygame.com/v1.5"));
		mCampaignManager = CampaignManager.getInstance();
		// Screen metrics are captured once at construction and cached in DisplayUtils.
		DisplayMetrics display = new DisplayMetrics();
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(display);
		DisplayUtils.saveMetrics(display);
		isInitialised = true;
	}

    /**
     * Unlike install, this never creates the agent; it throws until install or refInstall has run.
     */
    public static GreedyGameAgent getInstance() throws AgentInitNotCalledException {
        if(mGreedyGameAgent == null){
            throw new AgentInitNotCalledException();
        }
        return mGreedyGameAgent;
    }

	private void loggerInitialization() {
		mLogger.setDebugLog(mDataHandler.getPrefs(
				"is_debug_logging", false));
		mLogger.setFileWriteStatus(mDataHandler.getPrefs(
				"log_enabled", false));
		mLogger.setFilePath(mDataHandler.getPrefs("log_path",
				"/logs/"));

		// "default.txt" marks that no file has been chosen yet: a new name is generated and
		// stored, so later launches reuse that same file name.
		String logFile = mDataHandler.getPrefs("log_filename", "default.txt");
		if(logFile.equalsIgnoreCase("default.txt")){
			logFile = FileUtils.getNewLogFile();
			mDataHandler.add("log_filename", logFile);
		} 
		mLogger.setLogFileName(logFile);

		mLogger.startLogging();
	}

	private void pullGameProfileID() {
		String packageName = appContext.getPackageName();
		int resId = appContext.getResources().getIdentifier(
				"greedygame_profile", "string", packageName);
		// getIdentifier returns 0 when no such resource exists, so any value below 1 means the
		// string is not declared.
		if (resId < 1) {
			throw new GameIDNotFoundException();
		} else {
			mGameId = appContext.getString(resId);
		}
	}
	
	public String getGameProfileId() {
		return mGameId;
	}

	private void checkPermissions() {
		ArrayList<String> permissions = PermissionManager.getInstance()
				.unavailablePermissions();
		if (!permissions.isEmpty() && mAgentListener != null) {
			mAgentListener.onPermissionsUnavailable(permissions);
		}
	}

	/**
	 * Scans installed packages for this app's GGAdHeadActivity and GreedyRefReceiver entries by
	 * canonical class name. If either is missing, shows a dialog on the given activity listing
	 * what is absent. It reads appContext, so it must run after the constructor.
	 */
	private static void checkManifestDefinition(Activity activity) {
		PackageManager pm = appContext.getPackageManager();
		boolean isActivityAvailable = false, isReceiverAvailable = false;
		List<PackageInfo> pInfos;

		pInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo pInfo : pInfos) {
			if (pInfo.activities != null) {
				for (ActivityInfo aInfo : pInfo.activities) {
					if (appContext.getPackageName().equals(aInfo.packageName)) {
						if (GGAdHeadActivity.class.getCanonicalName().equals(aInfo.name)) {
							isActivityAvailable = true;
							// Exits only the inner loop; the outer loop still walks the remaining
							// packages.
							break;
						}
					}
				}
			}
		}

		pInfos = pm.getInstalledPackages(PackageManager.GET_RECEIVERS);
		for (PackageInfo packInfo : pInfos) {
			if (packInfo.receivers != null) {
				for (ActivityInfo bInfo : packInfo.receivers) {
					if (appContext.getPackageName().equals(bInfo.packageName)) {
						if (GreedyRefReceiver.class.getCanonicalName().equals(bInfo.name)) {
							isReceiverAvailable = true;
						}
					}
				}
			}
		}

		if (!isReceiverAvailable || !isActivityAvailable) {
			String message = "Manifest is missing the following receivers or activities. Please add them as specified in the documentation to proceed with the integration.";
			if (!isReceiverAvailable) {
				message = message.concat(" \n* GreedyRefReceiver");
			}
			if (!isActivityAvailable) {
				message = message.concat("\n* GGAdHeadActivity");
			}
			AlertDialog alert = new AlertDialog.Builder(activity)
					.setTitle("MANIFEST ERROR").setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					}).create();

			// The inflated layout replaces the dialog's title area before it is shown.
			LayoutInflater layoutInflater = alert.getLayoutInflater();
			// Inflate and set the custom view from XML
			View view = layoutInflater.inflate(R.layout.alertlayout, null);
			alert.setCustomTitle(view);
			alert.show();
		}
	}

	/**
	 * Returns all the ad-units declared inside the application resources
	 *
	 * @return String Array of ad-units defined
	 */
	public String[] getAdUnits() {
		// Float ids come first, then native ids; for example ["float_1"] and ["n1","n2"] give
		// ["float_1","n1","n2"]. Each array resource must exist, because getStringArray throws
		// Resources.NotFoundException for id 0.
		String[] floatUnits = getFloatUnits();
		String[] nativeUnits = getNativeUnits();
		List<String> finalNames = new ArrayList<String>(Arrays.asList(floatUnits));
		List<String> finalNativeNames = new ArrayList<String>(Arrays.asList(nativeUnits));
		finalNames.addAll(finalNativeNames);
		return finalNames.toArray(new String[finalNames.size()]);
	}
	
	// get Native Unit names from the application resources.
	public String[] getNativeUnitNames(){
		String packageName = appContext.getPackageName();
		int resNativeUnitNameId = appContext.getResources().getIdentifier(
				"greedygame_native_units_name", "array", packageName);
		return appContext.getResources().
				getStringArray(resNativeUnitNameId);
	}
		
	// Get the Native unit ids which are declared in the application resources.
	public String[] getNativeUnits(){
		String packageName = appContext.getPackageName();
		int resNativeUnitId = appContext.getResources().getIdentifier(
				"greedygame_native_units", "array", packageName);
		return appContext.getResources().
				getStringArray(resNativeUnitId);
	}
		
	// Get the Float unit ids which are declared in the application resources.
	public String[] getFloatUnits(){
		String packageName = appContext.getPackageName();
		int resFloatUnitId = appContext.getResources().getIdentifier(
				"greedygame_float_units", "array", packageName);
		return appContext.getResources().
				getStringArray(resFloatUnitId);
	}

	/**
	 * gets the current active unit path by id.
	 * This function should be used by host app
	 * to retrieve paths of the images/special effects to
	 * be shown using GreedyGame the location of the
	 * content returned by this function can be cleared at
	 * any point of time, host app may need to make a fresh
	 * call to this function every time.
	 *
	 * @param id    the id of a unit
	 * @return To get the full path of the unit file.
	 * 		  If file does not exist it will return null
	 */
	public String getActiveUnitById(String id) {
		
		// Returns null when there is no active theme. Otherwise it tries the bare id as a file
		// name first, and for ids starting with "float" it retries with ".png"; for example
		// "float_1" checks <active>/float_1, then <active>/float_1.png.
		if(getActivePath() == null){
			return null;
		}
		String path = getActivePath() + File.separator + id;
		File file = new File(path);
		if (file.exists()) {
			return path;
		}
		
		if(id.startsWith("float")){
			path = getActivePath() + File.separator + id + ".png";
			file = new File(path);
			if(file.exists()){
				return path;
			} else {
				return null;
			}
		} 
		return null;
	}
	
	/**
	 * gets the current active unit path by Ad unit names. This function should
	 * be used by host app to retrieve native ad_unit names of the images  to
	 * be shown using GreedyGame the location of the content returned by this
	 * function can be cleared at any point of time, host app may need to make
	 * a fresh call to this function every time.
	 *
	 * @param unitName    Ad Unit name being declared in the application resources
	 * @return To get the full path of the unit file.
	 *
	 */
	public String getActiveUnitByName(String unitName){

		if(getActivePath() == null){
			return null;
		}
		String[] unitNames = getNativeUnitNames();
		String[] unitID = getNativeUnits();
		// Maps a name to an id by position; names ["banner","icon"] with ids ["u1","u2"] resolve
		// "icon" to "u2" and check <active>/u2. An unknown name gives -1, and a name past the end
		// of the id array is rejected by the bounds check.
		int index = Arrays.asList(unitNames).indexOf(unitName);
		String id = "";
		if(index >= 0 && index < unitID.length){
			id = (Arrays.asList(unitID)).get(index);
			if(StringUtils.isNullOrEmpty(id)){
				return null;
			}
		} else {
			return null;
		}
		String path = getActivePath() + File.separator + id;
		File file = new File(path);
		if (file.exists()) {
			return path;
		} else {
			return null;
		}
	}
	
	/**
	 * The method which will initialize the SDK, and start downloading the
	 * campaign units. Call after install method in onCreate() of your main
	 * activity eg. <code>GreedyGameAgent.install(this, listener).init();
	 */
	@Override
	public void init() {

		// Runs before the listener check, so missing unit array resources throw even when no
		// listener is set.
		String[] units = getAdUnits();

		// Without a listener init does nothing, so install must supply one before init.
		if (mAgentListener == null) {
			return;
		}

		if (units == null || units.length == 0) {
			throw new UnitIDNotFoundException();
		}

		if (isDownloading) {
			mLogger.i("[1.0.0] Downloading is in progress no need to start again. But this time doing it in background");
			return;
		}

		// Cleared first so repeated init calls do not duplicate units; split by the "float"
		// prefix.
		mFloatUnits.clear();
		mUnits.clear();
		for(String unit:units){
			if(unit.startsWith("float")){
				mFloatUnits.add(unit);
			} else {
				mUnits.add(unit);
			}
		}

		String message = "[1.0.1] Init with version: " + getVersion() + " GameID : "
				+ mGameId + " unit.length = " + mUnits.size()  + " mUnits = " + mUnits.toString();
		mLogger.i( message );

		// In preview mode no request is sent: onPreview reports to the host at once, and the toast
		// is posted to the main looper so it works when init is called off the main thread.
		if (mCampaignManager.isPreview()) {
			onPreview();

            Handler mainHandler = new Handler(appContext.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format("GreedyGame : Running preview theme '%s'", CampaignManager.getInstance().getIncomingTheme());
                    Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();

                }
            });
		} else {
			// Connectivity is sampled before the request is submitted. The request is sent anyway;
			// when offline, the outcome is reported right away and the listener is cleared, so
			// later init callbacks find it null.
			final boolean isConnected = NetworkUtilities.isNetworkAvailable(getAppContext());
			InitRequest initRequest = new InitRequest(this);
			initRequest.submit();

			if(!isConnected){
				if(mAgentListener != null){
					if(mCampaignManager.isOfflineCampaignAvailable()) {
						mCampaignManager.setActiveOfflineTheme();
						mAgentListener.onInit(OnInitEvent.CAMPAIGN_AVAILABLE);
						mAgentListener.onProgress(100);
						mAgentListener.onDownload();
						// Clearing here makes the next check skip the not-available report.
						mAgentListener = null;
					}
					if(mAgentListener != null){
						mAgentListener.onInit(OnInitEvent.CAMPAIGN_NOT_AVAILABLE);
						mAgentListener = null;
					}
				}
			}
		}
	}
	

	/**
	 * Does the same as a pause for this activity: stops event reporting and pauses session
	 * beacons.
	 */
	public void forcedExit(Activity activity) {
		onActivityPaused(activity);
	}
	
	/**
	 * Forwards AdDownloader progress to the host and clears isDownloading on either outcome, so
	 * init can start a new download afterwards.
	 */
	private class DownloadListener implements AdDownloader.DownloadListenerInterface{

		@Override
		public void onProgress(float p) {
			mLogger.i("[1.0.2]OnProgress " + p );
			if(mAgentListener != null) {
			mAgentListener.onProgress(p);
			}
		}

		@Override
		public void onDone() {
			mLogger.i("[1.0.3]Download of float and native completed successfully");
			isDownloading = false;
			// The active theme is switched before onDownload, so getActivePath already points at
			// the new files when the host reacts.
			mCampaignManager.setActiveTheme();
			if(mAgentListener != null){
				mAgentListener.onDownload();
			} 
		}

		@Override
		public void onError() {
			mLogger.i("[1.0.4]Download of float and native incomplete");
			isDownloading = false;
			if(mAgentListener != null){
				mAgentListener.onError();
			} 
		}
	}


	private void download() throws UnsupportedEncodingException {
		// Set before execute so an init call made meanwhile sees the download in progress.
		isDownloading = true;
		AdDownloader downloader = new AdDownloader(
				mFloatUnits,mUnits,new DownloadListener());
		downloader.execute();
	}

	@Override
	public String activeCampaign() {
		return CampaignManager.getInstance().getActiveTheme();
	}

	@Override
	public String getActivePath(){
		return CampaignManager.getInstance().getActivePath();
	}

	@Override
	public String getVersion() {
		// Fixed SDK version string, included in the init log line.
		return "8.2";
	}

	@Override
	public void setDebugCampaign(boolean value) {
		isDebugCampaign = value;
	}

	/**
	 * @param value 
	 * 			Turns debug logging on or off.
	 */
	@Override
	public void setDebugLog(boolean value) {
		Logger.getLogger().setDebugLog(value);
	}

	@Override
	public void onCustomEvent(String eventName){
		EventRequest request = new EventRequest(RequestConstants.EventType.CUSTOM);
		request.setPayloadEvent(eventName);
		request.submit();		
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Keeps the application context of the argument; null is ignored and the previous value stays.
	 */
	public static void setAppContext(Context appContext) {
        if(appContext!=null) {
            GreedyGameAgent.appContext = appContext.getApplicationContext();
        }
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}
	
	@Override
    public void onActivityResumed(Activity activity){
    	// The class simple name keys the report timer, and resume and pause use the same name so
    	// each start has a matching stop.
    	mActivityName = activity.getClass().getSimpleName();
		ReportEventHelper.getInstance().start(mActivityName);
		BeaconManager.getInstance().startSessionBeacons();
    }
    
    public String getActivityName(){
    	return mActivityName;
    }

    @Override
    public void onActivityPaused(Activity activity){
    	mActivityName = activity.getClass().getSimpleName();
		ReportEventHelper.getInstance().stop(mActivityName);
		BeaconManager.getInstance().pauseSessionBeacons();
    }

    @Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only destroying the activity that called install drops the listener; other activities
		// closing leave it in place.
		if(mAgentListener != null 
				&& installedActivity != null 
				&& installedActivity.equals(activity.getClass().getSimpleName())){
			mAgentListener = null;
		}
	}
	
	/**
	 * Called when the init request succeeds. After clearing preview floats it has three outcomes
	 * by incoming theme: empty means not available and the listener is cleared; not cached means
	 * available and then a download that keeps the listener for progress; cached means available,
	 * progress 100 and onDownload at once.
	 */
	@Override
	public void onSuccess() {
		
		DungeonMaster.getInstance().deletePreviewFloats();
        String incomingTheme = mCampaignManager.getIncomingTheme();

		mLogger.i("[1.0.5] Incoming Theme : " + incomingTheme);
		mLogger.i("[1.0.6] isThemeCached" + CampaignManager.getInstance().isThemeCached() 
				+ "isPreview" + CampaignManager.getInstance().isPreview());

		if (TextUtils.isEmpty(incomingTheme)) {
            OnInitEvent content = OnInitEvent.CAMPAIGN_NOT_AVAILABLE;
			mLogger.d("[1.0.7] No Campaign is available at the moment");
			if(mAgentListener != null) {
				mAgentListener.onInit(content);
			mAgentListener = null;
			}
		} else if (!CampaignManager.getInstance().isThemeCached()) {
			
			mLogger.i(String.format("[1.0.7] current mis-match %s is not cached ", incomingTheme));
			if(mAgentListener != null) {
				mAgentListener.onInit(OnInitEvent.CAMPAIGN_AVAILABLE);
			}
			
			try {
				// If this throws, the host has already received CAMPAIGN_AVAILABLE and then also
				// receives CAMPAIGN_NOT_AVAILABLE.
				download();
			} catch (UnsupportedEncodingException e) {
				mLogger.e("[1.0.9] Error in post api", e);
				if(mAgentListener != null) {
				mAgentListener.onInit(OnInitEvent.CAMPAIGN_NOT_AVAILABLE);
				mAgentListener = null;
				}
			}
		}
		else if (CampaignManager.getInstance().isThemeCached()){
			mLogger.i(String.format("[1.0.7] running cached theme ", incomingTheme));
			if(mAgentListener != null) {
			mAgentListener.onInit(OnInitEvent.CAMPAIGN_AVAILABLE);
			mAgentListener.onProgress(100);
			mAgentListener.onDownload();
			}
		}
	}

	/**
	 * Builds preview float rows from floatunit.json in the active theme folder. Each entry gets a
	 * localpath of namespace plus the unit_url extension (namespace "float_1" with extension "png"
	 * gives <active>/float_1.png) and a url copied from html_url, then is stored under the active
	 * theme id.
	 */
	public void onPreview(){

		DungeonMaster.getInstance().deletePreviewFloats();
        String themeId = mCampaignManager.getActiveTheme();
		mLogger.i("[1.0.5] Preview Theme : " + themeId);
		String json = null;
		try {
			json = FileUtils.readTextFile(mCampaignManager.getActivePath()
                    + File.separator + "floatunit.json");
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if(json != null){
				JSONArray floatUnitArray = new JSONArray(json);

				for(int i=0;i<floatUnitArray.length();i++){
					JSONObject floatUnitJSON = floatUnitArray.getJSONObject(i);

					String unitId = floatUnitJSON.optString("namespace");
					String filename = floatUnitJSON.optString("unit_url");
					String engURL = floatUnitJSON.optString("html_url");
					String extension = "." + FileUtils.getExtension(filename);
					String localpath = getActivePath() + File.separator + unitId + extension;

					floatUnitJSON.putOpt("localpath", localpath);
					floatUnitJSON.putOpt("url", engURL);
					DungeonMaster.getInstance().insertPreviewFloatAd(themeId, unitId, floatUnitJSON.toString());

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	// Reports success whatever the JSON outcome was.
	mLogger.i(String.format("[1.0.7] running preview theme ", mCampaignManager.getActiveTheme()));
	if(mAgentListener != null) {
		mAgentListener.onInit(OnInitEvent.CAMPAIGN_AVAILABLE);
		mAgentListener.onProgress(100);
		mAgentListener.onDownload();
		}
	}

	/**
	 * Called when the init request fails; the listener is cleared even when it was already null.
	 */
	@Override
        public void onError() {
                OnInitEvent content = OnInitEvent.CAMPAIGN_NOT_AVAILABLE;
                mLogger.d("[1.0.10]No Campaign is available at the moment");
        	if(mAgentListener != null) {
                mAgentListener.onInit(content);
        	}
            mAgentListener = null;
        }
}
