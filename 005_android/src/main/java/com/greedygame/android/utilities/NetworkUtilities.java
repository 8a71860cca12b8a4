/*
 * Builds the common HTTP headers for SDK requests and resolves the named device and SDK values
 * used in them. setDefaultHeaders fills a RequestHeaders object through getParams plus fixed
 * values, and adds debug, engine and random-id headers only when the agent and campaign singletons
 * hold them. getParams tries DeviceConstants, then SDKConstants, then two special names;
 * isNetworkAvailable checks the platform's active connection.
 */
package com.greedygame.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.DeviceConstants;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.network.RequestHeaders;

/**
 * NetworkUtilities Class
 */
public class NetworkUtilities
{
	/**
	 * Sets the default headers.
	 *
	 * @param requestHeaders
	 *            the new default headers
	 */
	public static void setDefaultHeaders(RequestHeaders requestHeaders)
	{
		// A null headers object is ignored: nothing is set and no exception is thrown.
		if (requestHeaders!=null)
		{
			// Each value comes from getParams and may be null when no source resolves the name.
			requestHeaders.set("advid",getParams("advid"));
			requestHeaders.set("ai5",getParams("ai5"));
			requestHeaders.set("ai",getParams("ai"));
			requestHeaders.set("deviceid",getParams("deviceid"));
			requestHeaders.set("uuid",getParams("uuid"));
			requestHeaders.set("appv",getParams("appv"));
			requestHeaders.set("sdkv","8.2");
			requestHeaders.set("sdkn","13");
			requestHeaders.set("http.useragent",System.getProperty("http.agent"));
			requestHeaders.set("Accept","application/json");
			requestHeaders.set("Content-type","application/json");
			if (GreedyGameAgent.getInstance().isDebugCampaign)
			{
				requestHeaders.set("debug","1");
			}
			// Optional headers are added only when set, so requests carry no empty game_engine or
			// random header.
			if (!StringUtils.isNullOrEmpty(GreedyGameAgent.getInstance().gameEngine))
			{
				requestHeaders.set("game_engine",GreedyGameAgent.getInstance().gameEngine);
			}

			if (!StringUtils.isNullOrEmpty(CampaignManager.getInstance().getRandomId()))
			{
				requestHeaders.set("random",CampaignManager.getInstance().getRandomId());
			}
		}
	}

	/**
	 * Gets the params.
	 *
	 * @param name
	 *            the name
	 * @return the params
	 */
	public static String getParams(String name)
	{
		String result=null;
		if (!StringUtils.isNullOrEmpty(name))
		{
			// Device values win: a name present in both tables returns the DeviceConstants value,
			// and an empty string counts as missing and falls through.
			result=DeviceConstants.getInstance().getValue(name);
			if (!StringUtils.isNullOrEmpty(result))
				return result;

			result=SDKConstants.getInstance().getValue(name);
			if (!StringUtils.isNullOrEmpty(result))
				return result;

			// Reached only when neither table has a non-empty value for the name.
			if (name.equals("theme_id"))
				return CampaignManager.getInstance().getActiveTheme();

			if (name.equals("game_id"))
				return GreedyGameAgent.getInstance().getGameProfileId();
		}

		// Null for a null or empty name and for any name no source resolves.
		return null;
	}

	/**
	 * @param context
	 * @return if network is available or not
	 */
	public static boolean isNetworkAvailable(final Context context)
	{
		final ConnectivityManager connectivityManager=((ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetInfo=connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so that case reads
		// as offline instead of throwing.
		return activeNetInfo!=null&&activeNetInfo.isConnected();
	}
}
