/*
 * Fetches one ad unit's delivery JSON in the background and turns it into a BannerView on the UI
 * thread. The constructor reads the game, theme, random unit and current activity from
 * GreedyGlobals and builds the request once. doInBackground reads the landing URL, the screen
 * position, the fixed flag and the creative checksum from the response, and downloads the creative
 * only when the local file's checksum differs. onPostExecute then reports the result to the
 * listener.
 */
package com.greedygame.android.ads_head;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FetchTask extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Called once from onPostExecute with this task, the new banner (null when the fetch failed)
	 * and the success flag.
	 */
	public interface onUnitTaskDone{ 
		void onDone(FetchTask task ,BannerView unitView , boolean isCompleted); 
	}
	
	
	GreedyAPI.API initApi = null;
	Activity launcherActivity = null;
	String unitId = null;
	onUnitTaskDone _listner = null;
	/**
	 * Landing page from the response's "url" key; it stays null when the fetch fails.
	 */
	String webUrl = null;
	
	private BannerView bView = null;
	/**
	 * Pixel position derived from the x/y percentages; both stay 0 when the response lacks either
	 * key.
	 */
	private int unitX;
	private int unitY;
	private boolean isFixed;
	
	public FetchTask(String _unitId ,onUnitTaskDone listner) {
		
		unitId =_unitId;
		
		String gameId= GreedyGlobals.getInstance().getGameId(); ;
		String theme_id=  GreedyGlobals.getInstance().getTheme(); ;
		
		String random_ad_unit =  GreedyGlobals.getInstance().getRandom(); ;
		
		launcherActivity = GreedyGlobals.getInstance().getCurrentActivity();
		
		// The request URL is fixed here; doInBackground only reads initApi.url.
		initApi = GreedyAPI.apiDelivery(gameId, theme_id, unitId, random_ad_unit,false);
		_listner = listner;
	}
	
	

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute on cancel, so the listener gets no onDone.
		Utilities.LogD("[4.8] task cancelled");
		}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		int statusCode = 0;
		// Starts true, so a matching checksum or a started download both count as success.
		boolean status = true;
		try {
			Utilities.LogD("[4.2] Fetching Ad_head from = " +initApi.url);
			
			NetworkHandler netHandler = new NetworkHandler(launcherActivity);
			HttpResponse response = netHandler.get(initApi.url);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
			    status = false;
			}
			else {
				// read JSON object from http response
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils.toString(entity, "UTF-8");
				Utilities.LogD("[4.3] "+responseString);
				// parse string to json object
				JSONObject jsonObj = new JSONObject(responseString);
				// parse ad_url data
				webUrl  = jsonObj.getString("url");
				
				
				// coordinates are given as percentages of the screen size
				if (jsonObj.has("x") && jsonObj.has("y")){
					double x = jsonObj.getDouble("x");
					double y = jsonObj.getDouble("y");
					
					DisplayMetrics metrics = new DisplayMetrics();
					Display display = launcherActivity.getWindowManager().getDefaultDisplay();
					display.getMetrics(metrics);
					// Percent to pixels, for example x = 25 on a 1080-pixel-wide screen gives 1080
					// * 25 * 0.01 = 270.
					unitX= (int)(metrics.widthPixels*x*0.01);
					unitY= (int)(metrics.heightPixels*y*0.01);
				}
				
				if (jsonObj.has("fixed")){
					isFixed = jsonObj.getBoolean("fixed");
				}else {
					isFixed = false;
				}
				
				
				// getString throws when "checksum" or "creative" is missing, and the catch then
				// returns false.
				String checksum  = jsonObj.getString("checksum");
				String creative_url = jsonObj.getString("creative");
				String creative_out =  GreedyGlobals.getInstance().getUnitLocalPath(unitId);
				
				
				String localChecksum = Utilities.getFileCheckSum(creative_out);

				
				// A null checksum on either side fails this test and forces a fresh download into
				// the unit's local path.
				if (checksum != null && localChecksum != null && checksum.equals(localChecksum)) {
					status =  true; //no need of file download , existing file is same as on server
					Utilities.LogD("[4.4] Not need to download image as checksum is matched of " + creative_out);
					}
				else {
					
					// The result does not depend on this call's outcome; the listener only logs
					// progress.
					netHandler.download(creative_url, creative_out, new CreativeDownloadListner());
				}
			}

		}catch (Exception e) {
			status = false;
			Utilities.LogE("[4.6] Error in http connection "+e.toString() ,e);
		}

      return status;

     }

	
	protected void onPostExecute(Boolean isSuccess) {
		 if (isSuccess) {
			 bView = new BannerView(launcherActivity, unitId, webUrl, unitX, unitY,isFixed);
		 }
		 _listner.onDone(FetchTask.this , bView ,isSuccess);
	}
	
	private class CreativeDownloadListner implements NetworkHandler.FileDownloadInterface {
		
			float lastLoggedProgress =0 ;
			@Override
			public void progress(float progress) {
				// Logs only on jumps of more than 10, so progress values 5, 12, 20, 23 log only 12
				// and 23.
				if (progress - lastLoggedProgress > 10){
					lastLoggedProgress= progress;
					Utilities.LogD("[4.7] Creative Header " + progress );
				}
				
			}
		}


}
