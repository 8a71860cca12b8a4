package com.greedygame.android.tasks;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The Request Task which is used to fetch ad_head_classes. It will write the creative to the
 * file system and will give this information back to the listener to create BannerAd Object.
 *
 */
public class AdRequestTask extends GGTask implements NetworkHandler.FileDownloadInterface
{
	
	onUnitTaskDone listner = null;
	String unitId=null;
	
	public AdRequestTask(String _unitId ,  onUnitTaskDone _listner) throws UnsupportedEncodingException {
		// The URL is built from the incoming theme and the unit id at construction time. A retry
		// reuses it.
		super(GreedyAPI.floatDelivery(GlobalSingleton.getInstance().getIncomingTheme(),_unitId));
		unitId =_unitId;
		listner = _listner;
	}

	public interface onUnitTaskDone {
		public void onDone(BannerContent bc);
	}

	@Override
	public void run() {
		status = RUNNING;
		JSONObject jsonObj = null;
		String responseString = null;
		BannerContent bc = null;
		HttpURLConnection response = null;

		try{
		//Getting the ad_head from ggserver
			Utilities.LogI("[4.2] Fetching Ad_head from = "+getAPI().url);
			NetworkHandler netHandler = new NetworkHandler();
			response = netHandler.get(getAPI().url);
			// Set before the body is read. A 200 whose body fails to parse is not retried, but the
			// listener gets null.
			statusCode = response.getResponseCode();
			
			//If retrival of Ad_head is sucessful then it checks if the creative
			//is already there with the same checksum.
			//if not it downloads it to the filesystem.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						response.getInputStream()));

				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}

				br.close();
				responseString = sb.toString();

				Utilities.LogI("[4.3] " + responseString);
				jsonObj = new JSONObject(responseString);

				String creativeUrl = jsonObj.getString("creative");
				String checksum = jsonObj.getString("checksum");
				String file = creativeUrl.substring(creativeUrl.lastIndexOf("/"));
				String extension = file.substring(file.indexOf("."));
				String localpath = GlobalSingleton.getInstance().getUnitLocalPath(unitId + extension);
				jsonObj.put("localpath", localpath);
				String localChecksum = Utilities.getFileCheckSum(localpath);
				Utilities.LogI("[4.4] localChecksum = " + localChecksum
						+ ", checksum = " + checksum);

				// Downloads only when the server checksum differs from that of the existing local
				// file.
				if (checksum == null || !checksum.equals(localChecksum)) {
					netHandler.download(creativeUrl, localpath, this);
				}

				bc = new BannerContent(unitId,jsonObj);

			}
		} catch (Exception e) {
			// Any failure, network or JSON, leaves null for the listener.
			bc = null;
			Utilities.LogE("[4.6] Error in http connection " + e.toString(), e);
		} finally {
			if (response != null)
				response.disconnect();
		}
		// ForegroundExecutor retries a first attempt without 200 or 204 once, so only an attempt
		// that is not retried calls the listener. A cancelled task stays CANCELLED and never
		// becomes FINISHED.
		if (!isCancelled && (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT || retryCount > 0)) {
			listner.onDone(bc);
			status = FINISHED;
		}
	}

	@Override
	public void progress(float progress) {
		//Nothing to do here
	}

	@Override
	public void onDone() {
		//Nothing to do here
	}
}
