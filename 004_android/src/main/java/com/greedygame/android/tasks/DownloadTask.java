/*
 * Downloads the image for each unit of the current theme one after another into its local path,
 * after removing any existing theme folder. It reports start, progress, completion and
 * cancellation to the listener. The loop and the inner DownloadListener share totalUnits and
 * unitDownloaded, so progress for the whole batch is computed from how many units have finished
 * plus the fraction reported for the current one.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.ads_native.FileCorruptException;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.IOException;

/***
 * This task downloads the images specified by the units from the server.
 * It reports to its callback {@link DownloadListenerInterface}
 */
public class DownloadTask extends AsyncTask<String[], Void, Boolean>
{
	private String gameId						= null;
	private Activity launcherActivity			= null;
	private boolean isDownloadByPath			= true;

	/***
	 * This interface is used to handle the response from the {@link DownloadTask}
	 */
	public interface DownloadListenerInterface
	{
		public void onStart();
		public void onDone(boolean success);
		public void onCancelled();
		public void onProgress(float unitProgress);
	}

	private DownloadListenerInterface ggListner = null;

	/***
	 * Constructor
	 * 
	 * @param _launcherActivity
	 * @param _gameId
	 * @param _isDownloadByPath
	 * @param _ggListner
	 */
	public DownloadTask(Activity _launcherActivity, String _gameId, boolean _isDownloadByPath, DownloadListenerInterface _ggListner)
	{
		gameId									= _gameId;
		launcherActivity						= _launcherActivity;
		isDownloadByPath						= _isDownloadByPath;

		ggListner								= _ggListner;
	}

	@Override
	protected Boolean doInBackground(String[]... unitsArr)
	{
		try
		{
			// Called from doInBackground, so the listener's onStart runs on the background thread,
			// unlike onDone.
			ggListner.onStart();

			String[] _units						=unitsArr[0];
			totalUnits							=_units.length;
			Utilities.LogD("[3.2] DownloadTask with units = "+totalUnits);

			String inComingTheme				= GreedyGlobals.getInstance().getTheme();
			File themeFolder					= new File(GreedyGlobals.getInstance().getThemeLocalPath(inComingTheme));
			// The whole theme folder is deleted before any unit is fetched. A failed delete throws
			// and ends the task with false.
			if(themeFolder.exists())
				Utilities.delete(themeFolder);

			for(int i=0; i<_units.length; i++)
			{
				GreedyAPI.API api				= GreedyAPI.apiDelivery(gameId, inComingTheme, _units[i], GreedyGlobals.getInstance().getRandom(), isDownloadByPath, false);

				try
				{
					NetworkHandler netHandler 		= new NetworkHandler(launcherActivity);
					DownloadListener _dListener		= new DownloadListener();
					netHandler.download(api.url, GreedyGlobals.getInstance().getUnitLocalPath(_units[i]), _dListener);
				}
				catch (FileCorruptException e)
				{
					// retry the same unit
					i--;
					unitDownloaded--;
					Utilities.LogE("[3.3] Mismatch in file length. Retrying..", e);
				}
				catch (IOException e)
				{
					// Any other I/O error stops the whole batch, leaving earlier units on disk.
					Utilities.LogE("[3.4] IOException while downloading.", e);
					return false;
				}

				// Cancellation is checked only after each unit's download call returns.
				if(isCancelled())
					return false;

				unitDownloaded++;
			}
			return true;
		}
		catch (Exception e)
		{
			Utilities.LogE("[3.5] Exception DownloadTask", e);
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		try
		{
			Utilities.LogD(String.format("[3.6] DownloadTask.onPostExecute success = %s", success));
			// Exceptions thrown by the listener are caught here and only logged.
			ggListner.onDone(success);
		}
		catch (Exception e)
		{
			Utilities.LogE("[3.7] Exception DownloadTask", e);
		}
	}

	protected void onCancelled()
	{
		ggListner.onCancelled();
	}



	/**
	 * Written by the background loop and read by DownloadListener during each download's progress
	 * callbacks.
	 */
	private int totalUnits		= 0;
	private int unitDownloaded	= 0;
	class DownloadListener implements NetworkHandler.FileDownloadInterface
	{
		@Override
		public void progress(float unitProgress)
		{
			float progressValue			= 0;
			// Guards the division while totalUnits is still 0. For example, with 4 units, 1 done
			// and a unitProgress of 0.5, the value is (1.5*100)/4 = 37.5.
			if(totalUnits > 0)
				progressValue			= ((unitDownloaded + unitProgress) * 100) / totalUnits;

			ggListner.onProgress(progressValue);
		}
	}
}
