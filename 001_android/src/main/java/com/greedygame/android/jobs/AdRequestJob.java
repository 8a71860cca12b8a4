/*
 * Job that requests an ad unit's head description, then makes sure the creative file is present
 * locally before handing a BannerContent to the listener. The job queue calls onRun, which queues
 * a Volley GET on the URL built from the incoming theme and unit id. The response supplies the
 * creative URL and a checksum, and a matching local file skips the download. Success paths pass
 * content to the listener, an HTTP error passes null, and each of these sets status to FINISHED.
 */
package com.greedygame.android.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestJob extends GGJob implements NetworkHandler.FileDownloadInterface {
	OnUnitTaskDone2 listner = null;
	String unitId = null;

	@Override
	public void onAdded() { }

	@Override
	public void onRun() throws Throwable {
		startTask();
	}

	@Override
	protected void onCancel() { }

	public interface OnUnitTaskDone2 
	{
		void onDone(BannerContent c);
	}

	public AdRequestJob(String _unitId, OnUnitTaskDone2 onUnitTaskDone2, Params params) throws UnsupportedEncodingException 
	{
		// The API, and so the request URL, is fixed at construction from the theme current at that
		// moment.
		super(GreedyAPI.floatDelivery(GlobalSingleton.getInstance().getIncomingTheme(), _unitId),params);
		unitId = _unitId;
		listner = onUnitTaskDone2;
	}

	// Fetches the ad head and downloads its creative unless the local copy matches the checksum
	public void startTask() throws  JSONException
	{
		try 
		{
			GGLogger.getLogger().i("[4.2] Fetching Ad_head from = " + getAPI().url);
			NetworkHandler netHandler = new NetworkHandler();

			GreedyStringRequest myReq = new GreedyStringRequest(Request.Method.GET, getAPI().url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) { 

					try {

						JSONObject jsonObj = new JSONObject(response);					
						final String creativeUrl = jsonObj.getString("creative");
						final String checksum = jsonObj.getString("checksum");
						// The file name keeps its slash and the extension starts at the first dot:
						// ".../img/banner.tar.gz" gives "/banner.tar.gz" and ".tar.gz", so the
						// local file is named unitId plus that extension.
						final String file = creativeUrl.substring(creativeUrl.lastIndexOf("/"));
						final String extension = file.indexOf(".") >= 0 ? file.substring(file.indexOf(".")) : "";
						final String localpath = GlobalSingleton.getInstance().getUnitLocalPath(unitId + extension);
						jsonObj.put("localpath", localpath);
						// Null when no local file exists, which fails the comparison below and
						// leads to a download.
						String localChecksum = Utilities.getFileCheckSum(localpath);
						GGLogger.getLogger().i("[4.4] localChecksum = " + localChecksum + ", checksum = " + checksum);

						if ( (checksum != null) && (checksum.equals(localChecksum))) {
							BannerContent bannerContent = new BannerContent(unitId, jsonObj);
							listner.onDone(bannerContent);
							status = GGJob.FINISHED;
						} else {
							// If not have the greedyBanner then download it from the server.
							Thread t = new Thread(new Runnable() 
							{
								// The download runs on its own thread rather than inside the
								// response callback; only its onDone delivers the content.
								public void run() 
								{
									NetworkHandler netHandler = new NetworkHandler();
									try {
										netHandler.download(creativeUrl, localpath, new NetworkHandler.FileDownloadInterface() {

											@Override
											public void progress(float f) { }

											@Override
											public void onDone() {
												BannerContent bannerContent = null;
												try {
													// If the JSON cannot be turned into content, the
													// listener still receives null.
													bannerContent = new BannerContent(unitId,jsonObj);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												listner.onDone(bannerContent);
												status = GGJob.FINISHED;
											}
										});
									} catch (IOException e) {
										e.printStackTrace();
									} catch (FileCorruptException e) {
										e.printStackTrace();
									}

								}
							});
							t.start();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed request still completes the job, reporting null content.
					listner.onDone(null);
					status = GGJob.FINISHED;
				}
			});
			myReq = netHandler.getForVolley(myReq);
			myReq.setPriority(Request.Priority.HIGH);
			// Volley retry policy: 10 s initial timeout, up to 10 retries, each timeout grown by a
			// 1.2 backoff multiplier.
			myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 10, 1.2f));
			myReq.setShouldCache(false);
			VolleyManager.getInstance().getRequestQueue().add(myReq);

		} catch (final Exception e) {
			GGLogger.getLogger().e("[4.6] Error in http connection " + e.toString(), e);
		}
	}

	@Override
	public void progress(float f) {

	}

	@Override
	public void onDone() {
	}
}
