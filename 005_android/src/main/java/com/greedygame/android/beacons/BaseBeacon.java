package com.greedygame.android.beacons;

import android.os.CountDownTimer;

import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.constants.RequestConstants.BeaconState;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.sql.DungeonInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This encompasses the general beacon to-do's such as checking and running request after a period of time.
 * <p/>
 * <p/>
 * Beacons of different flavours (such as SessionBeacon) shall extend this for their specific function.
 * </p>
 */
abstract class BaseBeacon implements DungeonInterface
{
    //The time when run begins
    private long mStartTime;

    private String mTag;

    private ArrayList<String> mUrlList = new ArrayList<String>();
    private long mTickTime;
    private int mRunCount;
    private int mAllowedRepeatCount;
    private CountDownTimer mTimer;
    private long mTimeLeft;


    /**
     * Maximum time for which the beacon shall be active.
     */
    private long mExpiryInterval;

    /**
     * The time when the beacon shall expire
     */
    private long mExpiryTime;

    /**
     * The interval at which the internal timer shall be checking for validity
     */
    private long mCheckInterval;

    private int mVerbosity = BeaconConstants.Verbosity.LOW.getValue();
    private int mBeaconID;
    private boolean mUseHeader;
    private String mEcho;
    private BeaconState mBeaconState;
    private JSONArray mParamsJson;


    //Basic Logger
    private final Logger mLogger;

    /**
     * Parameterised {@link BaseBeacon} constructor
     *
     * @param beaconJson the {@link JSONObject} containing the definition of the beacon.
     */
    protected BaseBeacon(JSONObject beaconJson)
    {
        setValues(beaconJson);
        mLogger = Logger.getLogger();
        mLogger.i("[2.0.0] Initializing basebeacon");
        this.mBeaconState = BeaconState.INITIALISED;
    }

    /**
     * will be invoked when a run of the beacon's timer finishes before the expiry time.
     */
    protected abstract void onComplete();

    /**
     * Abstract method to be invoked when the running beacon is paused.
     *
     * @param timeLeft  time left from the tick
     * @param runNumber the number of runs completed by the beacon
     */
    protected abstract void onPause(long timeLeft, int runNumber);

    /**
     * @return true if run is possible after checking if the expiry time has been reached.
     */
    private boolean isValidRun()
    {
        // An expiry interval of -1 means the beacon never expires. Otherwise the run is valid only
        // while the current time is strictly before mExpiryTime. mExpiryTime stays 0 until start()
        // sets it.
        return (mExpiryInterval == -1 || mExpiryTime > System.currentTimeMillis());
    }

    /**
     * Sets the start time for the beacon and start the internal {@link CountDownTimer}
     */
    protected synchronized void start()
    {
        if (mBeaconState == BeaconState.INITIALISED)
        {
            mStartTime = System.currentTimeMillis();
            if (mExpiryInterval >= -1)
            {
                if (mExpiryInterval == -1)
                {
                    mExpiryTime = Long.MAX_VALUE; // Max value for long and never expire
                }
                else
                {
                    // For example, a start at 1000 with an interval of 5000 gives an expiry of
                    // 6000. A missing "expiry" key parses to 0, so the expiry equals the start
                    // time and the check below expires the beacon at once.
                    mExpiryTime = mStartTime + mExpiryInterval;
                }
            }
            // Only a fresh start resets the run count; resuming from a pause keeps it.
            mRunCount = 0;

            if (isValidRun())
            {
                runTimer(mTickTime);
            }
            else // reached expiry before start
            {
                mBeaconState = BeaconState.EXPIRED;
                onExpiry();
            }
        }
        // if paused restart
        else if (mBeaconState == BeaconState.PAUSED)
        {
            if (isValidRun())
            {
                // Resumes with the time cached at the last tick, not a full tick. Because that
                // value is up to one check interval old, the resumed run can last slightly longer
                // than what was actually left.
                runTimer(mTimeLeft);
            }
            else
            {
                mBeaconState = BeaconState.EXPIRED;
                onExpiry();
            }

        }
    }

    /**
     * will be invokes when the beacon has expired. Shall be implemented by the subclasses
     */
    public abstract void onExpiry();

    /**
     * Guards the tick handler so onExpiry fires at most once for this beacon. It is never reset.
     */
    private boolean expiredEvent = false;

    /**
     * creates and runs the {@link CountDownTimer} based on the provided {@code countDownTime}
     *
     * @param countDownTime time in ms for which timer shall run
     */
    private void runTimer(long countDownTime)
    {
        // onTick fires every mCheckInterval ms, so expiry is only noticed with that granularity.
        // onFinish fires after countDownTime.
        mTimer = new CountDownTimer(countDownTime, mCheckInterval)
        {
            @Override
            public void onTick(long l)
            {
                if(!expiredEvent)
                mLogger.i("[2.0.1]  ontick with" + l + " ms left" + mTimer.toString());
                // cache the time left on tick
                mTimeLeft = l;
                // Expiry can happen in the middle of a run, so it is checked on every tick and not
                // only when the run finishes.
                if (!isValidRun() && !expiredEvent)
                {
                    mLogger.i("[2.0.1] beacon ontick with" + l + " ms left");
                    mBeaconState = BeaconState.EXPIRED;
                    onExpiry();
                    expiredEvent = true;
                    mTimer.cancel();
                }
            }

            @Override
            public void onFinish()
            {

                mLogger.d("[2.0.2] beacon finished");
                // A run that ends after the expiry time reports nothing. When the beacon never
                // expires, mExpiryTime is Long.MAX_VALUE and this is always true.
                if(mExpiryTime >= System.currentTimeMillis()) {
                    onComplete();
                }

                mTimeLeft = 0;
                // The count is incremented after onComplete, so the first completion sees a run
                // count of 0.
                mRunCount++;

                // repeat_count is extra runs after the first. For example, repeat_count 2 gives 3
                // runs, and after the third the state becomes COMPLETE.
                if (mRunCount < mAllowedRepeatCount + 1)
                {
                    runTimer(mTickTime); // RESTART TIMER
                }
                else if (mRunCount == mAllowedRepeatCount + 1)
                {
                    mBeaconState = BeaconState.COMPLETE;
                }

            }
        };

        mTimer.start();
        // Also re-marks the beacon RUNNING on every restart from onFinish.
        mBeaconState = BeaconState.RUNNING;


    }

    /**
     * pauses the beacon's timer.
     */
    protected synchronized void pause()
    {
        mLogger.d("[2.0.3] beacon paused");
        // Pausing only applies to a running beacon. mTimeLeft and mRunCount are kept so start()
        // can resume from them.
        if (mBeaconState == BeaconState.RUNNING)
        {

            mTimer.cancel();
            mBeaconState = BeaconState.PAUSED;
            onPause(mTimeLeft, mRunCount);
        }
    }

    /**
     * cancels the beacon's {@link CountDownTimer}
     */
    public synchronized void cancel()
    {
        mLogger.d("[2.0.4] beacon cancelled");
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        mBeaconState = BeaconState.CANCELLED;
        // After this, timeRemaining() returns 0.
        mTickTime = 0;
        mTimeLeft = 0;

    }

    /**
     * @return the current state of the beacon
     */
    protected synchronized BeaconState state()
    {
        return mBeaconState;
    }

    /**
     * @return true if beacon's timer has been started or has been resumed after a run
     */
    protected synchronized boolean isRunning()
    {
        return mBeaconState == BeaconState.RUNNING;
    }

    /**
     * @return true if the {@link CountDownTimer} has been paused
     */
    protected synchronized boolean isPaused()
    {
        return mBeaconState == BeaconState.PAUSED;
    }

    /**
     * @return the tick time of the beacon, 0 after it has been cancelled.
     */
    protected long timeRemaining()
    {
        return mTickTime;
    }

    /**
     * @return the remaining number of times the beacon shall run or the number of times it shall run in future before completing
     */
    protected int repeatsRemaining()
    {
        // For example, 2 allowed repeats with 1 run done gives 1. Once all repeat_count + 1 runs
        // are done, this returns -1.
        return mAllowedRepeatCount - mRunCount;
    }

    /**
     * Set an tag to identify the beacon by.
     *
     * @param tag name of the beacon that shall be used
     */
    protected void setTag(String tag)
    {
        mTag = tag;
    }

    /**
     * @return the tag of the beacon has been set
     */
    protected String getTag()
    {
        return mTag;
    }

    protected String getRunCount()
    {
        return Integer.toString(mRunCount);
    }

    protected String getTickTime()
    {
        return Long.toString(mTickTime);
    }

    protected int getUrlCount()
    {
        return mUrlList.size();
    }

    /**
     * Parses the JSON received to set values for private fields.
     *
     * @param beacon JSONObject to parse values from.
     */

    private void setValues(JSONObject beacon)
    {
        mBeaconID = beacon.optInt("bid");
        mUseHeader = beacon.optBoolean("use_header");
        mEcho = beacon.optString("echo");
        // Missing keys read as 0. Verbosity outside 0..2 falls back to 0.
        mVerbosity = beacon.optInt("verbosity");
        if (mVerbosity > 2 || mVerbosity < 0)
        {
            mVerbosity = 0;
        }
        // The tick must be set before the check interval, because setCheckInterval bounds the
        // interval by mTickTime.
        setTimer(beacon.optInt("tick"));
        setExpiry(beacon.optInt("expiry"));
        setCheckInterval(beacon.optInt("check_tick"));
        setRepeatCount(beacon.optInt("repeat_count"));
        JSONArray urlJArray = beacon.optJSONArray("url");
        if (urlJArray != null)
        {
            for (int k = 0; k < urlJArray.length(); k++)
            {
                mUrlList.add(urlJArray.optString(k));
            }
        }
        // With no usable "url" array, a single default URL built from the theme active at
        // construction time is used.
        if (mUrlList.size() == 0)
        {
            //If url is not set, our made by default active url is used.

            mUrlList.add(RequestConstants.API.BEACON.getURL() + "/" + CampaignManager.getInstance().getActiveTheme());
        }
        // May store null; getParamsArray() replaces it with an empty array.
        setParamsArray(beacon.optJSONArray("params"));
    }

    protected void setUseHeaders(boolean useHeaderBoolean)
    {
        mUseHeader = useHeaderBoolean;
    }

    protected void setEcho(String echo)
    {
        mEcho = echo;
    }

    protected String getEcho()
    {
        return mEcho;
    }

    protected void setVerbosity(int v)
    {
        mVerbosity = v;
    }

    protected void setBeaconID(int ID)
    {
        mBeaconID = ID;
    }

    protected int getBeaconID()
    {
        return mBeaconID;
    }

    protected String getUrl(int num)
    {
        return mUrlList.get(num);
    }


    protected String getAllUrl()
    {
        return mUrlList.toString();
    }

    protected int getVerbosity()
    {
        return mVerbosity;
    }

    protected boolean getUseHeader()
    {
        return mUseHeader;
    }

    protected long getStartTime()
    {
        return mStartTime;
    }

    protected JSONArray getParamsArray()
    {
        // Lazily substitutes an empty array so callers never receive null.
        if (mParamsJson == null)
        {
            mParamsJson = new JSONArray();
        }
        return mParamsJson;
    }

    protected void setParamsArray(JSONArray params)
    {
        mParamsJson = params;
    }

    protected void setTimer(long countDownTime)
    {
        mTickTime = countDownTime;
        // The time left starts at the full tick, so a pause before the first tick reports the
        // whole tick.
        mTimeLeft = countDownTime;
    }

    protected void setExpiry(long timeInterval)
    {
        // Values below -1 are ignored and the previous interval, 0 by default, is kept.
        if (timeInterval >= -1)
        {
            mExpiryInterval = timeInterval;
        }

    }

    protected void setCheckInterval(long checkInterval)
    {
        // Must be strictly between 100 and the tick, otherwise 100 is used. For example, with a
        // tick of 5000, a check_tick of 1000 is kept, while 100 or 6000 becomes 100.
        if (checkInterval > 100 && checkInterval < mTickTime)
        {
            mCheckInterval = checkInterval;
        }
        else
        {
            mCheckInterval = 100;
        }
    }

    public long getCheckInterval()
    {
        return mCheckInterval;
    }

    protected void setRepeatCount(int repeatCount)
    {
        // Zero or negative means no repeats, so the beacon makes a single run.
        if (repeatCount > 0)
        {
            mAllowedRepeatCount = repeatCount;
        }
        else
        {
            mAllowedRepeatCount = 0;
        }
    }

}
