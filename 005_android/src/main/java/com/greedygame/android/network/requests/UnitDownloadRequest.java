/*
 * Downloads one unit's file from the delivery endpoint of the current incoming theme and saves it
 * under the unit's local path. submit builds the URL and queues a byte download at IMMEDIATE
 * priority, wired to two listeners made in init. Both listeners report to the
 * AdDownloader.UDInterfaceJob passed in, with true only when saving the bytes returned true. It
 * does not extend NetworkRequest, so it has no retries and no database record.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.AdDownloader;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UnitDownloadRequest {
    private String unitId;
    private AdDownloader.UDInterfaceJob unitDInterface;
    private Logger logger;

    private DownloadRequest downloadRequest;

    private Response.Listener<byte[]> reportSuccess;
    private Response.ErrorListener reportError;

    public UnitDownloadRequest(String unit, AdDownloader.UDInterfaceJob unitDInterface) {
        this.unitId = null;
        this.unitDInterface = null;
        this.unitId = unit;
        this.unitDInterface = unitDInterface;
        // init sets the logger and builds the listeners that submit and getURL use, so it must run
        // before either.
        init();
    }

    private void init() {
        this.logger = Logger.getLogger();

        // Report file request success for native ad
        reportSuccess = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                boolean success = false;
                // The file is saved under the unit id alone, with no extension added.
                String out = CampaignManager.getInstance().getUnitLocalPath(unitId);
                try {
                    // On an IOException the partial file is deleted and failure is reported.
                    // Otherwise the return value of download decides the result.
                    success = FileUtils.download(response, out);
                } catch (IOException e) {
                    FileUtils.delete(new File(out));
                    logger.d("[9.7.1] IOException while downloading native unit :" + unitId);
                    unitDInterface.onDone(false);
                    return;
                }

                logger.d("[9.7.1] Unit DownloadRequest Success : unitid: " + unitId);
                unitDInterface.onDone(success);
            }
        };

        // Report file request error for native ad
        reportError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.d("[9.7.2] Unit DownloadRequest Error : unitid: " + unitId);
                unitDInterface.onDone(false);
            }
        };
    }

    public void submit() {
        String unitUrl = getURL();

        // A new DownloadRequest is made on each call, so submitting twice queues two downloads
        // that write the same path.
        downloadRequest =
                new DownloadRequest(unitUrl, reportError);
        downloadRequest.onDownload(reportSuccess);
        downloadRequest.setPriority(Request.Priority.IMMEDIATE);
        NetworkUtilities.setDefaultHeaders(downloadRequest.headers());
        VolleyMan.getInstance().addToRequestQueue(downloadRequest);
    }

    public String getURL() {
        RequestParams requestParams = new RequestParams();
        requestParams.set("d", NetworkUtilities.getParams("d"));
        requestParams.set("ct", NetworkUtilities.getParams("ct"));
        String params = null;

        try {
            params = requestParams.urlGETFormat();
        } catch (UnsupportedEncodingException e) {
            logger.e("[9.7.3] UnsupportedEncException URL creation FloatAd ", e);
        }

        // Only spaces in the unit id are escaped, as %20. For theme t1 and unit my ad the endpoint
        // is delivery/t1/my%20ad.
        String endpoint = String.format("delivery/%s/%s",
                CampaignManager.getInstance().getIncomingTheme(),
                this.unitId.replace(" ", "%20"));

        // If encoding failed, params stays null and the URL goes out without d and ct.
        if (!StringUtils.isNullOrEmpty(params)) {
            endpoint = endpoint + "?" + params;
        }

        // The full URL is the API base, then the game profile id, then the endpoint with its
        // query.
        return RequestConstants.getApiBase() + "/" + GreedyGameAgent.getInstance().getGameProfileId() + "/" + endpoint;
    }

    public interface UnitDownloadListenerInterface {
        void onDone(boolean success);
    }
}
