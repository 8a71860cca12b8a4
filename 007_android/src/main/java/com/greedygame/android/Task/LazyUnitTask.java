/*
 * Fetches an ad unit's delivery description from the server on a background thread, builds a
 * FloatAd from it, starts the creative download and reports the result to a listener. The
 * constructor reads game id, theme and random value from GreedyGlobals and builds the request.
 * doInBackground fills floatAd, and onPostExecute passes the status and floatAd to the listener.
 * floatAd stays null when the request or parsing fails before it is built.
 */
package com.greedygame.android.Task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;

import com.greedygame.android.AdHead.FloatAd;
import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.Helper.GreedyAPI;
import com.greedygame.android.Helper.Utilities;
import com.greedygame.android.NativeAds.NetworkHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LazyUnitTask extends AsyncTask<Void, Void, Boolean> {

    Context launcherActivity = null;
    ILazyUnitListner apiListner = null;
    GreedyAPI.API initApi = null;
    String unit = null;
    FloatAd floatAd = null;

    /**
     * Starts as the constructor's position and is replaced by screen-derived pixels when the
     * response has both x and y.
     */
    double unitX;
    double unitY;

    public LazyUnitTask(String _unit, float x, float y, ILazyUnitListner _apiInterface) {
        String gameId = GreedyGlobals.getInstance().getGameId();
        String theme_id = GreedyGlobals.getInstance().getTheme();
        String random = GreedyGlobals.getInstance().getRandom();

        launcherActivity = GreedyGlobals.getInstance().getGameContext();
        unit = _unit;
        unitX = x;
        unitY = y;
        apiListner = _apiInterface;
        // The request is built here, so the globals are read when the task is created rather than
        // when it runs.
        initApi = GreedyAPI.apiDelivery(gameId, theme_id, _unit, random, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean status = true;
        try {
            Utilities.LogD("Hitting url = " + initApi.url);
            NetworkHandler netHandler = new NetworkHandler(launcherActivity);
            HttpResponse response = netHandler.get(initApi.url);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 reply leaves floatAd null, so the listener gets false and null.
            if (statusCode != HttpStatus.SC_OK) {
                status = false;

            } else {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, HTTP.UTF_8);
                JSONObject jsonObj = new JSONObject(responseString);
                // getString throws when url or creative is missing, which ends in the catch below
                // with status false.
                String url = jsonObj.getString("url");
                String creative_url = jsonObj.getString("creative");
                Utilities.LogD(responseString);

                boolean fixed = false;

                // x and y are given as percentages of the screen size
                if(jsonObj.has("x") && jsonObj.has("y")) {
                    double x = jsonObj.getDouble("x");
                    double y = jsonObj.getDouble("y");
                    DisplayMetrics metrics = new DisplayMetrics();
                    // If the game context is not an Activity, the cast throws and the catch sets
                    // status false.
                    Activity activity = (Activity) launcherActivity;
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    display.getMetrics(metrics);
                    // Example: widthPixels 1080 and x 50 give 1080 * 50 * 0.01 = 540.
                    unitX = ( metrics.widthPixels * x * 0.01);
                    unitY =(metrics.heightPixels * y *0.01) ;
                }
                // fixed stays false when the response omits it.
                if(jsonObj.has("fixed")) {

                   fixed = jsonObj.getBoolean("fixed");

                }
                String creative_out = GreedyGlobals.getInstance().getUnitLocalPath(unit);

                // status reflects the request and parsing; the download's outcome is not checked
                // here.
                floatAd = new FloatAd(url, unitX, unitY, unit, fixed);
                netHandler.download(creative_url, creative_out, new CreativeDownloadListner());

            }
        } catch (Exception e) {
            // If download throws after floatAd is set, the listener gets false together with a
            // non-null floatAd.
            status = false;
            Utilities.LogE("Error in http connection " + e.toString(), e);
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after doInBackground returns.
        apiListner.onDone(result, floatAd);
    }

    private class CreativeDownloadListner implements NetworkHandler.FileDownloadInterface {
        @Override
        public void progress(float value) {
            Utilities.LogD("Creative Header " + value);
        }
    }

    public interface ILazyUnitListner {
        void onDone(Boolean status, FloatAd floatAd);
    }
}
