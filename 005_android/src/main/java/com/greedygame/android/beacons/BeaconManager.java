package com.greedygame.android.beacons;

import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.RequestConstants.BeaconState;
import com.greedygame.android.logger.Logger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Maintains the list of beacons active at the current moment of time.
 */
public class BeaconManager
{
    private static BeaconManager mBeaconManager;

    private boolean isRunning = false;

    private Set<BaseBeacon> mActiveBeacons = new HashSet<BaseBeacon>();

    private final Logger mLogger = Logger.getLogger();

    private BeaconManager()
    {
    }

    public static BeaconManager getInstance()
    {
        // Lazily creates the single shared instance.
        if (mBeaconManager == null)
        {
            mBeaconManager = new BeaconManager();
        }
        return mBeaconManager;
    }

    public void setValues(JSONArray beaconValues)
    {
        if (beaconValues == null)
        {
            return;
        }
        int size = beaconValues.length();
        for (int i = 0; i < size; i++)
        {
            JSONObject beaconObj = beaconValues.optJSONObject(i);
            mLogger.d(beaconObj.toString());
            int beaconID = beaconObj.optInt("bid");
            // Entries with a missing or zero "bid" are skipped.
            if (beaconID == 0)
            {
                continue;
            }

            BaseBeacon beacon = null;
            // Only btype 1 creates a beacon; any other type is silently dropped.
            switch (beaconObj.optInt("btype"))
            {
                case BeaconConstants.TYPE_SESSION:
                    beacon = new SessionBeacon(beaconObj);
                    break;
            }
            // A beacon already kept under this id is not added again unless it has expired, so a
            // reloaded config does not run it twice.
            for (BaseBeacon active : mActiveBeacons)
            {
                if (active.getBeaconID() == beaconID && active.state() != BeaconState.EXPIRED)
                {
                    beacon = null;
                }
            }
            if (beacon != null)
            {
                // Neither beacon class shown overrides equals, so every object is a separate
                // entry.
                mActiveBeacons.add(beacon);
            }

        }
        mLogger.d("[2.1.0] beaconSize " + Integer.toString(mActiveBeacons.size()));

        Runnable startTask = new Runnable()
        {
            @Override
            public void run()
            {
                startSessionBeacons();
            }
        };

        // run() is called directly, so the beacons start synchronously on the calling thread.
        startTask.run();


    }

    public synchronized void startSessionBeacons()
    {
        // start() leaves a running beacon as it is, so beacons added by a later setValues start
        // while the others run. With no beacons yet, the flag stays clear, so the beacons of the
        // init reply start when they arrive.
        if (!mActiveBeacons.isEmpty())
        {
            isRunning = true;
            for (BaseBeacon beacon : mActiveBeacons)
            {
                beacon.start();
                mLogger.d("[2.1.1] Session Beacon with id  " + Integer.toString(beacon.getBeaconID()) + " started");
            }

        }
    }

    public synchronized void pauseSessionBeacons()
    {
        if (isRunning)
        {
            // Clearing the flag lets the next startSessionBeacons resume the paused beacons
            // through BaseBeacon.start.
            isRunning = false;
            for (BaseBeacon beacon : mActiveBeacons)
            {
                beacon.pause();
                mLogger.d("[2.1.2] Session Beacon with id  " + Integer.toString(beacon.getBeaconID()) + " started");
            }
        }

    }
}
