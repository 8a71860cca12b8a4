/*
 * Broadcast receiver for the install-referrer broadcast. It URL-decodes the referrer extra and
 * splits it into query parameters. It then reports those parameters with the package name as an
 * INSTALL_REFERRER event and passes the decoded referrer to observers of a shared Observable.
 * getReferrer reads a stored referrer from the private "referrer" preferences.
 */
package com.greedygame.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.ReportEventTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class GreedyRefReceiver extends BroadcastReceiver {
	/**
	 * Single shared instance, so observers registered through getObservable receive every referrer
	 * this receiver handles.
	 */
	private final static ObservableChanged _observable = new ObservableChanged();

	public static Observable getObservable() {
		return _observable;
	}

	public static String getReferrer(Context context) {
		return context.getSharedPreferences("referrer", Context.MODE_PRIVATE).getString(
				"referrer", null);
	}

	public void onReceive(Context context, Intent intent) {
		Utilities.LogI("get onReceive");
		Log.d("GreedyGame", "get onReceive");
		try {
			if (intent == null)
				return;
			String action = intent.getAction();
			// getAction may return null, which throws here; the surrounding catch only logs it,
			// like any other failure in handling.
			if (action.equals("com.android.vending.INSTALL_REFERRER")) {
				handleRefInstall(context, intent);
			}

		} catch (Exception e) {
			Utilities.LogE(e.toString(), e);
		}
	}

	private void handleRefInstall(Context context, Intent intent)
			throws UnsupportedEncodingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String rawReferrer = intent.getStringExtra("referrer");
		if (rawReferrer != null) {
			String referrer = URLDecoder.decode(rawReferrer, "UTF-8");

			// Parse the referrer as a query string to collect its parameters
			if (referrer != null) {
				Utilities.LogI("ref " + referrer);
				// The referrer is appended to an http base URL so that Uri parses it as a query
				// string; for "utm_source=x&utm_medium=y" this yields two pairs.
				Uri uri = Uri.parse("http://referrer.example/?" + referrer);
				Set<String> keys = uri.getQueryParameterNames();
				for (String key : keys) {
					String value = uri.getQueryParameter(key);
					params.add(new BasicNameValuePair(key, value));
					Utilities.LogI("Key= " + key + ", value= " + value);
				}
			}

			params.add(new BasicNameValuePair("package_name", context
					.getPackageName()));
			GreedyAPI.API sync_api = GreedyAPI.apiEvent("INSTALL_REFERRER", params);
			ReportEventTask task = new ReportEventTask(context,
					"INSTALL_REFERRER");
			task.execute(sync_api);

			// Observers are notified only when a referrer extra was present.
			_observable.notifyObservers(referrer);
		}
	}

	protected static class ObservableChanged extends Observable {
		@Override
		public boolean hasChanged() {
			return true;
		}

	}

}
