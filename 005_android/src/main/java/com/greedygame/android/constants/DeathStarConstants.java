/*
 * Keys for the deathstar sync settings, a default batch size of 50, a sleep time in milliseconds,
 * and a Type enum whose codes are 0 for ALL and 1 for NOT_SYNCED.
 */
package com.greedygame.android.constants;

public class DeathStarConstants {

    public static final String DEATH_STAR = "deathstar";
    public static final String TYPE = "ds_type" ;
    public static final String SYNC_AFTER = "sync_after";
    public static final String SYNC_BEFORE = "sync_before";
    public static final String INTERVAL = "interval";
    public static final String BATCH_SIZE = "batchsize";
    public static final int SLEEP_TIME_MS = 1 *  60000;
    public static final int DEFAULT_BATCH_SIZE = 50;
    /**
     * Uses the same "url" key string as BeaconConstants.URL.
     */
    public static final String SYNC_URL = "url";

    public enum Type {

        ALL(0),

        NOT_SYNCED(1);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

}
