/*
 * Answers debug-viewer broadcasts. processAction reads the cmd extra and decides whether the
 * intent is meant for this app. It applies the command to shared preferences, the Logger or
 * GreedyGameAgent's debug flag, then broadcasts an acknowledgement back to the sender's package.
 * The preference helper and logger are static fields filled in by getInstance and the constructor,
 * so getInstance must run before any command is processed. Logging state lives in two preferences:
 * is_debug_logging mirrors the logger's debug output, while log_enabled tracks whether a log file
 * is being written and gates stopLogging and startLogging.
 */
package com.greedygame.android.receivers;

import android.content.Intent;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.FileUtils;

/**
 * <p>
 * <p>
 * <pre>
 * All the commands for debug viewer is handled here
 *
 * The following commands are supported.
 *
 * 1) Turn on/off internal logging
 * 2) Set API base path
 * 3) Get the current API base path and let debug viewer know about it
 * 4) Get the current SDK version
 * 5) Get the current app status: internal logging enabled/disabled and debug campaign status
 * 6) To let debug viewer know if the current loaded application on a device is using GreedyGame SDK
 * 7) Turn debugging on/off
 * 8) Sending current debug status the let debug viewer know
 *
 * to add custom commands please add an case to the switch statement and perform the task
 * </pre>
 */
public class BroadcastCommandManager {
    private static BroadcastCommandManager mCommandManager;
    private static SharedPrefHelper mPrefHelper;
    private static Logger logger;

    private BroadcastCommandManager() {
        logger = Logger.getLogger();
    }

    /**
     * Lazy singleton with no locking; the preference helper is fetched before construction so
     * every instance method can use it.
     */
    public static BroadcastCommandManager getInstance() {
        if (mCommandManager == null) {
            mPrefHelper = SharedPrefHelper.getSharedPrefHelper();
            mCommandManager = new BroadcastCommandManager();
        }

        return mCommandManager;
    }

    private void setApiPath(String apiPath) {
        mPrefHelper.add("api_path", apiPath);

    }

    private String getApiPath() {

        // Falls back to the built-in base URL until a set_api_base command has stored a value.
        return mPrefHelper.getPrefs("api_path", "http://api.sdk.example/v1.5");

    }

    public void processAction(Intent intent) {
        String command = intent.getStringExtra("cmd");

        // Discovery is answered by every app that receives it; any other command is answered only
        // when its to extra equals this package name, ignoring case. This test ignores case but
        // the switch below does not, so a cmd of DISCOVERY passes here, reaches the default branch
        // and still gets an acknowledgement.
        if (command.equalsIgnoreCase("discovery")||SDKConstants.getInstance().getPackageName().equalsIgnoreCase(intent.getStringExtra("to"))) {

            // The acknowledgement swaps from and to and echoes the request command and id so the
            // viewer can pair reply with request. It always carries the SDK version.
            Intent ackIntent = new Intent();
            ackIntent.putExtra("cmd", "ack");
            ackIntent.putExtra("from", SDKConstants.getInstance().getPackageName());
            ackIntent.putExtra("to", intent.getStringExtra("from"));
            ackIntent.putExtra("requestcmd", intent.getStringExtra("cmd"));
            ackIntent.putExtra("sdkv", "8.2");
            ackIntent.putExtra("id",intent.getStringExtra("id"));

            logger.i("Before switch");
            switch (command) {

                // A value other than on or off changes nothing and leaves the acknowledgement
                // without a success extra.
                case "log":
                    String value = intent.getStringExtra("value");
                    if (value.equalsIgnoreCase("off")) {

                        //Setting the SharedStatus
                        mPrefHelper.add("is_debug_logging", false);
                        logger.setDebugLog(false);
                        boolean isSuccess = stopLogging();
                        ackIntent.putExtra("success", isSuccess);
                        logger.i("[10.0.1] GG logger log turned OFF");
                    } else if (value.equalsIgnoreCase("on")) {

                        //Setting the SharedStatus
                        mPrefHelper.add("is_debug_logging", true);
                        logger.setDebugLog(true);
                        String path = intent.getStringExtra("path");
                        String filename = intent.getStringExtra("filename");

                        // A new path first switches the logger to a generated file name; a
                        // filename in the same command then replaces that name, so with both
                        // present the file gets the given name in the new directory.
                        if (!TextUtils.isEmpty(path)) {
                            setLogFilePath(path);
                        }

                        if (!TextUtils.isEmpty(filename)) {
                            refreshLogFile(filename);
                        }

                        // Reports true only if file logging was off before; when it was already
                        // on, the logger is restarted but false is sent back.
                        boolean isSuccess = startLogging();
                        ackIntent.putExtra("success", isSuccess);
                        logger.i("[10.0.1] Internal logger log turned ON");
                    }

                    break;

                // The value is stored as given and success is always true; only later reads
                // through getApiPath see it.
                case "set_api_base":
                    String apiPath = intent.getStringExtra("value");
                    setApiPath(apiPath);
                    ackIntent.putExtra("success", true);
                    logger.i("[10.0.1] API base changed");
                    break;

                case "get_api_base":

                    ackIntent.putExtra("value", getApiPath());
                    logger.i("[10.0.1] API base sent ");

                    break;

                case "get_sdkv":
                    ackIntent.putExtra("value", "8.2");
                    logger.i("[10.0.1] SDK version sent");
                    break;

                case "app_status":
                    // logstatus reports log_enabled, the file-writing state, not is_debug_logging.
                    ackIntent.putExtra("logstatus", mPrefHelper.getPrefs("log_enabled", false));
                    ackIntent.putExtra("debug_status",GreedyGameAgent.getInstance().isDebugCampaign);
                    logger.i("[10.0.1] App status reported");
                    break;

                case "discovery":
                    logger.i("[10.0.1] Discovery response sent");
                    break;
                // Where default sits among the cases does not affect matching, and every case ends
                // in break, so none falls through.
                default:
                    logger.i("switch default");
                    break;

                case "set_debug":
                    String debugStatus = intent.getStringExtra("value");
                    // Any value other than on, in any case, turns debug campaigns off.
                    GreedyGameAgent.getInstance().isDebugCampaign = debugStatus.equalsIgnoreCase("on");
                    ackIntent.putExtra("success",true);
                    logger.i("[10.0.1] Setting debug status : "+ GreedyGameAgent.getInstance().isDebugCampaign);
                    break;

                case "get_debug":
                    ackIntent.putExtra("value", GreedyGameAgent.getInstance().isDebugCampaign);
                    logger.i("[10.0.1] Debug status reported");
                    break;

            }

            // Limiting the broadcast to the sender's package means only the requesting viewer
            // receives the reply.
            ackIntent.setPackage(intent.getStringExtra("from"));
            ackIntent.setAction("com.greedygame.broadcast");
            GreedyGameAgent.getAppContext().sendBroadcast(ackIntent);
            logger.i("[10.0.2] Sending acknowledgement broadcast for " + ackIntent.getStringExtra("requestcmd"));
        }else{
            logger.i("Command Not equal returning "+SDKConstants.getInstance().getPackageName()+" and "+intent.getStringExtra("to"));
        }
    }


    /**
     * Returns false without touching the logger when file logging is already off; otherwise it
     * clears the flag, stops file writes and returns whether closing the file succeeded.
     */
    private boolean stopLogging() {

        if (mPrefHelper.getPrefs("log_enabled", false)) {
            logger.i("[10.1.1] Stopping logfile");
            mPrefHelper.add("log_enabled", false);
            logger.setFileWriteStatus(false);
            return logger.closeLogFile();
        }
        return false;
    }

    /**
     * Saves the directory, then starts a freshly generated file name in it and saves that name
     * too, so later restarts reopen the same file.
     */
    private void setLogFilePath(String path) {
        logger.i("[10.2.1] File path changed " + path);
        mPrefHelper.add("log_path", path);
        logger.setFilePath(path);
        String newLogFile = FileUtils.getNewLogFile();
        mPrefHelper.add("log_filename", newLogFile);
        logger.refreshLogFile(newLogFile);
    }

    /**
     * A null or empty name gets a generated one from FileUtils; either way the chosen name is
     * persisted before the logger switches to it.
     */
    private void refreshLogFile(String filename) {
        if (TextUtils.isEmpty(filename)) {
            String newLogFile = FileUtils.getNewLogFile();
            mPrefHelper.add("log_filename", newLogFile);
            logger.refreshLogFile(newLogFile);
        } else {
            mPrefHelper.add("log_filename", filename);
            logger.refreshLogFile(filename);
        }
    }

    private boolean startLogging() {
        if (!mPrefHelper.getPrefs("log_enabled", false)) {
            //Setting SharedPref for log file status
            mPrefHelper.add("log_enabled", true);
            logger.setFileWriteStatus(true);
            logger.startLogging();
            logger.i("[10.3.1] Starting logfile");
            return true;
        }
        // Already on: reopen the file that a new path or file name closed.
        logger.startLogging();
        return false;
    }
}
