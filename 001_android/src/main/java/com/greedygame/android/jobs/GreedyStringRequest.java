package com.greedygame.android.jobs;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class GreedyStringRequest extends StringRequest {

	public HashMap<String, String> headers = new HashMap<String, String>();
	public HashMap<String, String> params = new HashMap<String, String>();

	private final Response.Listener<String> mListener;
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
	    Response<String> respString = super.parseNetworkResponse(response);
	    return respString;
	  }
	  

	public GreedyStringRequest(int method, String url, Response.Listener<String> listener,Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		mListener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;

	}
	
	public void setCustomHeaders(String key, String value) {
		headers.put(key, value);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}
	
	public void setParams(String key, String value) {
		params.put(key, value);
	}
}
