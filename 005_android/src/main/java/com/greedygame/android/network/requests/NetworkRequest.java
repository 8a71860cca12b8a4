package com.greedygame.android.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.sql.DungeonInterface;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Base class that builds a Volley PriorityRequest, optionally records itself in DungeonMaster, and
 * re-queues failures until getMaxRetry attempts have failed. Subclasses supply the URL and handle
 * the outcome.
 */
public abstract class NetworkRequest implements Serializable, DungeonInterface {

    /**
     * Changing this makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1416417011548091839L;

    // Logger
    private Logger logger;

    // Volley request objects
    private PriorityRequest mPriorityRequest;

    private Response.Listener<String> mRequestSuccess;
    private Response.ErrorListener mErrorListener;

    // Local variables
    private boolean shouldAddToDB;
    /**
     * Stays 0 when shouldAddToDB() is false. The DungeonMaster calls below still receive that 0.
     */
    private long dbToken = 0;
    private int retryCount = 0;
    /**
     * Set once at construction. getEventTime returns it for every attempt, retries included.
     */
    private long timestamp;


    public NetworkRequest() {
        this.logger = Logger.getLogger();
        this.shouldAddToDB = true;
        this.timestamp = System.currentTimeMillis();
        this.mRequestSuccess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logger.d("[8.2] Network Request completed successfully");
                // The stored entry is marked synced and dequeued before the subclass sees the
                // response.
                DungeonMaster.getInstance().updateSyncedAndDequeue(dbToken, System.currentTimeMillis());
                onSuccess(response);
            }
        };

        this.mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse nr = error.networkResponse;

                if (nr != null) {
                    // Decoded with the platform default charset, and used for logging only.
                    String body = new String(nr.data);
                    logger.d("[8.2] URL Network Request had error. Current Retry count : " + retryCount + body);
                }

                // retryCount counts failed attempts. With the default limit of 10, the request is
                // sent at most 10 times, and the 10th failure dequeues it and calls onError. The
                // same PriorityRequest object is re-queued, so its params and headers carry over.
                retryCount++;
                if (retryCount < getMaxRetry()) {
                    VolleyMan.getInstance().addToRequestQueue(mPriorityRequest);
                    DungeonMaster.getInstance().updateTries(dbToken);
                } else {
                    DungeonMaster.getInstance().dequeue(dbToken);
                    onError(error);
                }
            }
        };
    }

    /**
     * Binds the success and error listeners, and passes the
     * request for further processing
     */
    public void submit() {
        String url = getURL();

        // On a null or empty URL, nothing is queued and neither onSuccess nor onError fires.
        if (!StringUtils.isNullOrEmpty(url)) {

            // Volley request object definition
            this.mPriorityRequest = new PriorityRequest(getRequestMethod(), url, mRequestSuccess, mErrorListener);
            NetworkUtilities.setDefaultHeaders(mPriorityRequest.headers());

            int requestMethod = getRequestMethod();

            if (requestMethod == Request.Method.GET) {
                try {
                    // This changes only the local url used in the log line. The request was built
                    // with the bare URL, and modifyParams runs afterwards.
                    url = url + '?' + this.mPriorityRequest.params().urlGETFormat();
                } catch (UnsupportedEncodingException uee) {
                    logger.e("[9.6.1] Could not encode the URL", uee);
                }

                // Only one of modifyParams or modifyPOSTParams is called, chosen by
                // getRequestMethod.
                modifyParams(this.mPriorityRequest.params());
            } else {
                modifyPOSTParams(this.mPriorityRequest.params());
            }

            modifyHeaders(this.mPriorityRequest.headers());

            mPriorityRequest.setPriority(this.getRequestPriority());

            // Logging the URL
            logger.d("[9.6.2] URL : " + url);

            // Get API Job Database token and add Get Job to queue
            if (shouldAddToDB()) {
                // Enqueued after params and headers are final and before the request is queued, so
                // dbToken is set before any listener can fire.
                dbToken = DungeonMaster.getInstance().enqueue(this);
            }

            VolleyMan.getInstance().addToRequestQueue(mPriorityRequest);
        } else {
            logger.d("[9.6.3] Network Request URL came out null or empty. Not running task. Do not expect callbacks");
        }

    }

    /**
     * Should be overridden by extending classes to modify the headers. The default behavior
     * is that no parameters need to be changed.
     */
    public void modifyHeaders(RequestHeaders requestHeaders) {

    }

    /**
     * Should be overridden by extending classes to modify the GET parameters. The default behavior
     * is that no parameters need to be changed.
     */
    public void modifyParams(RequestParams requestparams) {

    }

    /**
     * Should be overridden by extending classes to modify the POST parameters. The default behavior
     * is that no parameters need to be changed.
     */
    public void modifyPOSTParams(RequestParams params) {

    }

    /**
     * Should be overridden by extending class to get behavior that needs to be executed after
     * successful network request
     */
    public abstract void onSuccess(String response);

    /**
     * Should be overridden by extending class to get behavior that needs to be executed after
     * network request failure
     */
    public abstract void onError(VolleyError error);

    /**
     * Returns the url that needs to be run for that particular network request.
     * A null or empty url means the request is not submitted.
     *
     * @return url that needs to be run in the job
     */
    public abstract String getURL();

    /**
     * Returns the type of method for url request
     *
     * @return method type for url
     */
    public int getRequestMethod() {
        return Request.Method.GET;
    }

    public Request.Priority getRequestPriority() {
        return Request.Priority.NORMAL;
    }

    public boolean shouldAddToDB() {
        return shouldAddToDB;
    }

    public int getMaxRetry() {
        return RequestConstants.REQUEST_RETRY_DEFAULT;
    }

    @Override
    public long getEventTime() {
        return this.timestamp;
    }

    @Override
    public String getExtras() {
        // Requires submit to have run with a non-empty URL; otherwise mPriorityRequest is null and
        // this throws. The removals edit the live request params, so retries lose those keys too.
        if(getEventName().equals(RequestConstants.EventType.DEATHSTAR.toString())){
            this.mPriorityRequest.params().remove("event");
        }

        if(getEventName().equals(RequestConstants.EventType.BEACON_SESSION.toString())){
            mPriorityRequest.params().remove("theme_id");
        }

        return this.mPriorityRequest.params().toString();
    }
}
