/*
 * Fetches a URL with GET through Volley and hands the response body back as raw bytes. The
 * constructor sets the retry policy from the request constants and turns caching off. Volley's
 * worker thread calls parseNetworkResponse, which records the status code. deliverResponse then
 * passes the bytes to the listener given to onDownload(). Headers and params are held in helper
 * objects that callers fill in before the request is queued.
 */
package com.greedygame.android.network.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;

import java.util.Map;

public class DownloadRequest extends Request<byte[]> {

    /**
     * Set through onDownload(); if it is never set, a successful response is dropped.
     */
    private Response.Listener<byte[]> mListener;
    private Priority requestPriority = Priority.NORMAL;
    private final RequestHeaders headers;
    private final RequestParams params;
    /**
     * Stays 0 until a response has been parsed.
     */
    private int mStatusCode;


    public DownloadRequest(String mUrl, Response.ErrorListener errorListener) {
        super(Method.GET, mUrl, errorListener);

        setRetryPolicy(new DefaultRetryPolicy(RequestConstants.VOLLEY_REQ_EXPIRY_MS,
                RequestConstants.VOLLEY_RETRY_ATTEMPTS, RequestConstants.VOLLEY_INCREMENT_FACTOR));
        setShouldCache(false);
        headers = new RequestHeaders();
        params = new RequestParams();
    }


    @Override
    protected void deliverResponse(byte[] response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Volley reads headers from this map, so changes made through headers() before queueing
        // are sent.
        return headers.getHeaderMap();
    }


    public RequestHeaders headers() {
        return headers;
    }

    public RequestParams params() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        mStatusCode = response.statusCode;
        // Passes the body through untouched; the cache entry is built but ignored, since caching
        // is off.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));

    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public Priority getPriority() {
        return requestPriority;
    }

    /**
     * Must be set before queueing for Volley to order the request by it; it defaults to NORMAL.
     */
    public void setPriority(Priority priority) {
        this.requestPriority = priority;
    }

    public void onDownload(Response.Listener<byte[]> listener) {
        mListener = listener;
    }
}
