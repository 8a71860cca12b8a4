/*
 * A log entry with level, message, and creation time kept as Date.toString text. Equality ignores
 * the timestamp, so the logger's shutdown sentinel matches any entry with the same level and
 * message.
 */
package com.greedygame.android.logger;

import java.util.Date;

class Log {

    public final LogType logType;
    public final String  msg;
    private final String ts;

    public Log(final String msg) {
        this(LogType.DEBUG, msg);
    }

    public Log(final LogType logType, final String msg) {
        this.logType = logType;
        this.msg = msg;
        ts = new Date().toString();
    }

    public String toString() {
        return ts + " [" + logType.toString() + "] " + msg;
    }


    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Log) {
            final Log that = (Log) obj;
            result = (this.msg.equals(that.msg) && this.logType == that.logType);
        }
        return result;
    }

}
