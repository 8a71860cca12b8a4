/*
 * Host callbacks: init outcome, download progress and completion, download failure, and
 * permissions missing at install.
 */
package com.greedygame.android.agent;

import java.util.ArrayList;

/**
 * Listener which the host application should implement to get the callbacks
 * 
 * <p>
 * You must create a class which will implement this interface and pass it
 * to GreedyGameAgent.install
 * 
 */
public interface IAgentListener {
    void onProgress(float p);
    void onInit(GreedyGameAgent.OnInitEvent onInitEvent);
    void onDownload();
    void onError();
    void onPermissionsUnavailable(ArrayList<String> permissions);
}
