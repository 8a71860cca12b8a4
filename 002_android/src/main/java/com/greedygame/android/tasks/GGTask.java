package com.greedygame.android.tasks;

import android.content.Context;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class used for constructing every GGTask.
 * Holds the API for all other Tasks.
 *
 */

public abstract class GGTask implements Runnable
{
	
	private GreedyAPI.API api = null;
	Context context=null;
	String inComingTheme = null;
	boolean isCancelled = false;
	
	/**
	 * Instance field initializers run before this body, so status ends as PENDING despite its
	 * NOTINITIALIZED initializer.
	 */
	public GGTask(GreedyAPI.API api) 
	{
		this.api = api;
		status = PENDING;
		isCancelled = false;
		
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
	}
	
	/**
	 * Copies the retry count and status but not statusCode or context. statusCode starts again at
	 * 0.
	 */
	public GGTask(GGTask task)
	{
		this.api = task.api;
		this.status = task.getStatus();
		this.isCancelled= task.isCancelled;
		this.inComingTheme=task.inComingTheme;
		this.retryCount = task.getRetryCount();
	}
	
	/**
	 * Only sets flags. A running task stops only where its run checks isCancelled. Returns false
	 * once FINISHED.
	 */
	public boolean cancel() 
	{
		if (status != FINISHED) 
		{
			status = CANCELLED;
			isCancelled = true;
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * repetitive constants to set the task status.
	 */
	public static int PENDING=0;
	public static int RUNNING=1;
	public static int CANCELLED=2;
	public static int FINISHED=3;
	public static int NOTINITIALIZED = -1;
	
	/**
	 * every task will have its runnable status coded to it
	 */
	protected int statusCode = 0;	
	
	/**
	 * retrycount is used by the exception handler (afterExecute of CustomThreadPoolExecutor) when
	 * Retries are supposed to be included
	 */
	protected int retryCount = 0;
	
	public int getStatus()
	{
		return status;
	}

	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}
	
	/**
	 * Called before each resubmission, so a task's first run sees 0.
	 */
	public void incrementRetryCount()
	{
		retryCount+= 1;
	}
	
	
	
	public GreedyAPI.API getAPI()
	{
		return api;
	}

	
	/**
	 * Returns null when api is null or its url is malformed.
	 */
	public URL getURL()
	{
		URL url = null;
		if(api!=null)
		{
			try 
			{
			
				url = new URL(api.url);
			} 
			catch (MalformedURLException exception) 
			{
				exception.printStackTrace();
				Utilities.LogI(exception.getMessage());
			}
		}
		return url;
	}
	
	/**
	 * This object is initialized to PENDING when created. 
	 * When the value is changed to RUNNING it indicates that a thread has started executing the task
	 * When the value is changed to FINISHED it indicates that the task has finished
	 * When the value is changed to CANCELLED it indicates that the task has been cancelled.
	 */
	public int status = NOTINITIALIZED;
	
	/*
	 * Interface that async tasks should extend when sending a response back
	 */
	public static interface onUnitTaskDone 
	{
		public void onDone(BannerContent bc);
	}
	
}
