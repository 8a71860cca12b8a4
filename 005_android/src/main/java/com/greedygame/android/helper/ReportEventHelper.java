/*
 * Turns lifecycle calls and float ad events into EventRequests and submits them. start, stop and
 * reportFloatAdEvents all pass through recordEvent, which sets the unit ID and adds the activity
 * name as a param only when one is given.
 */
package com.greedygame.android.helper;

import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.requests.EventRequest;

/**
 * Records activity start/stop and SDK events
 * and queues them as requests for reporting
 */
public class ReportEventHelper {

    private static ReportEventHelper mInstance = null;

    public static synchronized ReportEventHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ReportEventHelper();
        }
        return mInstance;
    }

    private ReportEventHelper() {
    }

    /**
     * Sends GGSTART for the named activity with a null unit ID; stop does the same with GGSTOP.
     */
    public void start(String activityName) {
        Logger.getLogger().i("[17.1] DeathStarDB event : ggstart");
        recordEvent(RequestConstants.EventType.GGSTART, activityName, null);
    }

    public void stop(String activityName) {
        Logger.getLogger().i("[17.2] DeathStarDB event : ggstop");
        recordEvent(RequestConstants.EventType.GGSTOP, activityName, null);
    }

    /**
     * Reports an event of a float unit, such as gg_adopen and gg_adclose, for the given activity.
     */
    public void reportFloatAdEvents(RequestConstants.EventType eventType, String activityName, String unitId) {
        recordEvent(eventType, activityName, unitId);
    }

    /**
     * Record GreedyGame SDK events
     * and queue them for reporting. A null activityName sends the agent's current activity.
     */
    private void recordEvent(RequestConstants.EventType eventType, String activityName, String unitId) {
        Logger.getLogger().i("[6.2] Recording event=" + eventType + ", name=" + activityName);
        EventRequest request = new EventRequest(eventType);
        request.setUnitID(unitId);
        // RequestParams would drop a null value anyway; skipping the block avoids adding an empty
        // param set.
        if (activityName != null) {
            RequestParams params = new RequestParams();
            params.set(RequestConstants.ACTIVITY, activityName);
            request.addRequestParams(params);
        }
        // Submission is left to EventRequest; this method neither waits for nor checks the result.
        request.submit();
    }
}
