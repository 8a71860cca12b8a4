/*
 * Builds a URL query string that reports, for each requirement of type "1", whether the package
 * named in its value is installed on the device. The constructor does all the work at once and
 * stores the encoded result, which getParams returns unchanged.
 */
package com.greedygame.android.Helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.greedygame.android.NativeAds.RequirementItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CampaignRequirement {
	Context ctx = null;
	
	/**
	 * Returns "1" when the package manager finds a package with this name and "0" when it throws
	 * NameNotFoundException. It needs ctx to be set first, which the constructor does before the
	 * loop.
	 */
	private String appInstalledOrNot(String packageName) {
	    PackageManager pm = ctx.getPackageManager();
	    boolean app_installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    
	    String r = "0";
	    if (app_installed) {
	    	r = "1";
	    }
	    return r;
	}
	
	
	private String _params = null;
	
	public CampaignRequirement(Context context, RequirementItem[] items) throws UnsupportedEncodingException {
		ctx = context;
		StringBuilder result = new StringBuilder();
	    boolean first = true;
		for(int i=0;i<items.length;i++) {
			RequirementItem item = items[i];
			String k = item.getKey();
			String v = item.getValue();
			String t = item.getType();
			// Items with a null or empty key, value or type are skipped, so they add neither a
			// pair nor an ampersand.
			if (v == null || v.isEmpty() || k == null || k.isEmpty() || t == null || t.isEmpty()) {
				continue;
			}
			
	        // Only type "1" items yield a pair. For example, key "k" whose package is installed
	        // becomes "k=1", and a later item is appended as "&k2=0".
	        if (t.equals("1")) {
		        if (first) {
		        	first = false;
		        } else {
		        	result.append("&");
		        }
			    result.append(URLEncoder.encode(k, "UTF-8"));
			    result.append("=");
			    result.append(URLEncoder.encode(appInstalledOrNot(v), "UTF-8"));
	        }
		    
		}
		_params = result.toString();
	}
	
	public String getParams() {
		return _params;
	}
	
	
}
