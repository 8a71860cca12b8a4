/*
 * Callbacks a host app implements to learn how library start-up ended, whether the ad download
 * succeeded and how far the overall download has got, as a percentage.
 */
package com.greedygame.android;

public interface IAgentListner {
	/**
	 * This is the Starting Callback of the Libarary if you wanted to use.
	 * 
	 * @param initEvent
	 *            : result of the initialisation
	 */
	public void onInit(GreedyGameAgent.OnINIT_EVENT initEvent);

	/**
	 * This Callback is called when the Ads are Downloaded to the DEvice..
	 * 
	 * @param success
	 *            : Boolean to check if the Ads are Downlaoded successfully
	 */
	public void onDownload(boolean success);

	/**
	 * Callback will be called with status % of the download
	 * 
	 * @param progress
	 *            : Float with Percentage of the Overall Downloads.
	 */
	public void onProgress(float progress);
}
