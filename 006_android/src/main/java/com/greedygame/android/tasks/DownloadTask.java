/*
 * Downloads the assets of several units one after another on a background thread, saving each to
 * its per-unit local path. It reports overall percent progress and a final boolean to a listener.
 * The fetch type decides whether units are requested by id or by path. The unit array comes from
 * the first execute argument. totalUnits and unitDownloaded are shared with the inner
 * DownloadListener, which combines them with the current file's progress.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.io.IOException;

public class DownloadTask extends AsyncTask<String[], Void, Boolean> {
	private Context context = null;
	private boolean isDownloadByPath = true;
	private DownloadListenerInterface ggListner = null;
	
	public DownloadTask(GreedyGameAgent.FETCH_TYPE _fetchType, DownloadListenerInterface _ggListner) {
		context = GreedyGameAgent.AppContext;
		ggListner=_ggListner;
		// Any other fetch type keeps the default of downloading by path.
		if(_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_ID) {
			isDownloadByPath = false;
		} else if(_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_PATH) {
			isDownloadByPath = true;
		}
	}
	@Override
	protected Boolean doInBackground(String[]... params) {
		try {
			String[] _units = params[0];
			// Set before any download so progress callbacks divide by the real unit count.
			totalUnits = _units.length;
			
			String inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
			Utilities.LogI("[3.2] DownloadTask with units = " + this.totalUnits + " of " + _units.toString() + " and theme =" + inComingTheme);
			
			GreedyAPI.API api;
			for (int i = 0; i < _units.length; i++) {		
				api = GreedyAPI.nativeDelivery(inComingTheme, _units[i], isDownloadByPath);
				try {
					NetworkHandler netHandler = new NetworkHandler(context);
					NetworkHandler.FileDownloadInterface _dListener=new DownloadListener();
					String out = GlobalSingleton.getInstance().getUnitLocalPath(_units[i]);
					netHandler.download(api.url, out, _dListener);
				} catch (FileCorruptException e) {
					// retry the same unit; the increment below restores the counter
					i--;
					unitDownloaded --;
					Utilities.LogE("[3.3] Mismatch in file length. Retrying..", e);
				}  catch (IOException e) {
					Utilities.LogE("[3.4] IOException while downloading.", e);
					return false;
				}
				// Cancellation is checked only after each unit's download attempt, so a cancel
				// also stops a run of corrupt-file retries.
				if (isCancelled()) {
					return false;
				}
				// Counts the finished unit; after a retry, the decrement above cancels this out.
				unitDownloaded ++;
			}
			return true;
		} catch (Exception e) {
			Utilities.LogE("[3.5] Exception DownloadTask", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		try {
			Utilities.LogI(String.format("[3.6] DownloadTask.onPostExecute success = %s", success));
			// An exception thrown by the listener is only logged.
			ggListner.onDone(success);
		} catch (final Exception e) {
			Utilities.LogE("[3.7] Exception DownloadTask", e);
		}
	}
	
	@Override
	protected void onCancelled() {
		// A cancelled task reports failure here instead of through onPostExecute.
		ggListner.onDone(false);
	}

	public interface DownloadListenerInterface {
		public void onDone(boolean success);
		public void onProgress(float progress);
	}
	
	private int totalUnits = 0;
	private int unitDownloaded = 0;
	class DownloadListener implements NetworkHandler.FileDownloadInterface {
		@Override
		public void progress(float progress) {
			float percent = 0;
			if(totalUnits > 0)
				percent = ((unitDownloaded + progress) * 100) / totalUnits;
			
			ggListner.onProgress(percent);
		}
	};
}
