/*
 * Handles two broadcasts. An install referrer has its query parameters plus the package name
 * reported as an INSTALL_REFERRER event and is then pushed to observers. A connectivity change
 * pauses or resumes the shared background pool. The observable is static so subscribers reach it
 * through getObservable whatever receiver instance the system creates.
 */
package com.greedygame.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.poolmanager.GGThreadPoolManager;
import com.greedygame.android.tasks.ReportEventTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

@SuppressLint("NewApi")
public class GreedyRefReceiver extends BroadcastReceiver{

	private static final ObservableChanged _observable= new ObservableChanged();
	/**
	 * notifyObservers sets the changed flag itself, since newer runtimes read that flag and not
	 * hasChanged, so every call delivers.
	 */
	protected static  class ObservableChanged extends Observable {
		@Override
	    public boolean hasChanged() {
	        return true;
	    }
		@Override
	    public void notifyObservers(Object data) {
	        setChanged();
	        super.notifyObservers(data);
	    }
	}
	
	public static Observable getObservable() {
		return _observable;
	}
	
	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static String getReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
		return prefs.getString("referrer", null);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.LogI("[13.0] get onReceiveIntentRef");
		// handling install referrer and connectivity changes.
		try {	
			if (null == intent)
				return;
			String action = intent.getAction();
			// A null action makes equals throw, which the catch below logs.
			if (action.equals("com.android.vending.INSTALL_REFERRER"))
				handleRefInstall(context, intent);
			else if  (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)  && GlobalSingleton.getInstance().isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
				if(intent.getExtras()!=null) {
					ConnectivityManager cm = (ConnectivityManager)GlobalSingleton.getInstance().getGameContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnected()) {
						GGThreadPoolManager.getInstance().resume();
						Utilities.LogI("[13.1] GGThreadPool Resuming");
					}
					else {
						GGThreadPoolManager.getInstance().pause();
						Utilities.LogI("[13.2] GGThreadPool Pausing");
					}
				}
			}
		}
		catch (Exception e) {
			Utilities.LogE("[13.3]" + e.toString(),e);
		}
		
	}
	
	private void handleRefInstall(Context context, Intent intent) throws UnsupportedEncodingException {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		String _ref = intent.getStringExtra("referrer");
		if (null != _ref) {
			// The extra arrives URL-encoded, so 'a%3D1%26b%3D2' decodes to 'a=1&b=2' before
			// parsing.
			_ref = URLDecoder.decode(_ref,"UTF-8");
			if (null != _ref) {
				Utilities.LogI("[12.0] ref "+ _ref);
				// the referrer is a query string, parse it through a dummy url
				Uri  refUri = Uri.parse("http://referrer.example/?"+_ref);
				// Each distinct key yields one pair, and getQueryParameter returns only its first
				// value, so 'a=1&a=2' reports a=1.
				Set<String> keys = refUri.getQueryParameterNames();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = refUri.getQueryParameter(key);
					
					params.add(new Pair<String, String>(key, value));
					Utilities.LogI("[12.1]" + "Key= "+key+", value= "+value);
				}
			}
			// and add the package name
			params.add(new Pair<String, String>("package_name", context.getPackageName()));
			
			// Sent even when the referrer has no parameters, carrying at least package_name.
			GreedyAPI.API sync_api = GreedyAPI.apiEvent("INSTALL_REFERRER", params);
			ReportEventTask task = new ReportEventTask(sync_api);
			GGThreadPoolManager.getInstance().addBackgroundTask(task);
			// Observers get the decoded referrer after the report task is queued.
			_observable.notifyObservers(_ref);
		}
	}

}
