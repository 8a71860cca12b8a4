/*
 * Uploads stored events in batches. setValues applies server settings from JSON and starts a pass,
 * in which startSyncing asks DungeonMaster for up to mBatchSize events of mType between mAfter and
 * mBefore and submits them in a DeathStarRequest. A successful upload records the last synced time
 * and fetches the next batch at once, so full batches are drained back to back. An empty or short
 * batch, or an error, leaves further work to a periodic timer. The timer thread and the response
 * callbacks both call startSyncing and read and write the same fields.
 */
package com.greedygame.android.sql;

import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.DeathStarRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeathStarManager {
    private static DeathStarManager mDeathStarManager = null;
    private Logger mLogger;
    private DungeonMaster mDungeonMaster;
    private int mType = DeathStarConstants.Type.ALL.getValue();
    private boolean isTimerSet = false;
    private long mInterval = DeathStarConstants.SLEEP_TIME_MS;
    private long mAfter = 0;
    private long mBefore = Long.MAX_VALUE;
    private String mSyncUrl = RequestConstants.API.DEATHSTAR.getURL();
    private int mBatchSize = DeathStarConstants.DEFAULT_BATCH_SIZE;
    /**
     * Updated by each successful upload, but copied into mAfter only when a short batch ends a
     * run, so the lower bound moves forward once per run.
     */
    private static long mSyncedTill = 0;
    /**
     * Stays false until setValues runs, so timer ticks before then do nothing.
     */
    private boolean isActive = false;
    SharedPrefHelper sharedPrefHelper;

    private DeathStarManager() {
        mLogger = Logger.getLogger();
        mDungeonMaster = DungeonMaster.getInstance();
        sharedPrefHelper = SharedPrefHelper.getSharedPrefHelper();
        //Dequeue any events left in the queued state
        mDungeonMaster.dequeueAll();
    }

    public static synchronized DeathStarManager getInstance() {
        if (mDeathStarManager == null) {
            mDeathStarManager = new DeathStarManager();
        }

        return  mDeathStarManager;
    }

    public void setValues(JSONObject dsmJson) {
        mLogger.i("[11.1.1] Initializing DeathStar ");
        // Setting the Values of the parameters.
        isActive = true;
        // A missing ds_type means NOT_SYNCED here, while the field starts as ALL.
        mType = dsmJson.optInt("ds_type", DeathStarConstants.Type.NOT_SYNCED.getValue());
        mInterval = dsmJson.optLong("interval", DeathStarConstants.SLEEP_TIME_MS);
        // Without sync_after, the previous lower bound and synced time are kept.
        if(dsmJson.has("sync_after")) {
            mAfter = dsmJson.optLong("sync_after");
            mSyncedTill = mAfter;
        }
        mBefore = dsmJson.optLong("sync_before", Long.MAX_VALUE);

        mSyncUrl = dsmJson.optString("url", RequestConstants.API.DEATHSTAR.getURL());

        mBatchSize = dsmJson.optInt("batchsize", DeathStarConstants.DEFAULT_BATCH_SIZE);
        //Initiate the Sync
        startSyncing();
    }

    private void delayedSync() {
        // Only one periodic timer is ever scheduled
        if(!isTimerSet) {
            isTimerSet = true;
            // mInterval is read only when the timer is first scheduled, so a later setValues with
            // a new interval does not reschedule it; the first tick runs with no delay.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(isActive) {
                        mDungeonMaster.resetLastFetched();
                        startSyncing();
                    }
                }
            }, 0, mInterval);
        }
    }

    private void startSyncing() {
        // Get the Events list from the DungeonMaster
        ArrayList<EventObject> syncEvents = mDungeonMaster.getEventsList(mType, mAfter, mBefore, mBatchSize);
        if(syncEvents.size() == 0) {
            delayedSync();
            return;
        } else if (syncEvents.size() < mBatchSize) {
            mAfter = mSyncedTill;
            delayedSync();
            if (syncEvents.size() == 0) {
                return;
            }
        }
        mLogger.i("[11.2.1] DeathStar : Syncing DungeonMaster with " + syncEvents.size() + " entries");

        // Create a Request Object of DeathStar Request
        DeathStarRequest deathStarRequest = new DeathStarRequest(syncEvents);
        deathStarRequest.setSynUrl(mSyncUrl);
        deathStarRequest.setResponseListener(mDeathStarResponseListener);
        deathStarRequest.submit();
    }

    private  DeathStarResponseListener mDeathStarResponseListener = new DeathStarResponseListener() {
        @Override
        public void onSuccess(long lastSynced) {
            // Chaining straight into the next pass continues until a batch comes back empty or
            // short.
            mSyncedTill = lastSynced;
            startSyncing();

        }
        @Override
        public void onError() {
            // There is no immediate retry; the timer's next tick tries again.
            delayedSync();
        }
    };
}
