package com.greedygame.android.poolmanager;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.AdRequestTask;
import com.greedygame.android.tasks.UnitDownloadTask;

import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Intensive and user interaction Threadpool Executor, used only for making
 * User Fetch Related Network Requests.
 * afterExecute is modified for retryLogic.
 *
 */
public class ForegroundExecutor extends CustomThreadPoolExecutor
{
	
	public ForegroundExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
	
	@Override
    protected void afterExecute(Runnable r, Throwable t) 
    {
		  if(r instanceof UnitDownloadTask) 
		  {
			  UnitDownloadTask task = ((UnitDownloadTask) r);
			  task.getStatusCode();
			  // Both 200 and 204 count as success. Any other code, including 0 when run threw
			  // first, is retried up to 11 more times.
			  if(task.getStatusCode() != HttpURLConnection.HTTP_OK && task.getStatusCode() != HttpURLConnection.HTTP_NO_CONTENT)
			  {
				  retryLogic(task,10);
			  }
			  else
			  {
				  Utilities.LogI("[6.4.3] EventReport-UnitDownload "+task.toString()+" with "+task.getStatusCode());
			  }
		  }
		  else if(r instanceof AdRequestTask)
		  {
			  AdRequestTask task = ((AdRequestTask) r);
			  // AdRequestTask calls its listener inside run, before this point, but skips it on a
			  // failed first fetch, so only the single retry below calls the listener.
			  if(task.getStatusCode() != HttpURLConnection.HTTP_OK && task.getStatusCode() != HttpURLConnection.HTTP_NO_CONTENT)
			  {
				  //will retry only once here
				  retryLogic(task,0);
			  }
			  else
			  {
				  Utilities.LogI("[6.4.4] EventReport-FetchAdHead "+task.toString()+" with "+task.getStatusCode());
			  }
		  }
	}

}
