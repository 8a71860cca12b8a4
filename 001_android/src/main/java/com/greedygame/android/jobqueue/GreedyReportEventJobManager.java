/*
 * Provides a single job manager for report events. The id "report" keeps it separate from the
 * general queue, and GGReportEventJobSerializer makes its persisted jobs store their API as
 * key/value pairs. GreedyGameAgent.gameActivity must be set before first use.
 */
package com.greedygame.android.jobqueue;

import android.content.Context;

import com.greedygame.android.GreedyGameAgent;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

public class GreedyReportEventJobManager extends JobManager {

	public GreedyReportEventJobManager(Context context, Configuration c) {
		super(context, c);
	}
	private static GreedyReportEventJobManager mInstance = null;
	

	public static GreedyReportEventJobManager getInstance()
	{
		if(mInstance == null)
		{
			Configuration.Builder b = new Configuration.Builder(GreedyGameAgent.gameActivity);
			b.jobSerializer(new GGReportEventJobSerializer());
			b.id("report");
			mInstance = new GreedyReportEventJobManager(GreedyGameAgent.gameActivity,b.build());
		}

		return mInstance;
	}
}
