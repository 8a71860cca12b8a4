/*
 * Base for the SDK's queue jobs. It holds the API request a job performs, the theme current when
 * the job was created, a retry count and a status taken from the listed constants. Subclasses set
 * status themselves as their requests complete.
 */
package com.greedygame.android.jobs;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.net.MalformedURLException;
import java.net.URL;

abstract class GGJob extends Job{
	public GGJob(Params param) {
		super(param);
	}

	public GreedyAPI.API api = null;
	String inComingTheme = null;
	boolean isCancelled = false;
	
	public static int PENDING=0, RUNNING=1, CANCELLED=2,  FINISHED=3, NOTINITIALIZED=-1;

	protected int statusCode = 0; 
	protected int retryCount = 0;

	public int status = NOTINITIALIZED;
	
	public GGJob(GreedyAPI.API api, Params param) {
		super(param);
		this.api = api; 
		status = PENDING;
		isCancelled = false;
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
	}
	
	/**
	 * Copies another job's API, status, cancel state, theme and retry count, while the new job
	 * takes its own params.
	 */
	public GGJob(GGJob job, Params param) {
		super(param);
		api = job.api;
		status = job.getStatus();
		isCancelled = job.isCancelled;
		inComingTheme = job.inComingTheme;
		retryCount = job.getRetryCount();
	}
	
	public boolean cancel() {
		// A finished job cannot be cancelled; any other status, including one already cancelled,
		// becomes CANCELLED and returns true.
		if (status != FINISHED) {
			status = CANCELLED;
			isCancelled = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * getStatus: Get Status of the job
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * getStatusCode :  Get Status of the particular server Request
	 */
	public int getStatusCode(){
		return statusCode;
	}
	
	/**
	 * getRetryCount:  Get the current Retry Count
	 */
	public int getRetryCount() {
		return retryCount;
	}
	
	/**
	 * incrementRetryCount : Increase the Retry Count
	 */
	public void incrementRetryCount() {
		retryCount++;
	}
	
	public GreedyAPI.API getAPI() {
		return api;
	}

	/**
	 * Returns null both when no API is set and when its url is malformed; only the second case is
	 * logged.
	 */
	public URL getURL() {
		if (api != null) {
			try {
				return new URL(api.url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				GGLogger.getLogger().i( e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

	public interface onUnitTaskDone 
	{
		void onDone(BannerContent c);
	}
}
