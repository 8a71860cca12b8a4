/*
 * Turns an array of requirement items into a URL-encoded query string that reports, for each
 * usable item, whether the package named by its value is installed. The constructor does all the
 * work once and stores the result, and getParams returns it. If no item qualifies, the result is
 * an empty string, and apiInit leaves empty params off the init URL.
 */
package com.greedygame.android.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.greedygame.android.ads_native.RequirementItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@TargetApi(9)
public class CampaignRequirement
{

	Context ctx					=	null;

	/***
	 * Returns "1" if the given package is installed, "0" otherwise
	 * 
	 * @param packageName
	 *            , package name to look up
	 * @return "1" or "0"
	 */
	private String appInstalledOrNot(String packageName)
	{
		PackageManager pm 		= 	ctx.getPackageManager();
		boolean app_installed 	= 	false;

		try
		{
			// Throws NameNotFoundException when the package is absent, which is how "0" is chosen.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed 		= 	true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed 		= 	false;
		}

		String r				=	"0";
		if(app_installed)
			r					= 	"1";

		return r;
	}

	private String	_params		= null;
	
	public CampaignRequirement(Context _ctx, RequirementItem vals[])	throws UnsupportedEncodingException
	{
		// Must be set before the loop, because appInstalledOrNot reads ctx.
		ctx						= _ctx;

		StringBuilder result 	= new StringBuilder();
		boolean first			= true;
		
		for(int i=0; i<vals.length; i++)
		{
			RequirementItem item	= vals[i];
			String k				= item.getKey();
			String v				= item.getValue();
			String t				= item.getType();
			// Items with any null or empty field are skipped, as are items whose type is not "1".
			// For example, key "fb" with value "com.x" and type "1" yields "fb=1" if installed.
			if(v==null || v.isEmpty() || k==null || k.isEmpty() || t==null || t.isEmpty() || !t.equals("1"))
				continue;
			
			// The first kept item gets no leading "&", even when earlier items were skipped.
			if(first)				first	= false;
			else					result.append("&");
			
			result.append(URLEncoder.encode(k, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(appInstalledOrNot(v), "UTF-8"));
		}

		_params					=	result.toString();
	}		
	
	public String	getParams()
	{
		return _params;
	}
}
