/*
 * Builds request descriptors for the ad service. Each static factory formats a URL from the shared
 * base address and pairs it with a request kind and, where needed, form parameters or a JSON body.
 * The API objects only carry data and leave sending to callers. The base address is static mutable
 * state, so a call to useSecure changes the scheme of every descriptor built afterward, while
 * descriptors already built keep their URL.
 */
package com.greedygame.android.Helper;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GreedyAPI {
    public enum NAME {
        INIT,
        DELIVERY,
        DATA_SYNC,
        GCM_REG,
        APP_EVENT
    }

    /**
     * Describes one request: value holds form pairs and jsonObj a JSON body. Each constructor sets
     * at most one of them and leaves the other null.
     */
    public static class API {
        public String url;
        public NAME name;
        public List<NameValuePair> value;
        public JSONObject jsonObj;

        public API(String url, NAME name, List<NameValuePair> value) {
            this.url = url;
            this.name = name;
            this.value = value;
        }

        public API(String url, NAME name) {
            this.url = url;
            this.name = name;
            this.jsonObj = null;
            this.value = null;
        }

        public API(String url, NAME name, JSONObject jsonObj) {
            this.url = url;
            this.name = name;
            this.jsonObj = jsonObj;
        }
    }
	
	public static API apiInit(String game_id, String params) {
		String url;
		// Extra params are appended verbatim after format=json; for example, params "a=1" gives
		// ".../init2/<id>?format=json&a=1". Null or empty params leave only format=json.
		if (params == null || params.isEmpty()) {
			url = String.format("%s/init2/%s?format=json", API_BASE, game_id);
		} else {
			url = String.format("%s/init2/%s?format=json&%s", API_BASE, game_id, params);
		}
		
		return new API(url, NAME.INIT);
	}
	
	public static API apiGCMReg(String game_id, String reg_id) {
		String url = String.format("%s/gcm_device/%s?format=json", API_BASE, game_id);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("registration_id", reg_id));
        
        return new API(url, NAME.GCM_REG, nvps);
	}
	
	public static API apiDelivery(String game_id, String theme_id, String unit, String random, boolean isDownloadByPath) {
		// The two delivery forms order the path segments differently. Path mode puts random before
		// unit and escapes spaces in unit as %20, while image mode puts unit before random with no
		// escaping.
		if (isDownloadByPath) {
			String url = String.format("%s/delivery/path/%s/%s/%s/%s?format=json", 
					API_BASE, 
					game_id,
					theme_id,
					random,
					unit.replace(" ", "%20"));
			return new API(url, NAME.DELIVERY);
		} else {
			String url = String.format("%s/delivery/image/%s/%s/%s/%s?format=json", 
					API_BASE, 
					game_id, 
					theme_id,
					unit,
					random);
			return new API(url, NAME.DELIVERY);
		}
	}
	
	public static API apiEvent(String event, List<NameValuePair> extraParams) {
		// The event name is lower-cased and always sent as the first form pair, followed by any
		// extra pairs in their original order.
		event = event.toLowerCase();
		String url = String.format("%s/events?format=json", API_BASE);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("event", event));
        if (extraParams != null) {
        	Iterator<NameValuePair> iter = extraParams.iterator();
        	while (iter.hasNext()) {
        		nvps.add(iter.next());
        	}
        }
        
        return new API(url, NAME.APP_EVENT, nvps);
	}
	
	public static API apiDataSync(JSONObject obj) {
		String url = String.format("%s/apps/sync?format=json", API_BASE);
		return new API(url, NAME.DATA_SYNC, obj);
	}
	
	/**
	 * Starts with the https scheme until useSecure sets it again.
	 */
	private static String API_BASE = "https://api.sdkservice.example/v1";
	
	public static void useSecure(boolean useSecure) {
		if (useSecure) {
			GreedyAPI.API_BASE = "https://" + "api.sdkservice.example" + "/" + "v1";
		} else {
			GreedyAPI.API_BASE = "http://" + "api.sdkservice.example" + "/" + "v1";
		}
	}
}
