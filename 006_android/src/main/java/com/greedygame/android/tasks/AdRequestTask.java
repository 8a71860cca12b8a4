/*
 * Fetches one ad unit's description as JSON on a background thread, caches its creative file
 * locally and delivers a BannerContent to the listener on the UI thread. The delivery endpoint is
 * built in the constructor from the incoming theme held in GlobalSingleton at that moment. In
 * doInBackground the local path is added to the JSON, and the creative is downloaded only when its
 * checksum differs from the cached file's. Any non-200 status or exception yields null. The task
 * itself is the download progress callback.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdRequestTask extends AsyncTask<Void, Void, BannerContent> implements NetworkHandler.FileDownloadInterface {
	Context context = null;
	onUnitTaskDone listner = null;
	String unitId = null;
	GreedyAPI.API floatApi = null;
	String inComingTheme = null;
	
	public AdRequestTask(String _unitId, onUnitTaskDone _listner) {
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
		context = GreedyGameAgent.AppContext;
		floatApi = GreedyAPI.floatDelivery(inComingTheme, _unitId);
		listner=_listner;
		unitId = _unitId;
	}

	@Override
	protected BannerContent doInBackground(Void... params) {
		BannerContent bannerContent = null;
		try {
			Utilities.LogI("[4.2] Fetching Ad_head from = " + floatApi.url);
			NetworkHandler netHandler = new NetworkHandler(context);
			HttpResponse response = netHandler.get(floatApi.url);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils.toString(entity, "UTF-8");
				
				Utilities.LogI("[4.3] " + responseString);
				JSONObject jsonObj = new JSONObject(responseString);
				
				String creativeUrl = jsonObj.getString("creative");
				String checksum = jsonObj.getString("checksum");
				
				String file = creativeUrl.substring(creativeUrl.lastIndexOf("/"));
				String extension = file.substring(file.indexOf("."));
				
				String localpath =  GlobalSingleton.getInstance().getUnitLocalPath(unitId + extension);
				// Stored before BannerContent is built, so the banner gets the cached file's
				// location.
				jsonObj.put("localpath", localpath);
				
				// only download the creative when the cached copy differs
				String localChecksum = Utilities.getFileCheckSum(localpath);
				Utilities.LogI("localChecksum = " + localChecksum + ", checksum = " + checksum);
				// equals(null) is false, so a null local checksum also triggers the download.
				if(checksum == null || (! checksum.equals(localChecksum))) {
					netHandler.download(creativeUrl, localpath, this);
				}
				bannerContent = new BannerContent(unitId, jsonObj);
			}
		} catch (Exception e) {
			bannerContent = null;
			Utilities.LogE("[4.6] Error in http connection " + e.toString(), e);
		}		
		return bannerContent;
	}

	@Override
	protected void onCancelled() {
		Utilities.LogI("[4.8] task cancelled");
	}

	
	@Override
	protected void onPostExecute(BannerContent bannerContent) {
		// AsyncTask skips this after a cancel, so the listener then gets no call; otherwise a null
		// argument means failure.
		listner.onDone(bannerContent);
	}
	
	public interface onUnitTaskDone {
		  void onDone(BannerContent bContent);
	}

	@Override
	public void progress(float progress) {
		Utilities.LogI("[4.9] downloaded " + progress);
	}		
}
