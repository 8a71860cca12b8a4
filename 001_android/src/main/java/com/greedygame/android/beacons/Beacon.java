/*
 * Drives a repeating countdown beacon. start() stamps the start time, turns the expiry interval
 * into an absolute expiry time and runs a CountDownTimer of tickTime milliseconds; its onFinish
 * reports onComplete and restarts the timer until the allowed repeat count is used up. onTick
 * checks the expiry time at each check interval and stops the beacon with onExpiry once that time
 * has passed. pause() cancels the timer and keeps the milliseconds left from the last tick, so a
 * later start() resumes from there. cancel() ends the beacon for good, and the subclass supplies
 * the three callbacks.
 */
package com.greedygame.android.beacons;

import android.os.CountDownTimer;

import com.greedygame.android.helper.GGConstants;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class Beacon {

    private int beaconID;
    private int runCount;
    private long tickTime;
    private long expiryTime;
    private long timeLeft;
    private long checkInterval;
    private String echo;
    private long expiryInterval;
    private int allowedRepeatCount;
    private int verbosity = 0; //NORMAL DEFAULT
    private int sendHeaders = 0; //DEFAULT

    private CountDownTimer timer;
    private JSONArray paramsJSON;

    private long startTime;
    private GGConstants.BeaconState beaconState;
    private boolean isComplete = false;
    private boolean isExpired = false;
    private String tag;
    private ArrayList<String> url;

    /**
     * setValues runs straight after and replaces the defaults set here for checkInterval and
     * expiryInterval, so only expiryTime keeps its -1 until start() computes it.
     */
    public Beacon(int timer, int runCount, int expiry, int checkInterval, int beaconID, ArrayList<String> url, int useHeader, int verbosity, String echo) {
        beaconState = GGConstants.BeaconState.INITIALISED;
        this.checkInterval = 1000;
        expiryInterval = -1;
        expiryTime = -1;
        setValues(timer, runCount, expiry, checkInterval, beaconID, url, useHeader, verbosity, echo);
    }

    public abstract void onComplete();

    public abstract void onPause(long timeLeft, int runCount);

    public abstract void onExpiry();

    /**
     * An expiryInterval of -1 means the beacon never expires; otherwise a run is valid only while
     * the absolute expiryTime is still in the future.
     */
    private boolean isValidRun() {
        return expiryInterval == -1 || expiryTime > System.currentTimeMillis();
    }

    /**
     * Only INITIALISED and PAUSED beacons react to this call, and every other state ignores it,
     * which lets BeaconManager call start() on all its beacons again.
     */
    public synchronized void start() {
        if (beaconState == GGConstants.BeaconState.INITIALISED) {

            startTime = System.currentTimeMillis();

            // Example: a start at 1000 ms with expiryInterval 5000 gives expiryTime 6000, and -1
            // becomes Long.MAX_VALUE so the completion check in onFinish always passes; values
            // below -1 leave expiryTime untouched.
            if (expiryInterval >= -1) {
                if (expiryInterval == -1) {
                    expiryTime = Long.MAX_VALUE;
                } else {
                    expiryTime = startTime + expiryInterval;
                }
            }

            // Counting restarts from zero here, whatever runCount the constructor received.
            runCount = 0;

            if (isValidRun()) {
                runTimer(tickTime);
            } else {
                beaconState = GGConstants.BeaconState.EXPIRED;
                isExpired = true;
                onExpiry();
            }
        } else if (beaconState == GGConstants.BeaconState.PAUSED) {
            if (isValidRun()) {
                // A resumed timer counts only the milliseconds recorded at the last tick, and the
                // cycle after it gets the full tickTime again.
                runTimer(timeLeft);
            } else {
                beaconState = GGConstants.BeaconState.EXPIRED;
                isExpired = true;
                onExpiry();
            }
        }
    }

    /**
     * CountDownTimer delivers onTick and onFinish on the looper thread that created it, which is
     * why BeaconManager starts beacons on the UI thread.
     */
    private void runTimer(long totalTime) {
        timer = new CountDownTimer(totalTime, checkInterval) {
            public void onTick(long millisUntilFinished) {
                timeLeft = millisUntilFinished;
                if (!isValidRun()) {
                    beaconState = GGConstants.BeaconState.EXPIRED;
                    isExpired = true;
                    cancel();
                    onExpiry();
                }
            }

            public void onFinish() {
                //1. Report completion if not yet expired
                if (expiryTime >= System.currentTimeMillis())
                    onComplete();
                //2. Update how many times the timer has run
                //3. Restart the timer while repeats remain
                timeLeft = 0;
                // Example: an allowedRepeatCount of 3 runs three cycles, where runCount 1 and 2
                // restart the timer and 3 completes the beacon; 0 or 1 runs a single cycle.
                runCount++;
                if (runCount < allowedRepeatCount) {
                    runTimer(tickTime);
                } else {
                    // No repeats remain, so the beacon is complete once its last cycle has finished.
                    beaconState = GGConstants.BeaconState.COMPLETE;
                    isComplete = true;
                }
            }
        };
        timer.start();
        beaconState = GGConstants.BeaconState.RUNNING;

    }

    /**
     * An INITIALISED beacon has no timer yet and is left as is; onPause receives timeLeft from the
     * most recent tick, so time spent after that tick is run again on resume.
     */
    public synchronized void pause() {
        if (beaconState != GGConstants.BeaconState.COMPLETE && beaconState != GGConstants.BeaconState.EXPIRED) {
            if (beaconState != GGConstants.BeaconState.INITIALISED) {
                timer.cancel();
                beaconState = GGConstants.BeaconState.PAUSED;
                onPause(timeLeft, runCount);
            }
        }
    }

    /**
     * isComplete and isExpired keep their values, and start() does nothing afterwards because
     * CANCELLED is not a state it handles.
     */
    public synchronized void cancel() {
        if (timer != null)
            timer.cancel();
        beaconState = GGConstants.BeaconState.CANCELLED;
        tickTime = 0;
        timeLeft = 0;
    }

    public synchronized GGConstants.BeaconState state() {
        return beaconState;
    }

    public synchronized boolean isRunning() {
        return beaconState == GGConstants.BeaconState.RUNNING;
    }

    public synchronized boolean isPaused() {
        return beaconState == GGConstants.BeaconState.PAUSED;
    }

    public long timeRemaining() {
        return tickTime;
    }

    /**
     * Example: an allowedRepeatCount of 3 after two finished cycles gives 1.
     */
    public int repeatsRemaining() {
        return allowedRepeatCount - runCount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public boolean isCompleted() {
        return isComplete;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public String getRunCount() {
        return Integer.toString(runCount);
    }

    public String getTickTime() {
        return Long.toString(tickTime);
    }

    public int getUrlCount() {
        return url.size();
    }

    // Setter methods for private variables.
    public void setValues(int timer, int runCount, int expiry, int checkInterval, int beaconID, ArrayList<String> url, int useHeader, int verbosity, String echo) {
        this.verbosity = verbosity;
        sendHeaders = useHeader;
        expiryInterval = expiry;
        tickTime = timer;
        timeLeft = timer;
        this.runCount = runCount;
        allowedRepeatCount = runCount;
        this.checkInterval = checkInterval;
        this.beaconID = beaconID;
        this.url = url;
        this.echo = echo;
    }

    public void setUseHeaders(int send) {
        sendHeaders = send;
    }

    public void setEcho(String echo) {
        this.echo = echo;
    }

    public String getEcho() {
        return echo;
    }

    public void setVerbosity(int v) {
        verbosity = v;
    }

    public void setBeaconID(int ID) {
        beaconID = ID;
    }

    public int getBeaconID() {
        return beaconID;
    }

    public String getUrl(int num) {
        return url.get(num);
    }

    public int getVerbosity() {
        return verbosity;
    }

    public int getUseHeader() {
        return sendHeaders;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The array is created on first use, so callers always get a non-null array, which is empty
     * when no params were set.
     */
    public JSONArray getParamsArray() {
        if (paramsJSON == null) {
            paramsJSON = new JSONArray();
        }
        return paramsJSON;
    }

    public void setParamsArray(JSONArray params) {
        paramsJSON = params;
    }

    public void setTimer(long countDownTime) {
        tickTime = countDownTime;
        timeLeft = countDownTime;
    }

    /**
     * Only positive intervals are accepted, so this cannot switch a beacon with an expiry back to
     * never expiring.
     */
    public void setExpiry(long timeInterval) {
        if (timeInterval > 0)
            expiryInterval = timeInterval;
    }

    public void setCheckInterval(long checkInterval) {
        // Accepted only when above 100 ms and not longer than the current tickTime.
        if (checkInterval > 100 && checkInterval <= tickTime)
            this.checkInterval = checkInterval;
    }

    public void setRepeatCount(int repeatCount) {
        // Values of 1 or less are ignored, leaving the count set by setValues.
        if (repeatCount > 1) {
            allowedRepeatCount = repeatCount;
        }
    }


}
