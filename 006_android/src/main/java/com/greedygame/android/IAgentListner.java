package com.greedygame.android;

public interface IAgentListner {
	/**
	 * This is the Starting Callback of the Libarary if you wanted to use.
	 * 
	 * @param iNIT_EVENT
	 *            : result of the initialisation
	 */
	public void onInit(GreedyGameAgent.OnINIT_EVENT iNIT_EVENT);

	/**
	 * This Callback is called when the Ads are Downloaded to the DEvice..
	 * 
	 * @param Status
	 *            : Boolean to check if the Ads are Downlaoded successfully
	 */
	public void onDownload(boolean Status);

	/**
	 * Callback will be called with status % of the download
	 * 
	 * @param PERCENTAGE
	 *            : Float with Percentage of the Overall Downloads.
	 */
	public void onProgress(float PERCENTAGE);
}
