/*
 * Success and failure outcome of the init request, implemented by the agent.
 */
package com.greedygame.android.agent;

	public interface InitListener {
	
	void onSuccess();
	void onError();
}
