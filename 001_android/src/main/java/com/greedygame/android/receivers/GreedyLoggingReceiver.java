/*
 * Switches file logging on and off at runtime through broadcasts. On "logon" the directory and
 * file name are read from extras and file writes are enabled. On "logoff" writes are disabled and
 * the file is closed. All of this state lives in the shared GGLogger instance, so it affects
 * logging across the whole process.
 */
package com.greedygame.android.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.greedygame.android.logger.GGLogger;

import java.io.File;

/**
 * 13 - BroadCast Events
 *
 * 13.0-> Checking Intent
 * 13.3-> Errors
 *
 */
@SuppressLint("NewApi")
public class GreedyLoggingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.getLogger().i("[13.0] get Custom Receiver");
        try {
            if (intent == null)
                return;

            String action = intent.getAction();

            if (action.equals("com.greedygame.logon")) {
                // A missing "path" extra clears the stored path by passing null.
                if( intent.getStringExtra("path")!=null){
                    GGLogger.getLogger().setFilePath(intent.getStringExtra("path"));
                }else{
                    GGLogger.getLogger().setFilePath(null);
                }

                if(intent.getStringExtra("filename")!=null){
                    // Only the last name segment is kept, so "logs/run1.txt" becomes "run1.txt"
                    // and the directory comes only from the path extra.
                    GGLogger.getLogger().refreshLogFile(new File(intent.getStringExtra("filename")).getName());

                }else{
                    // Without a filename the path is set to null again, which overrides any path
                    // stored just above.
                    GGLogger.getLogger().setFilePath(null);
                }
                GGLogger.getLogger().setFileWriteEnabled(true);
                GGLogger.getLogger().i("Starting logfile");
            } else if (action.equals("com.greedygame.logoff")) {
                GGLogger.getLogger().i("Stopping logfile");
                // Writes are switched off before the file is closed.
                GGLogger.getLogger().setFileWriteEnabled(false);
                GGLogger.getLogger().closeLogFile();

            }
        } catch (Exception e) {
            GGLogger.getLogger().e("[13.3]"+e.toString(), e);
        }

    }
}
