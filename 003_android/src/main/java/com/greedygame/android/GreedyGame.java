/*
 * Bridges a Unity game to a theme server. The constructor reads the last installed theme from
 * DatabaseHandler. gg_init runs ApiTask against the init endpoint, which fills static
 * GreedySettings fields (ThemeId, Random, State, isForce, Cover), may fetch a cover image, and
 * reports to Unity through GG_onInit. download() then runs DownloadTask over the host app's
 * gg_units list. It saves each unit under units/<ThemeId>, mirrors progress into a notification
 * and _totalProgress, records the theme and prunes old ones, and reports through GG_postDownload.
 * download depends on a successful init having set ThemeId and Random, and cancelDownload depends
 * on download having run.
 */
package com.greedygame.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GreedyGame {

    private Activity _launcherActivity;
    private Resources _resources;
    /**
     * Theme id read once in the constructor (-1 if none); this class never reassigns it, so it
     * stays the pre-download value for the rest of the object's life.
     */
    private int _cachedTheme = -1;
    private DatabaseHandler dataHandler = null;
    /**
     * Null until download() runs.
     */
    private DownloadTask downloadTask = null;

    /**
     * Sets the shared GreedySettings context and device info before anything else, because ApiTask
     * later sends those device fields as headers.
     */
    public GreedyGame(Activity currentActivity) {
        this._launcherActivity = currentActivity;
        this._resources = _launcherActivity.getResources();
        GreedySettings.context = currentActivity;
        GreedySettings.setDevice();
        dataHandler = new DatabaseHandler(currentActivity);
        _cachedTheme = this.dataHandler.getCurrentTheme();
        Log.i("GreedyGame", "cached theme " + _cachedTheme);
    }

    private String unityGameObject = null;
    private NotificationCompat.Builder _notiBuilder;
    private NotificationManager _notificationManager;

    /**
     * The game object name is stored before the connectivity check because both tasks address
     * Unity messages to it. When offline, nothing is sent to Unity at all.
     */
    public void gg_init(String _unityGameObject) {
        Boolean isOnline = isConnected();
        Log.i("GreedyGame", String.format("gg_init cached = %s, gameObject = %s, isOnline = %s", this._cachedTheme, _unityGameObject, isOnline));
        this.unityGameObject = _unityGameObject;
        if (isOnline) {
            ApiTask apiTask = new ApiTask();
            apiTask.execute(GreedyAPI.apiInit(gameId()));
        } else {
            Log.e("GreedyGame", "not connected");
        }
    }

    /**
     * Without this permission the ConnectivityManager query cannot be made, so isConnected falls
     * back to assuming a connection.
     */
    private boolean checkAccessNetworkPermission() {
        String permission = "android.permission.ACCESS_NETWORK_STATE";
        int res = _launcherActivity.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true when no permission is granted; a request that then fails is caught in ApiTask
     * and reported to Unity as 0.
     */
    private boolean isConnected() {
        if (checkAccessNetworkPermission()) {
            ConnectivityManager conMgr = (ConnectivityManager) _launcherActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
            return false;
        } else {
            // best guess assume true
            return true;
        }
    }

    /**
     * The id is looked up by name in the host app's package at run time. If the string is missing,
     * getIdentifier yields 0 and getString throws Resources.NotFoundException.
     */
    public String gameId() {
        int game_id = this._resources.getIdentifier("gg_game_id", "string",
                _launcherActivity.getPackageName());
        return _launcherActivity.getResources().getString(game_id);
    }

    /**
     * Each entry becomes both a URL path segment and a file name under the theme directory.
     */
    public String[] units() {
        int unit_array = _resources.getIdentifier("gg_units", "array", _launcherActivity.getPackageName());
        return _launcherActivity.getResources().getStringArray(unit_array);
    }

    /**
     * A single fixed id, so every notify call updates the same notification instead of stacking
     * new ones.
     */
    private int _notiId = 1;
    /**
     * The builder and manager must exist before the task starts, since DownloadTask's progress
     * method uses them from the background thread. The PendingIntent relaunches the current
     * activity's intent when the notification is tapped.
     */
    public void download() {
        /* create a notification while downloading */
        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent pIntent = PendingIntent.getActivity(_launcherActivity, 0,
                _launcherActivity.getIntent(), 0);
        int app_name = _launcherActivity.getApplicationInfo().labelRes;
        _notiBuilder = new NotificationCompat.Builder(
                _launcherActivity).setContentTitle(_launcherActivity.getString(app_name))
                .setContentText("Updating").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pIntent);
        _notificationManager = (NotificationManager) _launcherActivity.
                getSystemService(Context.NOTIFICATION_SERVICE);
        downloadTask = new DownloadTask();
        downloadTask.execute(units());
    }

    public void cancelDownload() {
        // Only valid after download() has created downloadTask.
        downloadTask.cancel(true);
    }

    /**
     * Percentage from 0 to 100, written by the download thread and read by getProgress; it stays
     * at its last value after a failure.
     */
    private float _totalProgress =0.0f;
    public float getProgress() {
        return this._totalProgress;
    }

    /**
     * Queries the database on every call instead of using _cachedTheme, so it reflects a download
     * that finished after construction.
     */
    public int activeTheme() {
        return dataHandler.getCurrentTheme();
    }

    public String themeState() {
        return GreedySettings.State;
    }

    /**
     * Reflects the last init response only; -1 if no init has succeeded or theme_id was missing or
     * non-numeric.
     */
    public int newTheme() {
        if (GreedySettings.ThemeId == null)
        {
            return -1;
        }
        return Integer.parseInt(GreedySettings.ThemeId);
    }

    /**
     * Unity receives 1 or 0 instead of a boolean; the flag keeps its previous value if the last
     * response lacked forced_update.
     */
    public int isForceUpdate() {
        return (GreedySettings.isForce) ? 1 : 0;
    }

    public class DownloadTask extends AsyncTask<String[], Void, Boolean> {

        @Override
        protected Boolean doInBackground(String[]... params) {
            // execute(units()) passes the whole array as the single varargs element, so params[0]
            // is the unit list.
            String[] units = params[0];
            Log.i("GreedyGame", "DownloadTask with " + units.length);

            float progress = 0;
            File extFile = _launcherActivity.
                    getExternalFilesDir("units/" + GreedySettings.ThemeId);
            if (!extFile.exists()) {
                extFile.mkdirs();
            }

            // Each unit counts for an equal 1/n share of the overall progress.
            for (int i = 0; i < units.length; i++) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                GreedyAPI.API api = GreedyAPI.apiDelivery(gameId(), GreedySettings.ThemeId, units[i],
                        GreedySettings.Random);
                String outfilePath = extFile.getAbsolutePath() + "/" + units[i];
                File outFile = null;
                try {
                    outFile = new File(outfilePath);
                    // An existing file is counted as complete without fetching, which lets a
                    // restarted download resume. This relies on failed attempts deleting their
                    // partial files in the catch below.
                    if (outFile.exists()) {
                        progress += 1.0f / units.length;
                        publishProgress(progress);
                        continue;
                    }

                    URL url = new URL(api.url);
                    Log.i("GreedyGame", "Fetch from " + api.url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    int statusCode = connection.getResponseCode();
                    Log.i("GreedyGame", "Code from " + api.url + " " + statusCode);
                    // 204 means the server has nothing for this unit: it is counted as done and no
                    // file is written.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        progress += 1.0f / units.length;
                        publishProgress(progress);
                        continue;
                    } else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return false;
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();
                    byte data[] = new byte[4096];
                    long total = 0;
                    int byte_count;
                    Log.i("GreedyGame", "Output = " + outfilePath + " size = " + fileLength);
                    output = new FileOutputStream(outfilePath);
                    while ((byte_count = input.read(data)) != -1) {
                        Log.i("GreedyGame", "byte_count = " + byte_count);
                        total += byte_count;
                        // publishing the progress....
                        if (fileLength > 0) { // only if total length is known
                            // With 4 units, the second unit starts at progress 0.25; after 2048 of
                            // 8192 bytes it adds (2048/8192)*(1/4)=0.0625, publishing 0.3125,
                            // shown as 31%.
                            float currentUnitProgress = (total * 1.0f / fileLength) * (1.0f / units.length);
                            publishProgress(currentUnitProgress + progress);
                        }
                        output.write(data, 0, byte_count);
                    }
                    // A server-reported length of -1 can never equal total, so a response without
                    // a length always ends in the catch block as a failure.
                    if (fileLength != total) {
                        throw new Exception();
                    }
                    progress += 1.0f / units.length;
                    publishProgress(progress);
                } catch (Exception e) {
                    Log.e("GreedyGame", e.toString());
                    if (outFile != null && outFile.exists()) {
                        if (outFile.delete()) {
                            Log.i("GreedyGame", "Deleted " + outFile.getAbsolutePath());
                        } else {
                            Log.e("GreedyGame", "Can't delete " + outFile.getAbsolutePath());
                        }
                    }
                    return false;
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }

                // Cancellation is checked only between units, so an in-progress unit finishes or
                // fails before the task stops.
                if (isCancelled()) {
                    return false;
                }
            }
            return true;
        }

        // publishing custom progress in the application
        private void publishProgress(float progress) {
            progress = progress * 100;
            _totalProgress = progress;
            Log.i("GreedyGame", "progress " + progress + "%");
            _notiBuilder.setProgress(100, (int) progress, false)
                    .setOngoing(true).setContentInfo((int) progress + "%");
            _notificationManager.notify(_notiId, _notiBuilder.build());
        }

        // After all done, updating the notification and storing the downloaded theme
        @Override
        protected void onPostExecute(Boolean result) {
            // Only a fully successful run records the theme; on failure the database keeps its
            // previous current theme.
            if (result) {
                this.publishProgress(1.0f);

                _notiBuilder.setContentText("Download complete")
                        // Removes the progress bar
                        .setProgress(0, 0, false)
                        .setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done);
                int _downloadedTheme = Integer.parseInt(GreedySettings.ThemeId);
                // File.delete removes a directory only if it is empty, so this clears a leftover
                // empty directory; populated ones are left for cleanData.
                if (_cachedTheme > 0) {
                    File extFile = _launcherActivity.
                            getExternalFilesDir("units/" + _cachedTheme);
                    if (extFile.exists())
                        extFile.delete();
                }
                // The new theme must be stored before cleanData runs so it is the newest row and
                // survives pruning. For example, with rows 3, 5 and then 7, the themes kept are 7
                // and 5.
                dataHandler.setCurrentTheme(_downloadedTheme);
                dataHandler.cleanData(_launcherActivity.getExternalFilesDir("units").getAbsolutePath());
                _totalProgress=100;
            } else
            {
                _notiBuilder.setContentText("Network error occur while downloading. Restart to resume.")
                        .setOngoing(false)
                        .setProgress(0, 0, false);
            }
            _notificationManager.notify(_notiId, _notiBuilder.build());

            Log.i("GreedyGame", String.format("DownloadTask.onPostExecute success = %s, theme = %s",
                    result, activeTheme()));
            // Sends the database's current theme, so after a failed download Unity gets the
            // previous theme id, or -1 if none exists.
            UnityPlayer.UnitySendMessage(unityGameObject, "GG_postDownload", Integer.toString(activeTheme()));
        }

        @Override
        protected void onCancelled() {
            _notificationManager.cancel(_notiId);
        }
    }

    public class ApiTask extends AsyncTask<GreedyAPI.API, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GreedyAPI.API... apis) {
            // Stays true only if every API call returns 200 without throwing; each call is
            // attempted even after an earlier one fails.
            Boolean status = true;
            for (int i = 0; i < apis.length; i++) {
                try {
                    Log.i("GreedyGame", "Hitting url = " + apis[i].url);
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = apis[i].url;

                    URI website = new URI(url);
                    HttpResponse response = null;
                    // A null value means GET and a non-null value means POST with the list as a
                    // form body; both send the same device headers.
                    if (apis[i].value == null) {
                        HttpGet request = new HttpGet();
                        request.setURI(website);
                        request.addHeader("DEVICE_UNIQUE_ID", GreedySettings.DeviceID);
                        request.addHeader("DEVICE_OS", GreedySettings.DeviceOS);
                        request.addHeader("DEVICE_NAME", GreedySettings.DeviceName);
                        request.addHeader("DEVICE_MODEL", GreedySettings.DeviceModel);
                        request.addHeader("DEVICE_TYPE", "Handheld");
                        response = httpclient.execute(request);
                    } else if (apis[i].value != null) {
                        HttpPost request = new HttpPost();
                        request.setURI(website);
                        request.addHeader("DEVICE_UNIQUE_ID", GreedySettings.DeviceID);
                        request.addHeader("DEVICE_OS", GreedySettings.DeviceOS);
                        request.addHeader("DEVICE_NAME", GreedySettings.DeviceName);
                        request.addHeader("DEVICE_MODEL", GreedySettings.DeviceModel);
                        request.addHeader("DEVICE_TYPE", "Handheld");
                        request.setEntity(new UrlEncodedFormEntity(apis[i].value));
                        response = httpclient.execute(request);
                    }
                    int statusCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    Log.i("GreedyGame", "Respoonse from " + url + " " + responseString);
                    Log.i("GreedyGame", statusCode + "");
                    // A non-200 response marks failure but its body is still read and logged.
                    if (statusCode != HttpURLConnection.HTTP_OK)
                        status = false;

                    else if (apis[i].name.equals(GreedyAPI.NAME.INIT)) {
                        JSONObject jsonObj = new JSONObject(responseString);
                        // Fields are cleared first so no value from an earlier init survives.
                        // Parsing stops at the first missing key: if "state" is absent, Random and
                        // ThemeId are set, State stays null, and isForce keeps its old value.
                        GreedySettings.ThemeId = null;
                        GreedySettings.Random = null;
                        GreedySettings.Cover = null;
                        GreedySettings.State = null;
                        try {
                            GreedySettings.Random = jsonObj.getString("random");
                            // Parsing and re-formatting normalises the id, for example "007" to
                            // "7", so it matches String.valueOf(activeTheme()) and the directory
                            // name. A non-numeric id leaves ThemeId null.
                            GreedySettings.ThemeId = Integer.toString(Integer.parseInt(jsonObj.getString("theme_id")));
                            GreedySettings.State = jsonObj.getString("state");
                            GreedySettings.isForce = jsonObj.getBoolean("forced_update");
                        } catch (JSONException e) {
                            Log.e("GreedyGame", "Error in response " + e.toString());
                        } catch (NumberFormatException e) {
                            Log.e("GreedyGame", "Error in response " + e.toString());
                        }

                        // The cover is fetched only when the server's theme differs from the one
                        // currently recorded in the database.
                        if (GreedySettings.ThemeId != null
                                && !GreedySettings.ThemeId.equals(String.valueOf(activeTheme()))) {
                            try {
                                GreedySettings.Cover = jsonObj.getString("cover");
                                Log.i("GreedyGame", "DownloadCoverTask with " + GreedySettings.Cover);
                                InputStream input = null;
                                OutputStream output = null;
                                HttpURLConnection connection = null;
                                try {
                                    URL cover_url = new URL(GreedySettings.Cover);
                                    Log.i("GreedyGame", "Fetch from " + cover_url);
                                    connection = (HttpURLConnection) cover_url.openConnection();
                                    connection.setInstanceFollowRedirects(true);
                                    connection.connect();
                                    statusCode = connection.getResponseCode();
                                    Log.i("GreedyGame", "Code from " + GreedySettings.Cover + " " + statusCode);
                                    // this will be useful to display download percentage
                                    // might be -1: server did not report the length
                                    int fileLength = connection.getContentLength();
                                    // download the file
                                    input = connection.getInputStream();
                                    File extFile = _launcherActivity.
                                            getExternalFilesDir("units/" + GreedySettings.ThemeId);
                                    if (!extFile.exists()) {
                                        extFile.mkdirs();
                                    }
                                    // The cover is written into the same units/<ThemeId> directory
                                    // that DownloadTask later fills.
                                    String outfile = extFile.getAbsolutePath() + "/cover";
                                    byte data[] = new byte[4096];
                                    int byte_count;
                                    Log.i("GreedyGame", "Output = " + outfile + " size = " + fileLength);
                                    output = new FileOutputStream(outfile);
                                    while ((byte_count = input.read(data)) != -1) {
                                        // writing to file
                                        output.write(data, 0, byte_count);
                                    }
                                } catch (Exception e) {
                                    // A failed cover download only clears Cover; the init call is
                                    // still reported as successful.
                                    Log.e("GreedyGame", e.toString());
                                    GreedySettings.Cover = null;
                                } finally {
                                    try {
                                        if (output != null)
                                            output.close();
                                        if (input != null)
                                            input.close();
                                    } catch (IOException ignored) {
                                    }
                                    if (connection != null)
                                        connection.disconnect();
                                }
                            } catch (JSONException e) {
                                Log.e("GreedyGame", "Error in response " + e.toString());
                                GreedySettings.Cover = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this call, including bad JSON at the top level, marks the
                    // whole task as failed and moves on to the next API.
                    status = false;
                    Log.e("GreedyGame", "Error in http connection " + e.toString());
                }
            }
            return status;
        }

        /**
         * isNew is 1 when the server's theme differs from the theme cached at construction, 0 when
         * it matches, and -1 when init succeeded but gave no usable theme id. A failed init also
         * sends 0. For example, cached theme 5 and response theme_id "7" send 1.
         */
        protected void onPostExecute(Boolean success) {
            int isNew = 0;
            if (success) {
                if (GreedySettings.ThemeId != null) {
                    isNew = GreedySettings.ThemeId.equals(Integer.toString(_cachedTheme)) ? 0 : 1;
                } else {
                    isNew = -1;
                }
            }
            Log.i("GreedyGame", String.format("ApiTask.onPostExecute success = %s, isNew = %s",
                    success, isNew));
            UnityPlayer.UnitySendMessage(unityGameObject, "GG_onInit", Integer.toString(isNew));
        }
    }
}
