/*
 * Shared base for the two task pools: subclasses must supply afterExecute, and retryLogic
 * resubmits a failed task to the same pool until its retry count passes a given limit.
 */
package com.greedygame.android.poolmanager;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.GGTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class CustomThreadPoolExecutor extends PausableThreadPoolExecutor{

	public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public String TAG_NAME = this.getClass().getSimpleName();
	
	@Override
	protected abstract void afterExecute(Runnable r, Throwable t);
	  
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}
	  
	
	public int type;
	
	
	//This function handles the logic for retry operation
	protected void retryLogic(GGTask task,int maxRetryCount)
	{
		// The count is checked before it is incremented, so limit n allows n+1 retries; the same
		// task object goes back through this pool's execute, keeping its own count.
		if (task.getRetryCount() <= maxRetryCount) 
		{
			Utilities.LogI("[6.8] RETRY-TASK "+task.toString()+" failed.Retrying with Retry count : "+task.getRetryCount());
			task.incrementRetryCount();
			execute(task);
		}
		else
		{
			Utilities.LogI("[6.9] DISCARDED-TASK "+task.toString()+" was dicarded. Retry count : "+task.getRetryCount());
		}
	}

}
