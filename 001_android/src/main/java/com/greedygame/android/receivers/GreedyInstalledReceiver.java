/*
 * Runs a two-way handshake over broadcasts. A "getack" request makes this app reply with an "ack"
 * broadcast that holds its own package name and a hard-coded SDK version string. An incoming "ack"
 * is only written to the log.
 */
package com.greedygame.android.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.greedygame.android.logger.GGLogger;

/**
 * 13 - BroadCast Events
 *
 * 13.0-> Checking Intent
 * 13.3-> Errors
 *
 */
@SuppressLint("NewApi")
public class GreedyInstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.getLogger().i("[13.0] get Custom Receiver");
        try {
            if (intent == null)
                return;

            String action = intent.getAction();

            if (action.equals("com.greedygame.getack")) {
                GGLogger.getLogger().i("GETTING BACK INTENT : packname : sdk");
                // The reply is an implicit broadcast with no target package, so every receiver
                // registered for the ack action can read it.
                Intent in = new Intent();
                in.setAction("com.greedygame.ack");
                in.putExtra("packagename", context.getPackageName());
                in.putExtra("sdkv", "7.5.6");
                context.sendBroadcast(in);
            } else if (action.equals("com.greedygame.ack")) {
                intent.getAction();
                // Either extra may be absent, and it is then logged as the text "null".
                String packName = intent.getStringExtra("packagename");
                String sdk = intent.getStringExtra("sdkv");
                GGLogger.getLogger().i("GETTING BACK INTENT " + packName + ": packname " + sdk + ": sdk");
            }
        } catch (Exception e) {
            GGLogger.getLogger().e("[13.3]"+e.toString(), e);
        }

    }
}
