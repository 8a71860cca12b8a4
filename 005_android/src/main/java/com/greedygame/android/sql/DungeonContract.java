/*
 * Names the SQLite table and columns that hold logged events; EventEntry inherits the _ID column
 * name from BaseColumns.
 */
package com.greedygame.android.sql;

import android.provider.BaseColumns;

public final class DungeonContract {
    /*
     *   Describes the Table that contains Events
     * */
    public static abstract class EventEntry implements BaseColumns {
        // Table Name
        public static final String TABLE = "eventlog";
        // Column Names
        public static final String EVENT = "event";
        public static final String CREATED_AT = "created_at";
        public static final String SYNCED_AT = "synced_at";
        public static final String TRIES = "tries";
        public static final String QUEUED = "queued";
        public static final String OFFLINE = "is_offline";
        public static final String EXTRAS = "extras";

        /**
         * Values stored in the queued column: 1 while an event is queued, 0 otherwise.
         */
        public static final int IS_QUEUED = 1;
        public static final int NOT_QUEUED = 0;
    }
}
