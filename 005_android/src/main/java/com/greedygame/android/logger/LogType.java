/*
 * Three log levels; declaration order gives DEBUG the lowest ordinal and ERROR the highest.
 */
package com.greedygame.android.logger;

public enum LogType {
    DEBUG,
    INFO,
    ERROR
}
