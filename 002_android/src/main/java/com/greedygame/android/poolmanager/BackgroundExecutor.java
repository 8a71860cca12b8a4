/*
 * Runs init and event-report tasks and, after each run, decides from the task's HTTP status code
 * whether to resubmit it through the inherited retry routine or only log success. Retry limits
 * differ by task type, and the status code, not the Throwable, drives the decision.
 */
package com.greedygame.android.poolmanager;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.InitTask;
import com.greedygame.android.tasks.ReportEventTask;

import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Interaction/Error Report Threadpool Executor, used only for making
 * Init and Event Reporting Tasks to the Server.
 * afterExecute is modified for retryLogic.
 *
 */
public class BackgroundExecutor extends CustomThreadPoolExecutor{

	public BackgroundExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		  if(r instanceof ReportEventTask) 
		  {
			  ReportEventTask task = ((ReportEventTask) r);
			  // With limit 10 a failing report is retried at counts 0 through 10, so it runs at
			  // most 12 times in all.
			  if(task.getStatusCode() != HttpURLConnection.HTTP_OK)
			  {
				  retryLogic(task,10);
			  }
			  else
			  {
				  Utilities.LogI("[6.4.2] EventReport "+task.toString()+" with "+task.getStatusCode());
			  }
		  }
		  else if(r instanceof InitTask)
		  {
			  InitTask task = ((InitTask) r);
			  if(task.getStatusCode() != HttpURLConnection.HTTP_OK)
			  {
				  // Limit 0 gives an init task one retry, so two attempts in all.
				  retryLogic(task,0);
			  }
			  else
			  {
				  Utilities.LogI("[6.4.1] EventReport-Init "+task.toString()+" with "+task.getStatusCode());
			  }
		  }
		
	}
	

}
