/*
 * Listens for the apipath broadcast and, when it carries a non-null "apipath" string extra, saves
 * that value through StorageSingleton. Broadcasts with any other action are ignored, and any
 * exception is logged under the 13.3 tag instead of being thrown.
 */
package com.greedygame.android.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.StorageSingleton;
import com.greedygame.android.logger.GGLogger;

/**
 * 13 - BroadCast Events
 *
 * 13.0-> Checking Intent
 * 13.3-> Errors
 *
 */
@SuppressLint("NewApi")
public class GreedyAPIPathReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.getLogger().i("[13.0] get Custom Receiver");
        try {
            if (intent == null)
                return;

            String action = intent.getAction();

            // A null action makes equals throw, and the catch below logs it.
            if (action.equals("com.greedygame.apipath")) {
                if( intent.getStringExtra("apipath")!=null){
                    // The storage helper is built from the agent's static game activity, not from
                    // the context passed to onReceive.
                    StorageSingleton storage=new StorageSingleton(GreedyGameAgent.gameActivity);
                    storage.setAPIPath(intent.getStringExtra("apipath"));
                }
            }
        } catch (Exception e) {
            GGLogger.getLogger().e("[13.3]"+e.toString(), e);
        }

    }
}
