/*
 * Stores and reads the SDK's lasting settings: the active theme id, the write-permission state
 * saved with it, an install UUID, the API base path and the log location. All of it sits in one
 * SharedPreferences file opened in private mode, and every setter ends in one of the two
 * insertPref overloads. The theme and the permission flag work as a pair: setCurrentTheme saves
 * both, and ExternalStoragePermissionCheck clears the theme once the permission has changed.
 */
package com.greedygame.android.helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;

import java.util.UUID;

/**
 * Wrapper over the "GreedyGamePrefsFile" shared preferences. Every write uses commit, which blocks
 * until the value is stored.
 */
public class SharedPrefHelper {

    public static final String PREFS_NAME = PreferenceConstants.PREFS_NAME;
    private static final String THEME_ID = "theme_id";
    private static final String EXTERNALWRITEPERM = "ext_perm";
    private static final String UUID_ID = "uuid_id";
    private static final String API_PATH = "api_path";
    private static final String LOG_PATH = "log_path";
    private static final String LOG_FILE_NAME = "log_filename";
    /**
     * Package-visible and set once in the constructor; every read and write goes through it.
     */
    SharedPreferences settings = null;
    private static SharedPrefHelper mInstance;

    /**
     * Public, so a caller can build another helper over any context; it opens the same file as the
     * shared instance.
     */
    public SharedPrefHelper(Context ctx) {
        this.settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance over the application context, which GreedyGameAgent must have set.
     */
    public static synchronized SharedPrefHelper getSharedPrefHelper() {
        if (mInstance == null) {
            mInstance = new SharedPrefHelper(GreedyGameAgent.getAppContext());
        }
        return mInstance;
    }

    /**
     * Returns defaultValue when the key is missing; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getPrefs(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public boolean getPrefs(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void add(String key, String value) {
        insertPref(key, value);
    }

    public void add(String key, boolean value) {
        insertPref(key, value);
    }

    public void setCurrentTheme(String theme_id) {
        Logger.getLogger().i("[2.1.1] Set current theme " + theme_id );
        insertPref(THEME_ID, theme_id);
        // The write-permission state is saved with the theme, so ExternalStoragePermissionCheck
        // can later notice that it changed.
        boolean extPerm = PermissionManager.getInstance().has(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // For example, a theme saved while the permission is denied stores false, and a later
        // check with the permission granted then clears that theme.
        insertPref(EXTERNALWRITEPERM, extPerm);

    }

    /**
     * Set API Path
     * @param baseURL
     */
    public void setAPIPath(String baseURL) {
        Logger.getLogger().i("[2.1.2.1] Set API path " + baseURL );
        insertPref(API_PATH, baseURL);
    }

    /**
     * Get API Path
     */
    public String getAPIPath() {
        Logger.getLogger().i("[2.1.2.2] Get API path ");
        // Falls back to RequestConstants.getApiBase() when no path has been stored.
        return settings.getString(API_PATH, RequestConstants.getApiBase());
    }

    /**
     * Set Log Path
     * @param path
     */
    public void setLogPath(String path) {
        insertPref(LOG_PATH, path);
    }

    /**
     * Get Log Path
     */
    public String getLogPath() {
        // Returns the string "default", not null, when nothing has been stored; getLogFileName
        // does the same.
        return settings.getString(LOG_PATH, "default");
    }

    /**
     * Set Log File Name
     * @param name
     */
    public void setLogFileName(String name) {
        insertPref(LOG_FILE_NAME, name);
    }

    /**
     * Get Log File Name
     */
    public String getLogFileName() {
        return settings.getString(LOG_FILE_NAME, "default");
    }

    public String getCurrentTheme() {
        return settings.getString(THEME_ID, null);
    }

    /**
     * Generated once and persisted, so it stays the same until the preferences are wiped.
     */
    public String getOrCreateUUID() {
        String uuid = settings.getString(UUID_ID, null);
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
            insertPref(UUID_ID, uuid);
        }
        return uuid;
    }

    /**
     * Delete information from preference
     */
    public void clearData() {
        Logger.getLogger().i("[2.9] clearing pref");
        // A null value removes the key. Only the theme id goes; the UUID, API and log settings
        // stay.
        insertPref(THEME_ID, null);
    }

    /**
     * Clears the stored theme when the current write permission differs from the one saved with
     * it, because theme files would then sit under the other storage root. If nothing was saved,
     * the permission is assumed to have been granted.
     */
    public void ExternalStoragePermissionCheck() {

        // For example, a theme saved with the permission stores true; if it is revoked later, has
        // returns false, the two differ and the theme id is removed.
        boolean extPerm = settings.getBoolean(EXTERNALWRITEPERM, true);
        if(PermissionManager.getInstance().has(Manifest.permission.WRITE_EXTERNAL_STORAGE) != extPerm){
            clearData();
        }

    }

    /**
     * Each call opens its own editor, so two values written back to back, as in setCurrentTheme,
     * are two separate commits.
     */
    private void insertPref(String tag, String val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(tag, val);
        editor.commit();
    }

    private void insertPref(String tag, boolean val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(tag, val);
        editor.commit();
    }

}
