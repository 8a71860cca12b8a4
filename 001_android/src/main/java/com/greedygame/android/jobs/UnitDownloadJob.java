/*
 * Downloads one unit asset to local storage as a queued job. The constructor resolves the asset
 * URL through GreedyAPI.nativeDelivery for the given theme and unit. onRun saves the asset at the
 * singleton's local path for that unit and keeps NetworkHandler's result in statusCode. The inner
 * DownloadListener receives the completion, raises DownloadJob's shared unit counter and tells the
 * unit listener true. Download exceptions are logged and not rethrown.
 */
package com.greedygame.android.jobs;

import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UnitDownloadJob extends GGJob
{




	/**
	 * Passed to nativeDelivery and kept; onRun does not read it.
	 */
	private  boolean isDownloadByPath;


	@Override
	public void onAdded() {
	}

	private String unitId = null;
	private DownloadJob.UDInterfaceJob unitDInterface = null;
	public interface UnitDownloadListenerInterface
	{

		void onDone(boolean status);

	}

	//For Download job, URl is the asset url.
	private String url = null;

	public UnitDownloadJob(String unit,String inComingTheme,boolean isDownloadByPath, DownloadJob.UDInterfaceJob unitDListener,Params param) throws UnsupportedEncodingException
	{
		super(GreedyAPI.nativeDelivery(inComingTheme, unit, isDownloadByPath),param);
		this.isDownloadByPath =  isDownloadByPath;
		this.unitId =unit;
		this.unitDInterface = unitDListener;

	}

	@Override
	public void onRun() throws Throwable {
		try
		{
			GGLogger.getLogger().i("[3.2] DownloadTask with units = " + DownloadJob.unitCount+" and theme ="+inComingTheme);

			// Download the unit to its local path.
			try
			{
				NetworkHandler netHandler = new NetworkHandler();
				DownloadListener _dListener = new DownloadListener();
				String out = GlobalSingleton.getInstance().getUnitLocalPath(unitId);
				url = getAPI().url;	                
				// The handler's return value becomes the job's statusCode.
				statusCode = netHandler.download(getAPI().url,out,_dListener);

			}
			catch (FileCorruptException e)
			{
				GGLogger.getLogger().e("[3.3] Mismatch in file length. Retrying..",e);
			}
			catch (IOException e) {
				GGLogger.getLogger().e("[3.4] IOException while downloading.",e);
			}
		}
		catch (Exception e)
		{
			GGLogger.getLogger().e("[3.5] Exception DownloadTask",e);
		}
	}

	@Override
	protected void onCancel() {
	}


	public class DownloadListener implements NetworkHandler.FileDownloadInterface
	{

		@Override
		public void progress(float progress) {
		}

		@Override
		public void onDone() {
			// The count lives in DownloadJob as a static field, so every unit job adds to the same
			// total.
			DownloadJob.unitDownloadCount++;
			unitDInterface.onDone(true);
			GGLogger.getLogger().i(String.format("[10.4]Units Downloaded = %s", Integer.toString(DownloadJob.unitDownloadCount)));
		}


	}
}
