/*
 * Lazily creates one shared job manager bound to GreedyGameAgent.gameActivity, so that field must
 * be set before the first getInstance call.
 */
package com.greedygame.android.jobqueue;

import android.content.Context;

import com.greedygame.android.GreedyGameAgent;
import com.path.android.jobqueue.JobManager;

public class GreedyJobManager extends JobManager{

	private GreedyJobManager(Context context) {
		super(context);
	}

	private static GreedyJobManager mInstance = null;
	
	
	public static GreedyJobManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new GreedyJobManager(GreedyGameAgent.gameActivity);
		}
	
		return mInstance;
	}

}
