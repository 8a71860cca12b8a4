/*
 * Operations the agent exposes: campaign id and path lookup, initialisation, version, debug flags
 * and custom events.
 */
package com.greedygame.android.agent;

interface IGreedyGameInterface {

	String activeCampaign();  //returns the active theme id
	String getActivePath(); //The path where theme's artifacts are stored
	void init();
	String getVersion(); // returns Version.
	void setDebugCampaign(boolean value); //Debug campaign flag
	void setDebugLog(boolean value); //Logging
	void onCustomEvent(String eventname);
}
