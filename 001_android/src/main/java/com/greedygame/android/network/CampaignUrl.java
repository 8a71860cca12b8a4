/*
 * Builds the query string for the init request. It collects device, network, location and app
 * values from two singletons and adds each one only when its getter returns non-null. The pairs
 * are then URL-encoded into key=value text joined by '&'. The constants are the parameter keys,
 * and GreedyAPI also reads some of them when it builds delivery URLs. All methods are static, and
 * any shared state lives in the singletons.
 */
package com.greedygame.android.network;

import android.location.Location;
import android.util.Pair;

import com.greedygame.android.helper.GlobalDeviceSingleton;
import com.greedygame.android.helper.GlobalSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CampaignUrl {




	public static final String LATITUDE_LONGITUDE = "ll";
	public static final String LOCATION_ACCURACY ="lla";
		
	public static final String DEVICE_OS="os";
	public static final String DEVICE_MODEL="model";
	public static final String CARRIER_NAME = "carrier";
	public static final String CONNECTION_NAME = "netn";
	public static final String CONNECTION_TYPE="ct";
	public static final String CONNECTION_ON_ROAM = "cr";
	
	public static final String AGE = "ua";
	public static final String GENDER ="ug";
	public static final String ANDORID_ID_MD5 = "ai5";
	public static final String ANDORID_ID = "ai";

	public static final String BUNDLE= "bundel";

	public static final String IMEI = "imei";

	public static final String NETWORK_TIME_MS = "nt";
	
	public static final String SCREEN_DENSITY="d";
	public static final String IS_DEBUG = "debug";
	
	public static final String APP_VERSION= "appv";
	public static final String MCC= "mcc";
	public static final String TIMESTAMP = "ts";
	
	public static final String GAME_ID = "game_id";
	
	Location location = null;
	String  latitude_longitude = null ;

	
	/**
	 * Pairs come out in the order of the checks below, and a missing value drops its key instead
	 * of sending it empty. Example: with only os "9" and model "X" known, the result is
	 * "os=9&b_ver=1&model=X".
	 */
	public static String getInitUrlParams() {
		List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

		String s;
		// lat, lon
		if ((s = GlobalSingleton.getInstance().getLocation()) != null) {
			parameters.add(new Pair<String, String>(LATITUDE_LONGITUDE, s));
		}
		
		// Location accuracy
		GlobalSingleton singleton = GlobalSingleton.getInstance();
		if ((s = singleton.getLocationAccuracy()) != null) {
			parameters.add(new Pair<String, String>(LOCATION_ACCURACY, s));
		}
		

		// device os version
		if ((s = GlobalDeviceSingleton.getInstance().getDeviceOS()) != null) {
			parameters.add(new Pair<String, String>(DEVICE_OS, s));
		}
		
		
		// Added whatever the device state is, so the returned query is never empty.
		parameters.add(new Pair<String, String>("b_ver",Integer.toString(1)));
		
		if((s = GlobalDeviceSingleton.getInstance().getDeviceModel()) != null ){
			parameters.add(new Pair<String, String>(DEVICE_MODEL, s));

		}
		
		if((s = GlobalDeviceSingleton.getInstance().getCarrierName()) != null ){
			parameters.add(new Pair<String, String>(CARRIER_NAME, s));
		}
		
		if((s = GlobalDeviceSingleton.getInstance().getConnectionName()) != null ){
			parameters.add(new Pair<String, String>(CONNECTION_NAME, s));
		}
		
		if((s = GlobalDeviceSingleton.getInstance().getConnectionType()) != null ){
			parameters.add(new Pair<String, String>(CONNECTION_TYPE, s));

		}
		if((s = GlobalDeviceSingleton.getInstance().isOnRoaming()) != null ){
			parameters.add(new Pair<String, String>(CONNECTION_ON_ROAM, s));
		}
		
		if((s = GlobalSingleton.getInstance().getPackageName()) != null ){
			parameters.add(new Pair<String, String>(BUNDLE, s));

		}
		
		if((s = GlobalDeviceSingleton.getInstance().getMCCMNC()) != null ){
			parameters.add(new Pair<String, String>(MCC, s));
		}
		
		if((s = GlobalSingleton.getInstance().getScreenDensity()) != null ){
			parameters.add(new Pair<String, String>(SCREEN_DENSITY, s));
		}
		return getQuery(parameters);

	}

	/**
	 * Each key and value goes through URLEncoder with UTF-8, so "12.9,77.5" becomes "12.9%2C77.5",
	 * while the '=' and '&' separators are added raw. Pairs must not hold null, because encoding a
	 * null string throws; the caller above null-checks every value first.
	 */
	private static String getQuery(List<Pair<String, String>> params) {
		boolean first = true;
		StringBuilder result = new StringBuilder();

		for (Pair<String, String> p : params) {
			// The flag puts '&' before every pair except the first, so the result has no leading
			// or trailing separator.
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			
			try {
				result.append(URLEncoder.encode(p.first, "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(p.second, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return result.toString();
	}

}
