package com.greedygame.android;

import java.util.ArrayList;

/**
 * unAvailablePermissions fires during agent construction; onInit fires once per accepted init;
 * onProgress and onDownload follow only for CAMPAIGN_FOUND, while CACHED gets onProgress(100)
 * alone.
 */
public interface IAgentListner {

	/**
	 * This API is called to notify the listener of the result of the init post api
	 * @param initEvent
	 */
	public void onInit(GreedyGameAgent.OnINIT_EVENT initEvent);
	
	
	/**
	 * On downloading campaign, progress to be shown by this callback 
	 * type: float
	 */
	public void onProgress(float progress);
	

	/**
	 * onDownload is called to notify the listeners in the end of Download 
	 * along with info of if download was successful or not
	 */
	public void onDownload(boolean success);

	/**
	 * this callback bubbles back to the caller the list of permissions that are not granted
	 * (from amongst Location, External Storage, Accounts and Phone State)
	 * Expected usage of this is to notify the caller so he can ask GG to init
	 * again when one or more permissions are now available 
	 */
	public void unAvailablePermissions(ArrayList<String> permissionRequired);
}
