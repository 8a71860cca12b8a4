/*
 * Declares the name, time, offline flag and extras that each stored event supplies.
 */
package com.greedygame.android.sql;

/**
 * Event data stored in and read from the DungeonMaster
 */
public interface DungeonInterface {

    public String getEventName();
    public long getEventTime();
    public int getOffline();
    public String getExtras();
}
