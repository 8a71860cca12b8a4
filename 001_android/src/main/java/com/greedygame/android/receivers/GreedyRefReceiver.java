/*
 * Handles the store's INSTALL_REFERRER broadcast. The referrer extra is URL-decoded, split into
 * key/value pairs, tagged with the app's package name and queued as a server event job. The
 * decoded referrer is then pushed to every observer on one static Observable. getReferrer
 * separately reads a stored value from the private "referrer" preferences and returns null when
 * none is stored.
 */
package com.greedygame.android.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Params;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * 13 - BroadCast Events
 *
 * 13.0 -> onReceive
 * 13.3 -> general error
 */
@SuppressLint("NewApi")
public class GreedyRefReceiver extends BroadcastReceiver {

    /**
     * This field is static, so an observer registered once is notified from every receiver
     * instance.
     */
    private static final ObservableChanged _observable = new ObservableChanged();

    public static Observable getObservable()
    {
        return _observable;
    }

    public static String getReferrer(Context con)
    {
        SharedPreferences shared = con.getSharedPreferences("referrer",Context.MODE_PRIVATE);
        return (shared.getString("referrer", null));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.getLogger().i("[13.0] get onReceiveIntentRef");
        try {
            if(intent==null)
                return;

            String action = intent.getAction();

            // Other actions are ignored.
            if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                this.handleRefInstall(context, intent);
            }
        }catch(Exception e){
            GGLogger.getLogger().e("[13.3]"+e.toString(), e);
        }

    }

    private void handleRefInstall(Context context, Intent intent) throws UnsupportedEncodingException {

        // Example: a raw referrer "utm_source%3Dads%26utm_medium%3Dcpc" decodes to
        // "utm_source=ads&utm_medium=cpc". That yields the pairs (utm_source, ads) and
        // (utm_medium, cpc), followed by (package_name, this app's package).
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        String rawReferrer = intent.getStringExtra("referrer");

        // With no referrer extra, nothing is reported and observers are not notified.
        if (null != rawReferrer) {
            String referrer = URLDecoder.decode(rawReferrer, "UTF-8");

            if(referrer!=null) {
                GGLogger.getLogger().i("[12.0] ref " + referrer);

                // the referrer is a query string; a dummy host lets Uri split it into parameters
                Uri uri = Uri.parse("http://referrer.example/?" + referrer);
                Set<String> args = uri.getQueryParameterNames();
                Iterator<String> keys = args.iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // The names come from a set and getQueryParameter returns the first value, so
                    // a repeated key contributes only its first value.
                    String value = uri.getQueryParameter(key);
                    params.add(new Pair<String, String>(key, value));
                    GGLogger.getLogger().i("[12.1]Key= " + key + ", value= " + value);
                }
            }


            params.add(new Pair<String, String>("package_name", context.getPackageName()));

            GreedyAPI.API sync_api = GreedyAPI.apiEvent("INSTALL_REFERRER", params);


            // The job has priority 5, is not persisted by the job queue and needs network access.
            Params param = new Params(5);
            param.setPersistent(false);
            param.setRequiresNetwork(true);

            ReportEventJob task = new ReportEventJob(sync_api, param);
            GreedyJobManager.getInstance().addJob(task);

            // Observers receive the decoded string, not the parsed pairs.
            GreedyRefReceiver.getObservable().notifyObservers(referrer);
        }
    }


    /**
     * hasChanged always reports true, and the receiver calls notifyObservers without calling
     * setChanged first.
     */
    protected static class ObservableChanged extends Observable
    {
        @Override
        public boolean hasChanged()
        {
            return true;
        }
    }
}
