/*
 * Public entry points for floating head ads: fetching one for a zone with default placement, at a
 * given position or with an entry animation, removing every head ad, and pointing the ad layer at
 * the activity now on top. Each fetch declares the checked AgentInitNotCalledException, so callers
 * must catch or rethrow it.
 */
package com.greedygame.android.ads_head;

import android.app.Activity;

import com.greedygame.android.exceptions.AgentInitNotCalledException;

public interface IFloatAdInterface {

	/**
	 * Calling this will fetch an AdHead for the given zone
	 * 
	 * @param zoneId
	 *            : String value to indicate the ZoneID of the AD that we want
	 *            to serve
	 * @throws AgentInitNotCalledException
	 */
	public abstract void fetchHeadAd(String zoneId)
			throws AgentInitNotCalledException;

	/**
	 * 
	 * @param zoneId
	 *            : String value to indicate the ZoneID of the AD that we want
	 *            to serve
	 * @param x
	 *            : int value for the x position
	 * @param y
	 *            : int value for the y position
	 * @throws AgentInitNotCalledException
	 */
	public abstract void fetchHeadAd(String zoneId, int x, int y)
			throws AgentInitNotCalledException;

	/**
	 * 
	 * @param zoneId
	 *            : String value to indicate the ZoneID of the AD that we want
	 *            to serve
	 * @param animate
	 *            : specify whether to animate the head when it is added to the
	 *            screen
	 * @throws AgentInitNotCalledException
	 */
	public abstract void fetchHeadAd(String zoneId, boolean animate)
			throws AgentInitNotCalledException;

	/**
	 * This will remove all the HeadAds.
	 */
	public abstract void removeAllHeadAd();

	/**
	 * @param act
	 *            : This is a method to set the corrent activity which is the
	 *            top one of the Stack. This can be called when ever the
	 *            activity is changed in the Stack.
	 */
	public abstract void setActivity(Activity act);

}
