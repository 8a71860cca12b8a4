package com.greedygame.android.helper;

import android.annotation.TargetApi;

import com.greedygame.android.constants.DeviceConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/***
 * This class provides definitions of all the APIs required by the SDK
 */
@TargetApi(9)
public class GreedyAPI
{
	public enum NAME
	{
		INIT, DELIVERY, DATA_SYNC, GCM_REG, APP_EVENT
	}

	/**
	 * Only URLs built after this call see the new base. API objects that already exist keep their
	 * old url.
	 */
	public static void useSecure(boolean b)
	{
		if(b)
			API_BASE			=	"https://api.ads-vendor.example/v1";
		else
			API_BASE			=	"http://api.ads-vendor.example/v1";
	}
	private static String API_BASE		= "http://api.ads-vendor.example/v1";

	/**
	 * Only one body field is set, chosen by the constructor. DataSyncTask reads jsonObj and
	 * ReportEventTask reads value, so pair each kind with the matching task.
	 */
	public static class API
	{
		public String url;
		public NAME name;
		public List<NameValuePair> value;
		public JSONObject jsonObj;

		public API(String u, NAME c, List<NameValuePair> v)
		{
			url			= u;
			name		= c;
			value		= v;
		}

		public API(String u, NAME c)
		{
			url			= u;
			name		= c;
			jsonObj		= null;
			value		= null;
		}

		public API(String u, NAME c, JSONObject v)
		{
			url			= u;
			name		= c;
			jsonObj		= v;
		}
	}

	/***
	 * Creates Init API {@link API}; this is used to get campaign information
	 * from server
	 * 
	 * @param game_id
	 *            , app's game id
	 * @param params
	 *            , extra query parameters
	 * @return API {@link API}
	 */
	public static API apiInit(String game_id, String params)
	{
		String endPoint				= null;

		// params is added after "&" as is, so it must already be URL-encoded query text, such as
		// CampaignRequirement.getParams().
		if(params!=null && !params.isEmpty())
			endPoint				= String.format("%s/init2/%s?format=json&%s", API_BASE, game_id, params);
		else
			endPoint				= String.format("%s/init2/%s?format=json", API_BASE, game_id);

		return new API(endPoint, NAME.INIT);
	}

	/***
	 * Creates GCM Reg API {@link API}; this is used to register the GCM id
	 * with the server
	 * 
	 * @param game_id
	 * @param reg_id
	 *            , Registeration id given by Android-GCM
	 * @return API {@link API}
	 */
	public static API apiGCMReg(String game_id, String reg_id)
	{
		String url					= String.format("%s/gcm_device/%s?format=json", API_BASE, game_id);
		List<NameValuePair> params	= new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", reg_id));

		return new API(url, NAME.GCM_REG, params);
	}

	/***
	 * Creates Delivery API {@link API}; this is used to get image of campaign
	 * from server
	 * 
	 * @param game_id
	 *            , app's game id
	 * @param theme_id
	 *            , campaign's theme id
	 * @param unit
	 *            , the unit id of the image
	 * @param random
	 *            , a random value added to the path
	 * @param isDownloadByPath
	 *            , to download the image by path or by image endpoint
	 * @param isFloatAd
	 *            , whether the unit is a float ad
	 * @return API {@link API}
	 */
	public static API apiDelivery(String game_id, String theme_id, String unit, String random, boolean isDownloadByPath, boolean isFloatAd)
	{


		List<NameValuePair> parameters 				= 	new ArrayList<NameValuePair>();
		String density			        			= 	DeviceConstants.getInstance().getScreenDensity();
		if(density != null)
			parameters.add(new BasicNameValuePair("d", density));

		String connection_type	        			= 	DeviceConstants.getInstance().getConnectionType();
		if(connection_type != null)
			parameters.add(new BasicNameValuePair("ct", connection_type));

		String model	    	        			= 	DeviceConstants.getInstance().getDeviceModel();
		if(model != null)
			parameters.add(new BasicNameValuePair("model", model));
		
		if(isFloatAd)
			parameters.add(new BasicNameValuePair("fad", "1"));
		else
			parameters.add(new BasicNameValuePair("fad", "0"));
		
		// "fad" is always added, so the encoded string is never empty here. URLEncodedUtils
		// encodes both names and values.
		String params                           	=    URLEncodedUtils.format(parameters, "utf-8");


		

		String url					= null;

		if(isDownloadByPath)
		{
			// In path mode the unit goes last and only its spaces become %20. The image route puts
			// random last instead.
			url						= String.format("%s/delivery/path/%s/%s/%s/%s?format=json", API_BASE, game_id, theme_id, random, unit.replace(" ", "%20"));
		}
		else
			url						= String.format("%s/delivery/image/%s/%s/%s/%s?format=json", API_BASE, game_id, theme_id, unit, random);

		 // This is joined with "&" because each template already carries "?format=json".
		 if(params != null && !params.isEmpty())
			 url					= String.format("%s&%s", url, params);
		 
		return new API(url, NAME.DELIVERY);
	}

	/***
	 * Creates Event Report API {@link API}; used to report a custom event to
	 * server
	 * 
	 * @param event
	 *            , The custom event name
	 * @param extraParams
	 *            , The extra parameter for report event
	 * @return API {@link API}
	 */
	public static API apiEvent(String event, List<NameValuePair> extraParams)
	{
		// The name is lowercased, so "Level_Up" and "level_up" report as the same event.
		event						= event.toLowerCase();

		String url					= String.format("%s/events?format=json", API_BASE);
		List<NameValuePair> params	= new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("event", event));

		if(extraParams != null)
		{
			for(NameValuePair nvp : extraParams)
				params.add(nvp);
		}

		return new API(url, NAME.APP_EVENT, params);
	}

	/***
	 * Creates DataSync API {@link API}; this is used to send the sync object to
	 * server
	 * 
	 * @param jsonObj
	 * @return API {@link API}
	 */
	public static API apiDataSync(JSONObject jsonObj)
	{
		String url					= String.format("%s/apps/sync?format=json", API_BASE);
		return new API(url, NAME.DATA_SYNC, jsonObj);
	}

}
