/*
 * Fans a set of unit downloads out to the foreground pool, one UnitDownloadTask and callback
 * object per unit, and turns their completion callbacks into progress percentages or a final done
 * signal for the caller's listener. The unit total and downloaded count are static, so every
 * DownloadTask instance shares them and constructing a new one resets them.
 */
package com.greedygame.android.tasks;

import android.annotation.SuppressLint;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.poolmanager.GGThreadPoolManager;

import java.io.UnsupportedEncodingException;

/**
 * Starts a UnitDownloadTask for every unit on the foreground pool.
 * Reports progress to the listener and notifies it when every unit is downloaded.
 *
 */
@SuppressLint("NewApi")
public class DownloadTask {

	private String[] units = null;
	private DownloadListenerInterface ggListner = null;
	
	static int unitCount;
	static int unitDownloadCount;
	private boolean isDownloadByPath = true;
	private String inComingTheme = null;

	public DownloadTask(String[] _units , GreedyGameAgent.FETCH_TYPE _fetchType,
			DownloadListenerInterface _ggListner) 
	{

		units = _units;
		ggListner = _ggListner;
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
		// A null array throws NullPointerException here.
		unitCount = units.length;
		unitDownloadCount = 0;
		
		// Any fetch type other than DOWNLOAD_BY_ID leaves downloads by path, the default.
		if(_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_ID)
			isDownloadByPath = false;
		else if(_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_PATH)
			isDownloadByPath = true;
	}

	/*
	 * Interface Class to implement the contracts of DownloadTask
	 */
	public interface DownloadListenerInterface {
		void onDone(boolean success);
		void onProgress(float percent);
	}

	class UDInterface implements UnitDownloadTask.UnitDownloadListenerInterface 
	{

		@Override
		public void onDone(boolean success) {
			// Only reads the shared counter; when it equals the total the caller gets onDone with
			// the success flag of the unit reporting at that moment, otherwise a percentage, e.g.
			// 1 of 4 downloaded gives 25.0.
			if(unitCount == unitDownloadCount)
			{
				ggListner.onDone(success);
				//Enabling Download Event Report
				if(GlobalSingleton.getInstance().getDownloadEventFlag())
				{
					RecordDurationSingleton.getInstance().downloadComplete();
					Utilities.LogI("[2.3.4] "+"DownloadEventReportTask ");
				}
				Utilities.LogI("[3.1.4] "+"unitCount ="+unitCount+"downloaded = "+unitDownloadCount);
			}
			else
			{
				ggListner.onProgress((unitDownloadCount*100f)/unitCount);
				Utilities.LogI("[3.1.3] "+"unitCount ="+unitCount+"downloaded = "+unitDownloadCount);
			}
		}
	}
	
	public void execute() throws UnsupportedEncodingException{

		UnitDownloadTask unitDownloadTask = null;
		UDInterface unitDInterface = null;
		GGThreadPoolManager poolMan = GGThreadPoolManager.getInstance();

		// An empty array submits nothing, so the listener is never called.
		for(int i =0; i<units.length;i++)
		{
			unitDownloadTask = null;
			unitDInterface = new UDInterface();
			unitDownloadTask = new UnitDownloadTask(units[i],inComingTheme,isDownloadByPath,unitDInterface);
			poolMan.addForegroundTask(unitDownloadTask);
		}
	}
}
