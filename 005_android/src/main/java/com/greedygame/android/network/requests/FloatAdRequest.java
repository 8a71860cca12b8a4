/*
 * Fetches the description of a float ad unit from the server and makes sure its creative file is
 * on disk before reporting back. The base request's success callback lands in onSuccess. It parses
 * the JSON and stores the expected checksum and local path in fields. It then either reports at
 * once or queues a byte download. The download's callback, handleResponse, reads those same
 * fields, so they must be set before the download is queued. Each path shown ends by calling the
 * OnTaskDone listener's onDone or onError.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatAdRequest extends NetworkRequest {

    private String mUnitId;
    /**
     * Set by onSuccess before any download is queued; handleResponse writes the creative to this
     * path and checksums it.
     */
    private String mLocalPath;
    /**
     * Checksum the server expects for the creative; handleResponse compares the downloaded file
     * against it.
     */
    private String mChecksum;
    private OnTaskDone onTaskDoneListener;
    private Logger mLogger;
    /**
     * Parsed server response with the added localpath key, kept so handleResponse can pass it on
     * once the download completes.
     */
    private JSONObject jsonObj;
    private Response.ErrorListener mErrorListener;
    private Response.Listener<byte[]> mDownloadListener;

    /**
     * Caller's callback: onDone receives the unit id and the response JSON as a string, and
     * onError carries no detail.
     */
    public interface OnTaskDone {
        void onDone(String unitId, String adJson);

        void onError();
    }


    public FloatAdRequest(String unitId, OnTaskDone onTaskDone) {
        super();
        this.mUnitId = unitId;
        this.onTaskDoneListener = onTaskDone;
        this.mLogger = Logger.getLogger();
        // Handles failures of the creative download only; failures of the float request itself go
        // through onError below.
        mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onTaskDoneListener.onError();
                mLogger.d("[9.5.1]  FloatAd Job ERROR");
            }
        };
        // Receives the raw bytes of the creative when the download queued in onSuccess succeeds.
        mDownloadListener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                handleResponse(response);
            }
        };
    }

    /**
     * Writes the bytes to mLocalPath and then recomputes the file's checksum. A mismatch with the
     * server's value, or no expected value at all, deletes the file and reports an error, so a bad
     * creative does not stay on disk. Only a matching checksum reports success with the stored
     * JSON.
     */
    private void handleResponse(byte[] response) {
        try {
            FileUtils.download(response, mLocalPath);
            String downloadedChecksum = FileUtils.getChecksum(mLocalPath);
            if (mChecksum == null || !mChecksum.equals(downloadedChecksum)) {
                FileUtils.delete(new File(mLocalPath));
                mLogger.e("[9.5.2] Checksum mismatch for downloaded float creative " + mUnitId);
                onTaskDoneListener.onError();
                return;
            }
            onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
        } catch (IOException ioe) {
            mLogger.e("[9.5.2] IOException in handleDownloadResponse : ", ioe);
            onTaskDoneListener.onError();
        }
    }

    /**
     * Overriding onSuccess method for NetworkRequest class
     */
    @Override
    public void onSuccess(String response) {
        String creativeUrl;
        String checksum;
        // Creating JSON object from string for further processing
        try {
            jsonObj = new JSONObject(response);
            // Get information for the creative
            creativeUrl = jsonObj.optString("creative");
            checksum = jsonObj.optString("checksum");

            // A response without a creative URL or checksum needs no file, so the JSON is passed
            // on unchanged and nothing is downloaded.
            if (StringUtils.isNullOrEmpty(creativeUrl) || StringUtils.isNullOrEmpty(checksum)) {
                onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
                mLogger.d("[9.5.3] FloatAdJob with no creatives completed" + mUnitId);
                return;
            }

            mChecksum = checksum;
            // The local file name is the unit id plus the extension of the creative URL. For unit
            // u1 and a URL ending in png, the path is looked up for u1.png.
            String extension = "." + FileUtils.getExtension(creativeUrl);
            mLocalPath = CampaignManager.getInstance().getUnitLocalPath(mUnitId + extension);

            // Records where the creative will live, so the caller receives the path inside the
            // JSON.
            jsonObj.put("localpath", mLocalPath);
        } catch (JSONException jse) {
            // An unparseable response is reported through onDone with a null id and null JSON, not
            // through onError.
            onTaskDoneListener.onDone(null, null);
            mLogger.i("[9.5.4] Empty floatAdJob from response, incrementing download count " + jse.toString());
            return;
        }

        // Checksumming whatever file already sits at mLocalPath decides whether a download is
        // needed; an empty checksum is treated as no file.
        String localChecksum = FileUtils.getChecksum(mLocalPath);
        mLogger.i("[9.5.5] localChecksum = " + localChecksum + ", checksum = " + checksum);

        if (StringUtils.isNullOrEmpty(localChecksum) || !(checksum.equals(localChecksum))) {
            mLogger.i("[9.5.6] Creative for Float not found : Downloading");
            // Start download Job
            DownloadRequest downloadRequest = new DownloadRequest(
                    creativeUrl,
                    mErrorListener);
            // Success goes to mDownloadListener and failure to mErrorListener; the constructor
            // built both.
            downloadRequest.onDownload(mDownloadListener);
            // The download is queued at IMMEDIATE priority, above the NORMAL priority this request
            // gets from the base class.
            downloadRequest.setPriority(Request.Priority.IMMEDIATE);
            NetworkUtilities.setDefaultHeaders(downloadRequest.headers());
            VolleyMan.getInstance().addToRequestQueue(downloadRequest);
        } else {
            mLogger.i("[9.5.7] Creative for Float Already Downloaded");
            mLogger.d("[9.5.8] floatAdJob completed with: bannerContentID " + mUnitId);
            // The file on disk already matches the server checksum, so the result is reported
            // without downloading.
            onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
            mLogger.d("[9.5.9] FloatAdJob completed");
        }
    }

    /**
     * Overriding onError method for NetworkRequest class
     */

    @Override
    public void onError(VolleyError error) {
        if (mUnitId != null)
            mLogger.d("[9.5.10] FloatAdRequest Network Error with ID " + mUnitId);
        onTaskDoneListener.onError();
    }

    /**
     * Overriding getURL method for NetworkRequest class
     */
    @Override
    public String getURL() {
        // Appends the current incoming theme and the unit id as path segments, e.g. theme t1 and
        // unit u1 give the float endpoint followed by /t1/u1.
        return String.format(RequestConstants.API.FLOAT.getURL() + "/%s/%s",
                CampaignManager.getInstance().getIncomingTheme(),
                mUnitId);
    }

    /**
     * Overriding modifyPOSTParams method for NetworkRequest class
     */
    @Override
    public void modifyPOSTParams(RequestParams requestParams) {
        requestParams.set("d", NetworkUtilities.getParams("d"));
        requestParams.set("ct", NetworkUtilities.getParams("ct"));
        requestParams.set("ai5", NetworkUtilities.getParams("ai5"));
        requestParams.set("ll", NetworkUtilities.getParams("ll"));
        requestParams.set("lla", NetworkUtilities.getParams("lla"));
        // ts carries the time captured when this request object was built, not the time of
        // sending.
        requestParams.set("ts", String.valueOf(getEventTime()));
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.FLOAT.toString();
    }

    @Override
    public int getOffline() {
        // Reports 1 while the offline theme is active, otherwise 0.
        return CampaignManager.getInstance().getOfflineThemeActive() ? 1 : 0;
    }

    @Override
    public boolean shouldAddToDB() {
        // Never enqueued in the database, so the base class keeps its db token at 0 for this
        // request.
        return false;
    }
}
