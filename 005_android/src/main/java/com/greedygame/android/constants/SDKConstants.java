/*
 * Builds a key-to-value map once from the application context: package name, protocol versions,
 * SDK values and app version, and requests read it by key. getInstance creates it on its first
 * call, so the application context must be set by then. The timestamp key is not stored but
 * computed on each call.
 */
package com.greedygame.android.constants;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;

import java.util.HashMap;

/**
 * Values of the SDK and the host application that the requests send: appv, bundle, the beacon
 * and deathstar protocol versions, sdkv, sdkn, and ts (the time of the call).
 */
public class SDKConstants {

    public static final String BEACON_VERSION = "1";
    public static final String DEATHSTAR_VERSION = "1";

    private static SDKConstants mInstance;
    private final HashMap<String, String> sdkMap = new HashMap<String, String>();
    private final String packageName;

    private SDKConstants() {
        Context context = GreedyGameAgent.getAppContext();
        packageName = context.getPackageName();
        sdkMap.put(RequestConstants.BUNDLE, packageName);
        sdkMap.put(BeaconConstants.VERSION_NAME, BEACON_VERSION);
        sdkMap.put(RequestConstants.DEATHSTAR_VERSION_NAME, DEATHSTAR_VERSION);
        sdkMap.put(RequestConstants.SDK_V, "8.2");
        sdkMap.put(RequestConstants.SDK_N, "13");
        try {
            // A failed lookup only logs, so the app version key is never stored and getValue
            // returns null for it.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            sdkMap.put(RequestConstants.APP_VERSION, pInfo.versionCode + ":" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().e("[14.0] finding app build", e);
        }
    }

    public static synchronized SDKConstants getInstance() {
        if (mInstance == null) {
            mInstance = new SDKConstants();
        }
        return mInstance;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getValue(String key) {
        // Checked before the map, so each caller gets the time of its own call; any other key that
        // was never stored returns null.
        if (RequestConstants.TIMESTAMP.equals(key)) {
            return Long.toString(System.currentTimeMillis());
        }
        return sdkMap.get(key);
    }
}
