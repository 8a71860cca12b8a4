/*
 * Collects device, network, identity and location attributes for requests and caches them as
 * strings in one map keyed by RequestConstants names. A lazily created singleton runs every getter
 * once in its constructor to fill the map. After that most getters return the cached entry, while
 * the connection, roaming, resolution and location-accuracy getters query the platform again on
 * each call. The advertiser ID is resolved on a background thread and kept in shared preferences;
 * callers and that thread share the map and fields under the instance lock. getValue reads
 * whatever the map holds at that moment.
 */
package com.greedygame.android.constants;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.AdvertisingIdClient;
import com.greedygame.android.helper.PermissionManager;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.DisplayUtils;
import com.greedygame.android.utilities.StringUtils;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceConstants {

    /**
     * Captured once when the singleton is built; the constructor's system-service lookups go
     * through it, so the agent's app context must be set before the first getInstance call.
     */
    private Context gameContext = GreedyGameAgent.getAppContext();
    /**
     * Cache of attribute strings; a key present with a null value still counts as cached, so
     * getters that check containsKey return that null without asking the platform again.
     */
    private final HashMap<String, String> deviceMap = new HashMap<>();
    /**
     * Last known location from the first provider that yields one; once non-null it is never
     * refreshed for the life of the singleton.
     */
    private Location location;
    /**
     * Set from preferences in getAdvId, or by the background lookup thread under the instance
     * lock.
     */
    private String mAdvId;

    private final SharedPrefHelper dataHandler = SharedPrefHelper.getSharedPrefHelper();

    private static DeviceConstants mInstance;

    private DeviceConstants() {
        //Initialise all the default values once for every Initialization
        getCarrierName();
        // getAI5 itself calls getAndroidID and getUUID, so the later calls here hit the cache;
        // getLocation runs before getLocationAccuracy so the accuracy call reuses the stored
        // location.
        getAdvId();
        getMCCMNC();
        getAI5();
        getDeviceID();
        getAndroidID();
        getUUID();
        getDeviceModel();
        getDeviceOS();
        getLocation();
        getScreenDensity();
        getLocationAccuracy();
        getDeviceIPv4();
        getConnectionType();
        isOnRoaming();
        getConnectionName();
        getDeviceResolution();
    }

    /**
     * Synchronized lazy creation, so concurrent first callers build one instance and the full set
     * of lookups runs once.
     */
    public static synchronized DeviceConstants getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceConstants();
        }
        return mInstance;
    }

    public Context getContext() {
        return gameContext;
    }

    // Carrier 'name', as reported by the OS. This is not the same as the MCC and MNC.
    // Empty string if none.
    public synchronized String getCarrierName() {
        // Cached on first call, so a later change of operator is not seen while the singleton
        // lives.
        if (deviceMap.containsKey(RequestConstants.CARRIER_NAME)) {
            return deviceMap.get(RequestConstants.CARRIER_NAME);
        }
        TelephonyManager manager = getTelephonyManager();
        final String networkOperatorName = manager.getNetworkOperatorName();
        deviceMap.put(RequestConstants.CARRIER_NAME, networkOperatorName);
        return networkOperatorName;
    }

    /**
     * Lookup order is cache, then the persisted preference, then an asynchronous fetch. When
     * nothing is stored yet, this call starts the fetch and returns null; once the thread
     * finishes, the map and preference hold the ID and later calls return it. Unlike the other
     * getters this method is not synchronized.
     */
    public String getAdvId() {
        if (deviceMap.containsKey(RequestConstants.ADVERTISER_ID)) {
            return deviceMap.get(RequestConstants.ADVERTISER_ID);
        }

        mAdvId = dataHandler.getPrefs(PreferenceConstants.ADV_ID, null);
        if (mAdvId == null) {
            getAdvIdHelper();
        } else {
            deviceMap.put(RequestConstants.ADVERTISER_ID, mAdvId);
        }
        return mAdvId;
    }

    // Mobile country code and mobile network code of the currently registered operator
    public synchronized String getMCCMNC() {
        // The MCC key holds the whole operator string from getNetworkOperator, cached on first
        // call.
        if (deviceMap.containsKey(RequestConstants.MCC)) {
            return deviceMap.get(RequestConstants.MCC);
        }
        TelephonyManager tel = getTelephonyManager();
        final String networkOperator = tel.getNetworkOperator();
        deviceMap.put(RequestConstants.MCC, networkOperator);
        return networkOperator;
    }

    // Type : String
    public synchronized String getAI5() {
        // Prefers the Android ID, falls back to the stored or newly generated UUID, then caches
        // the StringUtils.getMd5Hash of it. When both sources are empty nothing is cached, so null
        // is returned and the next call tries again.
        if (deviceMap.containsKey(RequestConstants.AI5)) {
            return deviceMap.get(RequestConstants.AI5);
        }
        String ai5 = getAndroidID();
        if (StringUtils.isNullOrEmpty(ai5)) {     // If AndroidID is Null
            ai5 = getUUID();
        }
        if (!StringUtils.isNullOrEmpty(ai5)) {
            String newAI5 = StringUtils.getMd5Hash(ai5);
            deviceMap.put(RequestConstants.AI5, newAI5);
            return newAI5;
        }
        return null;
    }

    // Telephony device id (IMEI/MEID); needs READ_PHONE_STATE.
    public synchronized String getDeviceID() {
        if (deviceMap.containsKey(RequestConstants.DEVICE_ID)) {
            return deviceMap.get(RequestConstants.DEVICE_ID);
        }
        String deviceId = null;
        // Without READ_PHONE_STATE nothing is cached and null is returned, so a permission granted
        // later is picked up on the next call; a null from getDeviceId itself is cached.
        if (PermissionManager.getInstance().has(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = getTelephonyManager();
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
                deviceMap.put(RequestConstants.DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) gameContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public synchronized String getAndroidID() {
        if (deviceMap.containsKey(RequestConstants.ANDROID_ID)) {
            return deviceMap.get(RequestConstants.ANDROID_ID);
        }
        // Cached even when the secure setting returns null, in which case getAI5 uses the UUID
        // instead.
        String android_id = Settings.Secure.getString(gameContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        deviceMap.put(RequestConstants.ANDROID_ID, android_id);

        return android_id;
    }

    // Type : String
    public synchronized String getUUID() {
        if (deviceMap.containsKey(RequestConstants.UUID)) {
            return deviceMap.get(RequestConstants.UUID);
        }
        // Generated once and persisted through SharedPrefHelper, so the same value survives
        // restarts; an empty stored value is treated as missing and replaced.
        String uniqueID = dataHandler.getPrefs(PreferenceConstants.UUID_ID, null); // We store uuid-id in inner shared preference
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = UUID.randomUUID().toString();
            dataHandler.add(PreferenceConstants.UUID_ID, uniqueID);
        }

        deviceMap.put(RequestConstants.UUID, uniqueID);
        return uniqueID;
    }

    // Model (and Device) are the end-user visible names.
    // Manufacturer and Product are much more machine-readable.
    public synchronized String getDeviceModel() {
        if (deviceMap.containsKey(RequestConstants.DEVICE_MODEL)) {
            return deviceMap.get(RequestConstants.DEVICE_MODEL);
        }
        final String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Cached value is the manufacturer after StringUtils.capitalize, a space, then
        // Build.MODEL.
        model = StringUtils.capitalize(manufacturer) + " " + model;
        deviceMap.put(RequestConstants.DEVICE_MODEL, model);
        return model;
    }

    public synchronized String getDeviceOS() {
        if (deviceMap.containsKey(RequestConstants.DEVICE_OS)) {
            return deviceMap.get(RequestConstants.DEVICE_OS);
        }
        // Example: release "8.0.0" on API level 26 gives "android : 8.0.0 : O : sdk=26", because
        // the scan finds the VERSION_CODES field whose value equals SDK_INT.
        final StringBuilder builder = new StringBuilder();
        builder.append("android : ").append(Build.VERSION.RELEASE);
        // Every public VERSION_CODES field is compared; if several share the running level, each
        // name is appended in turn.
        final Field[] fields = Build.VERSION_CODES.class.getFields();
        for (final Field field : fields) {
            final String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so reflection ignores the instance argument; a failed
                // read leaves -1, which never equals a real SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (final IllegalArgumentException e) {
                Logger.getLogger().e("[3.2.0] DeviceOs calculation IllegalArgExc", e);
            } catch (final IllegalAccessException e) {
                Logger.getLogger().e("[3.2.0] DeviceOs calculation IllegalAccessExc", e);
                e.printStackTrace();
            } catch (final NullPointerException e) {
                Logger.getLogger().e("[3.2.0] DeviceOs calculation NullPointerExc", e);
                e.printStackTrace();
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
            }
        }
        deviceMap.put(RequestConstants.DEVICE_OS, builder.toString());
        return builder.toString();
    }

    public synchronized String getLocation() {
        // The Location is resolved lazily and then reused, and the string is rebuilt from it on
        // each call, e.g. latitude 12.5 and longitude 77.25 give "12.5,77.25". With no permission
        // or no last-known fix it returns null and retries on the next call.
        if (location == null) {
            setLocationHelper();
        }
        //Building latitude and longitude
        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            return (latitude + "," + longitude);
        }
        return null;
    }

    private void getAdvIdHelper() {

        // The lookup runs on a new thread so getAdvId returns at once; nothing waits for or joins
        // it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                //This thread gets Advertiser ID
                if (GreedyGameAgent.getAppContext() != null) {
                    Logger.getLogger().i("[3.2.1] Finding Advertiser ID : ");
                    AdvertisingIdClient.AdInfo adInfo;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GreedyGameAgent.getAppContext());
                    } catch (Exception e) {
                        Logger.getLogger().e("[3.2.2]Failed to fetch AdvrID", e);
                        // On failure nothing is stored, so a later getAdvId call with no cached
                        // value starts another attempt.
                        return;
                    }
                    final String advertisingId = adInfo.getId();
                    final SharedPrefHelper data = SharedPrefHelper.getSharedPrefHelper();
                    // The preference is written first, so after a restart getAdvId finds the ID
                    // there without another lookup.
                    data.add(PreferenceConstants.ADV_ID, advertisingId);
                    // Map and mAdvId are updated under the same lock the synchronized getters use.
                    synchronized (DeviceConstants.this) {
                        deviceMap.put(RequestConstants.ADVERTISER_ID, advertisingId);
                        mAdvId = advertisingId;
                    }
                    Logger.getLogger().d("[3.2.3] Advertiser ID : " + advertisingId + " storage : " + data.getPrefs(PreferenceConstants.ADV_ID, ""));
                }
            }
        });
        t.start();
    }

    /**
     * Tries last-known locations in the order network, GPS, passive, stopping at the first
     * non-null one; GPS and passive also need ACCESS_FINE_LOCATION. Each hit writes the "lat,lng"
     * string and the accuracy into the map. It is reached only from synchronized getters, so its
     * writes share their lock.
     */
    @SuppressWarnings("ResourceType")
    private void setLocationHelper() {
        try {
            // Getting LocationManager object
            if (PermissionManager.getInstance().hasLocationPerms()) {
                LocationManager lm = (LocationManager) gameContext.getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, (location.getLatitude() + "," + location.getLongitude()));
                        deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                    }
                }

                // getting GPS status
                if (location == null && PermissionManager.getInstance().has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, (location.getLatitude() + "," + location.getLongitude()));
                            deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                        }
                    }
                }

                // getting PASSIVE status
                if (location == null && PermissionManager.getInstance().has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (location != null) {
                            deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, (location.getLatitude() + "," + location.getLongitude()));
                            deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                        }
                    }
                }
            }
        } catch (SecurityException se) {
            // Any exception leaves location as it was, so callers try again on their next call.
            Logger.getLogger().e("[3.2.4] Security Exception in figuring out location. Permission issue?", se);
        } catch (Exception e) {
            Logger.getLogger().e("[3.2.4] Exception In Location", e);
        }
    }

    public synchronized String getScreenDensity() {
        if (deviceMap.containsKey(RequestConstants.SCREEN_DENSITY)) {
            return deviceMap.get(RequestConstants.SCREEN_DENSITY);
        }
        // Read from DisplayUtils once and cached, so later changes to that static field are not
        // reflected.
        final String screenDensity = Float.toString(DisplayUtils.screenDensity);
        deviceMap.put(RequestConstants.SCREEN_DENSITY, screenDensity);
        return screenDensity;
    }

    // Type : String = Float
    public synchronized String getLocationAccuracy() {
        // Returns null without location permissions even when a location is already stored;
        // otherwise reuses or resolves the stored Location and formats its accuracy as a float
        // string.
        if (!PermissionManager.getInstance().hasLocationPerms()) {
            return null;
        }
        if (location == null) {
            setLocationHelper();
        }
        if (location != null) {
            return Float.toString(location.getAccuracy());
        }
        return null;
    }

    public synchronized String getDeviceIPv4() {
        if (deviceMap.containsKey(RequestConstants.IPV4)) {
            return deviceMap.get(RequestConstants.IPV4);
        }
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (final Exception e) {
            // On any exception interfaces stays null, nothing is cached, and the scan runs again
            // on the next call.
            Logger.getLogger().e("[3.2.5] IPAddress Check Failed", e);
        }
        String ipv4 = null;
        if (interfaces != null) {
            // Every interface and address is scanned, and the last non-loopback IPv4 address seen
            // wins.
            for (final NetworkInterface intf : interfaces) {
                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        ipv4 = addr.getHostAddress().toUpperCase();
                    }
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        final int delim = sAddr.indexOf('%');
                        ipv4 = delim < 0 ? sAddr : sAddr.substring(0, delim);
                    }
                }
            }
            // Stored even when no address matched, so a null result is cached and the interfaces
            // are not scanned again.
            deviceMap.put(RequestConstants.IPV4, ipv4);
        }
        return ipv4;
    }

    /**
     * Recomputed on every call and written to the map, null included, when ACCESS_NETWORK_STATE is
     * missing or no network is active. Mobile and Wi-Fi map to fixed labels; any other active
     * type, such as Ethernet, is reported as the TelephonyManager network type number in string
     * form.
     */
    public synchronized String getConnectionType() {
        String connectionType = null;
        final TelephonyManager telephonyManager = getTelephonyManager();
        if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_NETWORK_STATE)) {
            final ConnectivityManager connectivityManager = getConnectivityManager();
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                int type = connectivityManager.getActiveNetworkInfo().getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        connectionType = "MOBILE";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        connectionType = "WiFi";
                        break;
                    default:
                        connectionType = "" + telephonyManager.getNetworkType();
                        break;
                }
            }
        }
        deviceMap.put(RequestConstants.CONNECTION_TYPE, connectionType);
        return connectionType;
    }

    // Type : String
    public synchronized String isOnRoaming() {
        // Returns and stores "R" only while roaming; otherwise it returns null and leaves the map
        // entry as it was, so an earlier "R" stays readable through getValue.
        TelephonyManager manager = (TelephonyManager) gameContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager.isNetworkRoaming()) {
            deviceMap.put(RequestConstants.CONNECTION_ON_ROAM, "R");
            return "R";
        }
        return null;
    }


    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) gameContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized String getConnectionName() {
        // The SSID is read only with both ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE and an active
        // Wi-Fi network; every other case yields null, which is still written to the map on each
        // call.
        String connectionName = null;
        if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            final NetworkInfo mobileInfo = connectivityManager.getActiveNetworkInfo();
            if (mobileInfo != null && mobileInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionName = null;
            }
            if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_WIFI_STATE)) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) gameContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        connectionName = connectionInfo.getSSID();
                    }
                }
            }
        }
        deviceMap.put(RequestConstants.CONNECTION_NAME, connectionName);
        return connectionName;
    }

    public synchronized String getDeviceResolution() {
        // Rebuilt on each call from the DisplayUtils width and height, e.g. 1080 and 1920 give
        // "1080,1920".
        deviceMap.put(RequestConstants.DEVICE_RES, DisplayUtils.screenWidth + "," + DisplayUtils.screenHeight);
        return DisplayUtils.screenWidth + "," + DisplayUtils.screenHeight;
    }

    /**
     * Plain map read without the instance lock; keys never filled, such as location when none was
     * found, return null.
     */
    public String getValue(final String key) {
        return deviceMap.get(key);
    }
}
