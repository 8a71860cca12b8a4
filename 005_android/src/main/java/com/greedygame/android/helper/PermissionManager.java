/*
 * Tells whether the host app holds given permissions, using the application context from
 * GreedyGameAgent on each call. has is the one check that the other methods build on, and it turns
 * any failure into false, so a missing context reads as a denied permission.
 */
package com.greedygame.android.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;

import java.util.ArrayList;

/**
 * Checks the permissions that the SDK uses against what the host application was granted.
 */
public class PermissionManager {

    /**
     * The list that unavailablePermissions checks; adding an entry here adds it to that report.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static PermissionManager mInstance;

    public static synchronized PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    private PermissionManager() {
    }

    /**
     * Returns false instead of throwing when no context is set or the permission check itself
     * fails.
     */
    public boolean has(String permission) {
        try {
            Context context = GreedyGameAgent.getAppContext();
            if (context == null) {
                return false;
            }
            // checkCallingOrSelfPermission also counts a permission held by a process calling in
            // over IPC, not only this app's own.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.getLogger().e("[14.1.4] SDK warning", e);
            return false;
        }
    }

    public boolean hasLocationPerms() {
        // Either grant is enough; coarse is checked first, and fine is not checked when coarse is
        // granted.
        return has(Manifest.permission.ACCESS_COARSE_LOCATION) || has(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public ArrayList<String> unavailablePermissions() {
        ArrayList<String> unavailable = new ArrayList<String>();
        // The result keeps the order of PERMISSIONS and is empty when every one is granted.
        for (String permission : PERMISSIONS) {
            if (!has(permission)) {
                unavailable.add(permission);
            }
        }
        return unavailable;
    }
}
