/*
 * Owns one background pool for init and event-report tasks and one foreground pool for ad-head and
 * unit-download tasks, reached through a lazily created single instance. Callers submit through
 * addBackgroundTask and addForegroundTask, which filter by task type and, while a pool is paused,
 * either put the task straight on that pool's queue or drop it. pause and resume act on both pools
 * together. Each pool's rejection handler puts a rejected task back on its queue when the pool
 * still reports running.
 */
package com.greedygame.android.poolmanager;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.AdRequestTask;
import com.greedygame.android.tasks.GGTask;
import com.greedygame.android.tasks.InitTask;
import com.greedygame.android.tasks.ReportEventTask;
import com.greedygame.android.tasks.UnitDownloadTask;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Threadpool Manager, manages two types of Threadpool Executors: Background and Foreground.
 * Background Executor handles Init and Events Reporting related tasks.
 * Foreground, handles User interactive components.
 * Both Executors are derived from a custom Threadpool Executor.
 * afterExecute is used for retry logic and must be overidden by all child executors.
 * isPaused, isRunning, pause and resume are used for availability checks in TPM.
 *
 */
public class GGThreadPoolManager 
{
	
	private static GGThreadPoolManager poolMan;
	/**
	 * Core and maximum sizes both equal the processor count; with unbounded queues
	 * ThreadPoolExecutor would not add threads past core anyway, and the 20-second keep-alive
	 * affects only threads above core.
	 */
	private final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	private final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	private final int KEEP_ALIVE_TIME = 20;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private BackgroundExecutor backgroundExecutor;
	private ForegroundExecutor foregroundExecutor;
	private final LinkedBlockingQueue<Runnable> backgroundQueue;
	private final LinkedBlockingQueue<Runnable> foregroundQueue;
	private String TAG_NAME = this.getClass().getSimpleName();
	private Collection<ReportEventTask> pendingRunnables =null;
	
	private GGThreadPoolManager() 
	{
		// Queues are built before startExecutor because each executor is constructed over one of
		// them and the add methods also write to them directly.
		backgroundQueue = new LinkedBlockingQueue<Runnable>(); 
		foregroundQueue = new LinkedBlockingQueue<Runnable>(); 
		startExecutor();
		Utilities.LogI("[9.0] GGThreadPoolStarted with "+CORE_POOL_SIZE+" core threads");
	}
	
	
	/**
	 * The instance, its queues and its threads are created on the first call; later calls return
	 * the same object.
	 */
	public static GGThreadPoolManager getInstance()
	{
		if(poolMan == null)
		{
			poolMan = new GGThreadPoolManager();
		}
		return poolMan;
	}
	
	//Pauses both executors.
	public void pause() 
	{
		backgroundExecutor.pause();
		foregroundExecutor.pause();
		Utilities.LogI("[9.0.0] Pausing Background Pool Queue size: "+backgroundQueue.size()+"Pausing.Foreground Pool Queue size: "+foregroundQueue.size());
	}
	
	//Resumes both executors.
	public void resume() 
	{
		Utilities.LogI("[9.0.0] Resuming."+"Background Pool Queue size: "+backgroundQueue.size()+"Resuming.Foreground Pool Queue size: "+foregroundQueue.size());
		backgroundExecutor.resume();
		foregroundExecutor.resume();
	}
	
	private void startExecutor()
	{
		backgroundExecutor = new BackgroundExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, backgroundQueue);
		RejectedExecutionHandler backgroundRejectionHandler = new RejectedExecutionHandler() {

		    @Override
		    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
		    {
		    	if(poolMan.isBackgroundPoolRunning())
		    	{
		    		// A rejected task is appended straight to the queue, bypassing execute; the
		    		// prestarted core threads are what take it from there.
		    		backgroundQueue.add(r);
		    		Utilities.LogI("[9.1.0] Background Rejected");
		    	}
		    	Utilities.LogI("[9.1.1] Background Pool Not Running");
		    }
		};
		backgroundExecutor.setRejectedExecutionHandler(backgroundRejectionHandler);
		// Prestarting the core threads matters because tasks added straight to the queue do not
		// start workers the way execute does.
		backgroundExecutor.prestartAllCoreThreads();
		foregroundExecutor = new ForegroundExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, foregroundQueue);
		RejectedExecutionHandler foregroundRejectionHandler = new RejectedExecutionHandler() 
		{
			@Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
            {
                if(poolMan.isForegroundPoolRunning())
                {
                	foregroundQueue.add(r);
                }
            }
		};
		foregroundExecutor.setRejectedExecutionHandler(foregroundRejectionHandler);
		foregroundExecutor.prestartAllCoreThreads();
	}
	
	//checks if the BackgroundPool is still running
	public boolean isBackgroundPoolRunning()
	{
		return backgroundExecutor.isRunning();
	}
	
	//checks if the ForegroundPool is still running
	public boolean isForegroundPoolRunning()
	{
		return foregroundExecutor.isRunning();
	}
	
	//adds the task to the foregroundPool
	public  void addForegroundTask(GGTask task)
	{
		
		if(task!=null)
		{
			if(task instanceof AdRequestTask || task instanceof UnitDownloadTask)
			{
				// While paused, a UnitDownloadTask is queued to run after resume, but an
				// AdRequestTask is neither queued nor run, so its listener is not called.
				if(foregroundExecutor.isPaused())
				{
					if(task instanceof UnitDownloadTask)
					{
						foregroundQueue.add(task);
						Utilities.LogI("[9.5.0]"+"Foreground Pool Queue size:"+foregroundQueue.size());
					}
				}
				else
				{
					foregroundExecutor.execute(task);
				}
			}
		}
	}
	
	//adds the task to the backgroundPool
	public void addBackgroundTask(GGTask task)
	{
		// A null task fails both instanceof checks and is ignored, as is any other task type.
		if(task instanceof InitTask || task instanceof ReportEventTask)
		{
			if(backgroundExecutor.isPaused())
	        {
				backgroundQueue.add(task);
				Utilities.LogI("[9.5.1]"+"Background Pool Queue size:"+backgroundQueue.size());
	        }
	        else
	        {
	        	backgroundExecutor.execute(task);
	        }
		}
	}
	
 }
