/*
 * A Volley string request whose priority, headers and form params are set after construction
 * through its own holders. The constructor applies the retry policy from RequestConstants, and
 * getHeaders and getParams return the holders' live maps when Volley builds the request. The
 * response listener is kept in its own field, so deliverResponse still reaches it after a finish.
 */
package com.greedygame.android.network.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;

import java.util.Map;

/**
 * A string request with its own priority, headers and params. NetworkRequest retries it by
 * itself, so Volley makes no retries.
 */
public class PriorityRequest extends StringRequest {

	private final RequestHeaders headers = new RequestHeaders();
	private final RequestParams params = new RequestParams();

	private final Response.Listener<String> mListener;
	/**
	 * NORMAL until setPriority changes it; Volley orders queued requests by getPriority, so set it
	 * before adding the request to the queue.
	 */
	private Request.Priority greedyPriority = Request.Priority.NORMAL;
	 

	  @Override
	  protected void deliverResponse(String response) {
	    mListener.onResponse(response);
	  }
	  
	  public Request.Priority getPriority() {
	        return greedyPriority;
	  }
	  
	  public void setPriority(Request.Priority _currentPriority) {
		  greedyPriority = _currentPriority;
	  }
	  
	  @Override
	  protected Response<String> parseNetworkResponse(NetworkResponse response) {
	    return super.parseNetworkResponse(response);
	  }
	  

	public PriorityRequest(int method, String url, Response.Listener<String> listener,Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		mListener = listener;
		setRetryPolicy(new DefaultRetryPolicy(RequestConstants.VOLLEY_REQ_EXPIRY_MS,
				RequestConstants.VOLLEY_RETRY_ATTEMPTS, RequestConstants.VOLLEY_INCREMENT_FACTOR));
	}

	/**
	 * Volley drops the listeners when a request finishes; NetworkRequest queues the same request
	 * again on an error, so they are kept.
	 */
	@Override
	protected void onFinish() {
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers.getHeaderMap();

	}
	
	public RequestHeaders headers() {
		return headers;
	}

	@Override
	protected Map<String, String> getParams() {
		return params.getParamMap();
	}
	
	public RequestParams params() {
		return params;
	}
}
