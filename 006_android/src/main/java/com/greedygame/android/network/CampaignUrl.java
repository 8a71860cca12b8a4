/*
 * Builds the URL-encoded query string of device, network and app details sent with the init
 * request. getInitUrlParams stores the caller's context in a static field. It then gathers values
 * from GlobalSingleton, the telephony service and the package manager, adding each under its short
 * key only when it is non-null. getCarrierName and getMCCMNC read that static context, so they
 * rely on getInitUrlParams having run first, and both return null when READ_PHONE_STATE is not
 * granted.
 */
package com.greedygame.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CampaignUrl {

    /**
     * Short query-parameter keys; the order in which getInitUrlParams adds them is the order they
     * appear in the result.
     */
    public static final String LATITUDE_LONGITUDE ="ll";
    public static final String LOCATION_ACCURACY = "lla";
    public static final String DEVICE_OS = "os";
    public static final String DEVICE_MODEL = "model";
    public static final String CARRIER_NAME = "carrier";
    public static final String CONNECTION_NAME = "netn";
    public static final String CONNECTION_TYPE = "ct";
    public static final String CONNECTION_ON_ROAM = "cr";
    public static final String AGE = "ua";
    public static final String GENDER = "ug";
    public static final String ANDORID_ID_MD5 = "ai5";
    public static final String ANDORID_ID = "ai";
    public static final String BUNDLE = "bundel";
    public static final String IMEI = "imei";
    public static final String NETWORK_TIME_MS = "nt";
    public static final String SCREEN_DENSITY = "d";
    public static final String IS_DEBUG = "debug";
    public static final String APP_VERSION = "appv";
    public static final String MCC = "mcc";

    /**
     * Shared by the static methods here; null until the first getInitUrlParams call, then replaced
     * on each call.
     */
    static Context context = null;
    Location location = null;
    String latitude_longitude=null;

    /* method to return params*/
	public static String getInitUrlParams(Context _context){


        // Must come first: getCarrierName, getMCCMNC and the package lookups below all read this
        // static field.
        context =_context;

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        String ll = GlobalSingleton.getInstance().getLocation();

        // A null value is skipped rather than sent empty; if only ll "12.9,77.5" and os "android"
        // were present the result would be "ll=12.9%2C77.5&os=android".
        if(ll!=null) {
            parameters.add(new BasicNameValuePair(LATITUDE_LONGITUDE, ll));
        }

        GlobalSingleton gg = GlobalSingleton.getInstance();
        String lla = gg.getLocationAccuracy();

        if(lla!=null) {
            parameters.add(new BasicNameValuePair(LOCATION_ACCURACY, lla));
        }

        String os= GlobalSingleton.getInstance().getDeviceOS();
        if(os!=null){
            parameters.add(new BasicNameValuePair(DEVICE_OS, os));
        }

        String model= GlobalSingleton.getInstance().getDeviceModel();
        if(model!=null){
            parameters.add(new BasicNameValuePair(DEVICE_MODEL, model));
        }

        String carrier= getCarrierName();
        if(carrier!=null){
            parameters.add(new BasicNameValuePair(CARRIER_NAME, carrier));
        }

        String connection_name= GlobalSingleton.getInstance().getConnectionName();
        if(connection_name!=null){
            parameters.add(new BasicNameValuePair(CONNECTION_NAME, connection_name));
        }

        String connection_type= GlobalSingleton.getInstance().getConnectionType();
        if(connection_type!=null){
            parameters.add(new BasicNameValuePair(CONNECTION_TYPE, connection_type));
        }

        String bundle=context.getApplicationContext().getPackageName();
        if(bundle!=null){
            parameters.add(new BasicNameValuePair(BUNDLE, bundle));
        }

        String mcc = getMCCMNC();
        if(mcc!=null){
            parameters.add(new BasicNameValuePair(MCC, mcc));
        }


        try {

            // appv joins versionCode and versionName with a colon, e.g. 12 and "1.3" give
            // "12:1.3"; if the lookup fails the error is logged, appv is left out and the
            // remaining keys are still added.
            PackageManager manager = context.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(),0);
            int version_code = pInfo.versionCode;
            String version_name = pInfo.versionName;

            String appVersion = version_code+":"+version_name;
            parameters.add(new BasicNameValuePair(APP_VERSION, appVersion));

        }
        catch (PackageManager.NameNotFoundException e){
            Utilities.LogE("finding app build",e);
        }


        String density =  GlobalSingleton.getInstance().getScreenDensity();
        if(density != null){
            parameters.add(new BasicNameValuePair(SCREEN_DENSITY, density));
        }


        // Pairs are joined with & and each key and value is form-encoded as UTF-8; an empty list
        // gives an empty string.
        return URLEncodedUtils.format(parameters, "utf-8");

    }



    /**
     * Returns the network operator name, or null when READ_PHONE_STATE is missing or no telephony
     * service is returned; context must already be set by getInitUrlParams.
     */
    static String getCarrierName(){

        GlobalSingleton gg = GlobalSingleton.getInstance();
        if(!gg.isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)) return null;
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tel!=null) {
            return tel.getNetworkOperatorName();
        }
        return null;
    }

    /**
     * Returns the operator code from TelephonyManager.getNetworkOperator, which getInitUrlParams
     * sends under MCC; null when READ_PHONE_STATE is not granted.
     */
    public static String getMCCMNC(){
        GlobalSingleton gg = GlobalSingleton.getInstance();
        if(!gg.isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)) return null;
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();

        if (networkOperator != null) {
            return networkOperator;
        }
        return null;
    }
}
