/*
 * Fixed logging values: buffer size, shutdown marker message, default tag, and the log file
 * prefix, extension, directory and default file name.
 */
package com.greedygame.android.constants;

public class LoggerConstants {

    public static final int LOG_BUFFER_SIZE = 1000;

    public static final String LOG_SHUTDOWN_MSG = "GG_SHUTDOWN_PILL";

    public static final String DEFAULT_TAG = "GreedyGameAgent";

    public static final String LOG_FILE_PREFIX  = "Log";
    public static final String LOGFILE_EXT = ".log";
    public static final String DEFAULT_LOG_PATH = "/logs/";

    public static final String DEFAULT = "default.txt";
}
