/*
 * Downloads a theme's units and float ads, reports combined progress and tells one listener when
 * the whole batch is finished. execute() starts one request per unit and one per float ad. Each
 * request reports back through a new instance of one of the two inner callback classes, and those
 * instances share this object's counters and listener. A unit file already on disk counts as done
 * straight away, inside execute(). Progress is the number of finished items over the total of both
 * lists. After a failure the listener is cleared, so later callbacks report nothing.
 */
package com.greedygame.android.network;

import android.annotation.SuppressLint;

import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.FloatAdRequest;
import com.greedygame.android.network.requests.UnitDownloadRequest;
import com.greedygame.android.sql.DungeonMaster;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/*************************************************************
 * AdDownloader is used to download the units and float ads of a theme.
 ************************************************************/

@SuppressLint("NewApi")
public class AdDownloader
        {

    /**
     * Unit ids and float ad ids to fetch; execute() walks both lists, units first.
     */
    private ArrayList<String> mUnits;
    private ArrayList<String> mFloatUnits;


    /**
     * The totals are fixed from the list sizes in the constructor, so items added to the lists
     * later are not counted.
     */
    private int unitTotalCount;
    private int floatTotalCount;
    /**
     * The callbacks raise these counters; they change only while a listener is still set.
     */
    private int unitDownloadCount;
    private int floatDownloadCount;
    private Logger mLogger;


    /**
     * Set to null after the first failure, which stops every later callback from counting or
     * reporting.
     */
    private DownloadListenerInterface mDownloadListener = null;

    public AdDownloader(ArrayList<String> mFloatUnits, ArrayList<String> mUnits, DownloadListenerInterface
            mDownloadListener) {

        this.mUnits = mUnits;
        this.mFloatUnits = mFloatUnits;

        this.mDownloadListener = mDownloadListener;
        mLogger = Logger.getLogger();

        unitTotalCount = mUnits.size();
        floatTotalCount = mFloatUnits.size();

        unitDownloadCount = 0;
        floatDownloadCount = 0;

    }

    /**
     * Callback for one float ad request; execute() creates a new instance for each float ad.
     */
    public class OnTaskDoneFloat implements FloatAdRequest.OnTaskDone {

        @Override
        public void onDone(String unitId, String unitJson) {
            if (mDownloadListener != null) {
                ++floatDownloadCount;

                // A result with a null id or null JSON still counts as finished but is not stored;
                // stored ads are filed under the incoming theme.
                if (unitId != null && unitJson != null) {
                    DungeonMaster.getInstance().insertFloatAd(CampaignManager.getInstance().getIncomingTheme(),
                            unitId, unitJson);
                }

                // Completion needs both counters at their totals, so whichever callback arrives
                // last sends 100 and then onDone().
                if (floatDownloadCount >= floatTotalCount && unitDownloadCount >= unitTotalCount) {
                    mDownloadListener.onProgress(100);
                    mLogger.i("[9.1.2] floatTotalCount = " + floatTotalCount + ",downloaded = " + floatDownloadCount + "progress");
                    mDownloadListener.onDone();
                } else {
                    // The sum is multiplied as an int, then divided as a float; for example 3
                    // units and 1 float ad with 2 units done gives 200 / 4.0 = 50.0.
                    float progress = ((floatDownloadCount + unitDownloadCount) * 100) / ((float) (floatTotalCount + unitTotalCount));

                    mDownloadListener.onProgress(progress);
                    mLogger.i("[9.1.2] floatTotalCount = " + floatTotalCount + ", downloaded = " + floatDownloadCount + "progress" + progress);
                }
            }
        }

        /**
         * A float ad failure ends the batch through onDone(), not onError(), and then clears the
         * listener so nothing else is reported.
         */
        @Override
        public void onError() {
            mLogger.i("[9.1.3] Error in downloading float killing listener");
            if (mDownloadListener != null) {
                mDownloadListener.onDone();
                mDownloadListener = null;
            }
        }

    }

    /**
     * UDInterfaceJob - Listener on Unit Download
     */

    public class UDInterfaceJob implements UnitDownloadRequest.UnitDownloadListenerInterface {

        /**
         * A true state counts as one finished unit; a false state reports onError() once and
         * clears the listener.
         */
        @Override
        public void onDone(boolean baseJobState) {
            if (baseJobState && mDownloadListener != null) {
                ++unitDownloadCount;

                if (unitDownloadCount >= unitTotalCount && floatDownloadCount >= floatTotalCount) {
                    mDownloadListener.onProgress(100);
                    mLogger.i("[9.1.1] nativeTotalCount = " + unitTotalCount + ", downloaded = " +
                            unitDownloadCount + ", baseJobState = " + baseJobState);
                    mDownloadListener.onDone();
                } else {
                    // Same formula as for float ads: with 2 units and 2 float ads, 3 finished
                    // items give 300 / 4.0 = 75.0.
                    float progress = ((floatDownloadCount + unitDownloadCount) * 100) / ((float) (unitTotalCount + floatTotalCount));
                    mDownloadListener.onProgress(progress);
                    mLogger.i("[9.1.1] nativeTotalCount = " + unitTotalCount + ", downloaded = " +
                            unitDownloadCount + ", baseJobState = " + baseJobState + "progress" + progress);
                }
            } else {
                if (mDownloadListener != null) {
                    mDownloadListener.onError();
                    mDownloadListener = null;
                }   // killing the listener
            }
        }

    }


    /**
     * Call only after the listener is set in the constructor; cached units may complete, and
     * report progress, before this method returns.
     */
    public void execute() throws UnsupportedEncodingException{
        // ------------ Unit Download ------------
        for (String unit : mUnits) {
            // A unit whose file already exists at its local path skips the network and is marked
            // done right away.
            File file = new File(CampaignManager.getInstance().getUnitLocalPath(unit));
            UDInterfaceJob unitDInterface = new UDInterfaceJob();
            if (!file.exists()) {
                UnitDownloadRequest udr = new UnitDownloadRequest(unit, unitDInterface);
                udr.submit();
            } else {
                unitDInterface.onDone(true);
            }
        }

        //------------ FloatAd downloader ----------
        for (String fUnit : mFloatUnits) {
            // Float ads have no local-file check, so every float ad id is requested on each run.
            OnTaskDoneFloat onTaskDoneFloat = new OnTaskDoneFloat();
            FloatAdRequest far = new FloatAdRequest(fUnit, onTaskDoneFloat);
            far.submit();
        }

    }

    /**
     * Interface used to get if the download has been completed on not
     */

    public interface DownloadListenerInterface {
        /**
         * onDone ends a batch, including after a float ad failure; onError is sent only for a
         * failed unit; onProgress carries a value from 0 to 100.
         */
        void onDone();
        void onError();
        void onProgress(float percentageValue);
    }
}
