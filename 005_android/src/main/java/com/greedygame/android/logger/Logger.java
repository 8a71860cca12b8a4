/*
 * Asynchronous logger: callers put entries on a bounded queue, and one background thread takes
 * them in order. That thread is started when the eagerly built singleton is constructed. It writes
 * each entry to logcat and, when file writing is on, appends it to a log file. A DEBUG entry equal
 * to the sentinel ends the thread and makes later log calls no-ops. The file is opened by
 * startLogging using the path and name set beforehand, and is closed when either of them or the
 * write flag changes.
 */
package com.greedygame.android.logger;

import android.Manifest;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.LoggerConstants;
import com.greedygame.android.helper.PermissionManager;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Logger extends Thread {

    private static final Logger mLogger = new Logger();
    /**
     * Since equality checks only level and message, any DEBUG entry with this exact text also
     * stops the worker.
     */
    private static final Log   SHUTDOWN_REQ = new Log("GG_SHUTDOWN_PILL");
    /**
     * Bounded by LOG_BUFFER_SIZE; log() blocks callers while the queue is full.
     */
    private final BlockingQueue<Log> logQueue = new ArrayBlockingQueue<Log>(LoggerConstants.LOG_BUFFER_SIZE);

    private String mLogFileName;
    private BufferedWriter mLogBufferedWriter;
    private String mFilePath = null;
    private final String TAG = getClass().getSimpleName();
    /**
     * Written by the worker thread and read by calling threads, hence volatile.
     */
    private volatile boolean loggerTerminated;
    private static boolean isDebug;
    private static boolean isFileWriteEnabled;

    private Logger() {
        start();
    }


    @Override
    public void run() {
        Log logRecord;
        try {
            // take blocks until an entry arrives, so the worker idles when the queue is empty.
            while (!(logRecord = logQueue.take()).equals(SHUTDOWN_REQ)) {
                androidLog(logRecord);
                if (isFileWriteEnabled) {
                    writeLogFile(logRecord);
                }
            }
        } catch (final InterruptedException iex) {
            android.util.Log.e("GreedyGameAgent", "Writing to logFile Interrupted " + iex.toString());
        } finally {
            // Set on any exit, so log() stops enqueuing once nothing is left to consume.
            loggerTerminated = true;
        }

    }

    public void setDebugLog(boolean value) {
        isDebug = value;
    }

    /**
     * Disabling closes the writer, but enabling again does not reopen it; startLogging has to be
     * called for file output to resume.
     */
    public void setFileWriteStatus(boolean value) {
        if(value == isFileWriteEnabled)
            return;

        isFileWriteEnabled = value;
        if(!isFileWriteEnabled) {
            closeLogFile();
        }
    }
    private void androidLog(final Log log) {

        switch (log.logType) {
            case ERROR:
                android.util.Log.e("GreedyGameAgent", log.msg);
                break;
            case INFO:
                android.util.Log.i("GreedyGameAgent", log.msg);
                break;
            // Debug entries also go to logcat at info level.
            case DEBUG:
                android.util.Log.i("GreedyGameAgent", log.msg);
                break;
            default:
                break;

        }

    }


    public void i(final String logline) {
        log(LogType.INFO, logline);
    }

    /**
     * Dropped before queuing unless setDebugLog(true) was called.
     */
    public void d(final String logline) {
        if (isDebug) {
            log(LogType.DEBUG, logline);
        }
    }

    public void e(final String logline) {
        log(LogType.ERROR, logline);
    }

    /**
     * Only the exception's message is kept, not its stack trace; a null message appears as "null".
     */
    public void e(final String logline, final Exception e) {
        log(LogType.ERROR, logline + " Exception:" +e.getMessage());
    }

    /**
     * A thread interrupted while blocked on a full queue gets its interrupt flag restored, and an
     * unchecked exception is raised.
     */
    private void log(final LogType logtype, final String logline) {
        if (loggerTerminated) {
            return;
        }
        try {
            logQueue.put(new Log(logtype, logline));
        } catch (final InterruptedException iex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Unexpected interruption from Log");
        }
    }

    public static Logger getLogger() {
        return mLogger;
    }



    /**
     * Creates the log file and opens a buffered writer which can be used
     * to write the logs that happen inside SDK.
     *
     */
    private synchronized void createLogFile() {
        try {
            // Closes any previous writer first, so reopening does not leave it open.
            closeLogFile();

            // setFilePath and setLogFileName are expected to have been called first; the
            // external-write permission decides which storage the file goes on.
            final String fileName = FileUtils.createFile(GreedyGameAgent.getAppContext(), mFilePath, mLogFileName, PermissionManager.getInstance().has(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            final File logFile = new File(fileName);

            final FileWriter logWriter = new FileWriter(logFile.getAbsoluteFile(), true); // true to append the data.
            mLogBufferedWriter = new BufferedWriter(logWriter);

            android.util.Log.i("GreedyGameAgent", "File created under " + fileName);
        } catch (final IOException ioe) {
            android.util.Log.e("GreedyGameAgent", "IO Exception while opening log file" + ioe.toString());
        } catch (final NullPointerException e) {
            android.util.Log.e("GreedyGameAgent", "NPE while creating file for logging" + e.toString());
        }

    }

    /**
     * Writes the SDK logs to the file, uses the buffered writer with which the log is opened.
     * Check {@link Logger#createLogFile}
     *
     * @param log the entry to write
     */
    private synchronized void writeLogFile(final Log log) {
        try {
            if (mLogBufferedWriter != null) {
                mLogBufferedWriter.write(log.toString());
                mLogBufferedWriter.newLine();
                // Flushing after every entry keeps the file current line by line, at the cost of
                // one write per log.
                mLogBufferedWriter.flush();
            }
        } catch (final IOException ioe) {
            android.util.Log.e("GreedyGameAgent", "IO Exception while writing log file");
            android.util.Log.e("GreedyGameAgent", ioe.toString());
            // With the writer cleared, later entries go to logcat only until createLogFile runs
            // again.
            mLogBufferedWriter = null;
        }
    }

    public void setLogFileName(final String logFileName) {
        mLogFileName = logFileName;
    }

    /**
     * Closes the currently open file directly, without any notifications
     */
    public synchronized boolean closeLogFile() {
        try {
            if (mLogBufferedWriter != null) {
                mLogBufferedWriter.close();
            }
            return true;
        } catch (final IOException ioe) {
            android.util.Log.e("GreedyGameAgent", "IO Exception while closing log file");
            android.util.Log.e("GreedyGameAgent", ioe.toString());
            mLogBufferedWriter = null;
            return false;
        }
    }

    /**
     * Closes the currently writing file and sets the name used for the next log file
     *
     * @param fileName new File name
     */
    public void refreshLogFile(final String fileName) {
        // Does not reopen the file; startLogging must be called to open it under the new name.
        closeLogFile();
        mLogFileName = fileName;
    }

    public void setFilePath(final String path) {
        closeLogFile();
        // An empty path keeps the previous one, but the open file is closed either way.
        if (!StringUtils.isNullOrEmpty(path)) {
            this.mFilePath = path;
        }
    }

    public void startLogging() {
        createLogFile();
    }
}
