/*
 * Describes each backend request as an API object holding a target URL, a kind from NAME, and
 * either form pairs or JSON body text. Static factory methods build the paths and query strings
 * for init, delivery, event, sync, beacon and DEATHSTAR calls. Most URLs are the current base,
 * then the game id from GlobalSingleton, then a path, so the game id must be set before those
 * factories are called. The base is static, and setApiBase changes it for every API built
 * afterwards. The pair list is transient, so it is lost when an API is serialized.
 */
package com.greedygame.android.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;

import com.greedygame.android.helper.GlobalDeviceSingleton;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GreedyAPI implements java.io.Serializable {

	/**
	 * The constructors read this when they run, so changing it later does not alter objects
	 * already built.
	 */
	private static String API_BASE = "https://api.greedygame.com/v1.5";

	/**
	 * One request: url is the final address, jsonObj holds the body already turned into a string,
	 * and value holds form pairs.
	 */
	public static class API implements java.io.Serializable {
		/**
		 * Used for form-style events; the path is prefixed with the base and game id, and jsonObj
		 * stays null.
		 */
		public API(NAME name, String url, List<Pair<String, String>> value) {
			this.url = API_BASE + "/" + GlobalSingleton.getInstance().getGameId() + "/" + url;
			this.name = name;
			this.value = value;
		}

		public API(NAME name, String url) {
			this.url = API_BASE + "/" + GlobalSingleton.getInstance().getGameId() + "/" + url;
			this.name = name;
			this.jsonObj = null;
			this.value = null;
		}

		/**
		 * DEATHSTAR and BEACON_EVENT use the given url unchanged as a full address, and every
		 * other kind gets the base and game id prefix. The JSON is turned to text here, so a null
		 * jsonObj throws NullPointerException, and later edits to the object are not seen.
		 */
		public API(NAME name, String url, JSONObject jsonObj) {
			if (name == NAME.DEATHSTAR) {

            /*
             *Just pass the url itself*/

				this.url = url;
				this.name = name;
				this.jsonObj = jsonObj.toString();
			} else if (name == NAME.BEACON_EVENT) {
                /*
                 * Don't create the url again , since it is already passed*/
				this.url = url;
				this.jsonObj = jsonObj.toString();

				this.name = name;
			} else if (name  != NAME.BEACON_EVENT || name != NAME.DEATHSTAR){

				this.url = API_BASE + "/" + GlobalSingleton.getInstance().getGameId() + "/" +url;
				this.name = name;
				this.jsonObj = jsonObj.toString();
            }


		}

		public String url;
		public NAME name;
        public String jsonObj;
		/**
		 * Dropped on serialization, so an APP_EVENT request that has been serialized and read back
		 * has no pairs.
		 */
		public transient List<Pair<String, String>> value;

	}


	public enum NAME {
		INIT,
		DELIVERY,
		FLOAT,
		DATA_SYNC,
		APP_EVENT,
		BEACON_EVENT,
		DEATHSTAR
	}

	/**
	 * params should already be encoded, for example the output of CampaignUrl.getInitUrlParams. It
	 * is appended after '?' only when Utilities.isNotNullEmpty accepts it.
	 */
	public static API init(String params) {
		String url = "init";

		if (Utilities.isNotNullEmpty(params))
			url += "?" + params;
		return new API(NAME.INIT, url);
	}

	public static API nativeDelivery(String theme_id, String unit_id, boolean pathpref)
			throws UnsupportedEncodingException {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		String d = GlobalSingleton.getInstance().getScreenDensity();
		if (d != null) params.add(new Pair<String, String>("d", d));

		String ct = GlobalDeviceSingleton.getInstance().getConnectionType();
		if (ct != null) params.add(new Pair<String, String>(CampaignUrl.CONNECTION_TYPE, ct));

		if(pathpref) params.add(new Pair<String, String>("path","1"));

		String _params = getQuery(params);

		// Only spaces in unit_id are escaped, as %20; theme_id and other characters go into the
		// path unchanged. Example: theme "t1", unit "top bar", density "2.0", no connection type
		// and pathpref true give "delivery/t1/top%20bar?d=2.0&path=1" after the base and game id.
		String url= String.format("delivery/%s/%s",theme_id, unit_id.replace(" ", "%20"));

		if (Utilities.isNotNullEmpty(_params)) 	url += "?" + _params;

		return new API(NAME.FLOAT, url);
	}

	public static API floatDelivery(String theme_id, String unit_id) {

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		if (GlobalSingleton.getInstance().getScreenDensity() != null) {
			params.add(new Pair<String, String>("d", GlobalSingleton.getInstance().getScreenDensity()));
		}

		if(GlobalDeviceSingleton.getInstance().getConnectionType() != null) {
			params.add(new Pair<String, String>(CampaignUrl.CONNECTION_TYPE, GlobalDeviceSingleton.getInstance().getConnectionType()));
		}

		if(GlobalDeviceSingleton.getInstance().getai5() != null){
			params.add(new Pair<String, String>(CampaignUrl.ANDORID_ID_MD5,GlobalDeviceSingleton.getInstance().getai5()));
		}
		if(GlobalSingleton.getInstance().getLocation() != null ){
			params.add(new Pair<String, String>(CampaignUrl.LATITUDE_LONGITUDE,GlobalSingleton.getInstance().getLocation()));
		}
		if( GlobalSingleton.getInstance().getLocationAccuracy()!= null){
			params.add(new Pair<String, String>(CampaignUrl.LOCATION_ACCURACY,GlobalSingleton.getInstance().getLocationAccuracy()));
		}



		// Added on every call, so the query is never empty and consecutive URLs usually differ.
		long timestamp = System.currentTimeMillis();
		params.add(new Pair<String, String>(CampaignUrl.TIMESTAMP, Long.toString(timestamp)));

		String _params = getQuery(params);

		String url= String.format("float/%s/%s",theme_id, unit_id);

		if (Utilities.isNotNullEmpty(_params)) 	url += "?" + _params;

		return new API(NAME.DELIVERY, url);
	}




	public static API apiEvent( String eventName, List<Pair<String, String>> params) {

		// The lower-cased name is sent as the first pair, followed by the caller's pairs in order.
		// A null eventName throws here.
		eventName = eventName.toLowerCase();
		String url = "events" ;

		List<Pair<String, String>> value = new ArrayList<Pair<String, String>>();
		value.add(new Pair<String, String>("event", eventName));

		if (params != null){
			// Copied into a new list, so later additions to the caller's list do not reach the
			// request.
			for (Pair<String, String> p : params) {
				value.add(p);
			}
		}

		return new API(NAME.APP_EVENT, url, value);

	}

	//sync
	public static API apiDataSync(JSONObject jsonObj){
		// Goes through the prefixing branch of the JSON constructor: base, game id, then "sync".
		String url = "sync";
		return new API(NAME.DATA_SYNC, url, jsonObj);
	}

	/**
	 * url must already be a full address, because the constructor uses it unchanged; apiDeathStar
	 * below works the same way.
	 */
	public static API apiBeacon(String url, JSONObject jsonObj){
		return  new API(NAME.BEACON_EVENT, url, jsonObj);
	}

	public static API apiDeathStar(String url , JSONObject jsonObj){
		return  new API(NAME.DEATHSTAR, url, jsonObj);
	}


	/**
	 * Same joining as in CampaignUrl, except that a pair with a null key or value is not encoded.
	 */
	private static String getQuery(List<Pair<String, String>> params) {
		boolean first = true;
		StringBuilder result = new StringBuilder();

		for (Pair<String, String> p : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			try {
				if (p.first != null && p.second != null) {
					result.append(URLEncoder.encode(p.first, "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode(p.second, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return result.toString();
	}

	public static String getApiBase() {
		return API_BASE;
	}

	/**
	 * Affects every API built afterwards, including those made by the factories above; objects
	 * already built keep their url.
	 */
	public static void setApiBase(String api_base) {
		API_BASE = api_base;
	}
}
