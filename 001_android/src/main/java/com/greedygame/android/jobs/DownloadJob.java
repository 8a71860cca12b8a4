/*
 * Splits a theme download into one UnitDownloadJob per unit, all queued on GreedyJobManager. Their
 * completion callbacks become overall progress and a final done signal for one
 * DownloadListenerInterface. The unit total and completed count are static, so all DownloadJob
 * instances share them and each new one resets them.
 */
package com.greedygame.android.jobs;

import android.annotation.SuppressLint;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.logger.GGLogger;
import com.path.android.jobqueue.Params;

import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi") 
public class DownloadJob {
	
	private String[] units = null;
	static int unitCount;
	static int unitDownloadCount ;
	private boolean isDownloadByPath = true;
	private String inComingTheme = null;
	private DownloadListenerInterface ggListner =null;
	
	public DownloadJob(String[] _units, GreedyGameAgent.FETCH_TYPE fetchType, DownloadListenerInterface downloadListernerInterface) {
		units = _units;
		ggListner = downloadListernerInterface;
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
		
		unitCount = units.length; 
		unitDownloadCount = 0;
		
		// Any other fetch type keeps the default of downloading by path.
		if(fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_ID){
			isDownloadByPath = false;
		} else if(fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_PATH){
			isDownloadByPath = true;
		}
	}
	
	class UDInterfaceJob implements UnitDownloadJob.UnitDownloadListenerInterface {

		@Override
		public void onDone(boolean success) {
			
			// Equal counts mean every unit has reported; otherwise progress is a percentage, for
			// example 2 of 5 units gives 40.0.
			if (unitCount == unitDownloadCount) {
				
				ggListner.onDone(success);
				// The download-complete duration is recorded only when the global download event
				// flag is set.
				if (GlobalSingleton.getInstance().getDownloadEventFlag()) {
					RecordDurationSingleton.getInstance().downloadComplete();
					GGLogger.getLogger().i("[2.3.4] DownloadEventReportTask ");
				}
				GGLogger.getLogger().i("[3.1.4] unitCount =" +unitCount+ "downloaded = " + unitDownloadCount);
			} else {
				ggListner.onProgress( (unitDownloadCount *100.0f )/unitCount);
				GGLogger.getLogger().i("[3.1.3] unitCount =" +unitCount+ "downloaded = " + unitDownloadCount);
			}
		
		}

	}
	
	public interface DownloadListenerInterface {		
		void onProgress(float f);
		void onDone(boolean isDone);
	}
	
	public void execute() throws UnsupportedEncodingException {
		for(int i = 0; i < units.length; i++) {
			UnitDownloadJob unitDownloadJob = null;
			UnitDownloadJob.UnitDownloadListenerInterface unitDInterface   = new UDInterfaceJob();
			// Priority 10, not persisted across restarts, and the job waits until a network is
			// available.
			Params param = new Params(10);
			param.setPersistent(false);
			param.setRequiresNetwork(true);
			unitDownloadJob = new UnitDownloadJob(units[i], inComingTheme, isDownloadByPath, unitDInterface,param);
			GreedyJobManager.getInstance().addJob(unitDownloadJob);
		}
	}

}
