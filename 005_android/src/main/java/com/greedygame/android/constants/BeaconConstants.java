/*
 * Keys for beacon settings, plus the session beacon type code, a minimum check interval and a
 * three-level verbosity enum with explicit numeric values.
 */
package com.greedygame.android.constants;

public class BeaconConstants {

    public static final int TYPE_SESSION = 1;

    public static final String BEACONS = "beacons";
    public static final String VERSION_NAME =  "beacon_version";
    public static final String USE_HEADER = "use_header";
    public static final String RUN_COUNT = "repeat_count";
    public static final String START_TIME = "start_time";
    public static final String CHECK_INTERVAL = "check_tick";
    public static final String TICK_TIME = "tick";
    public static final String ID = "bid";
    public static final String TYPE = "btype";
    /**
     * Several constant names differ from their key strings: TIME_STAMP is "session_end", RUN_COUNT
     * is "repeat_count" and CHECK_INTERVAL is "check_tick", so match on the value.
     */
    public static final String TIME_STAMP = "session_end";
    public static final String CURRENT_ACTIVITY = "activity";
    public static final String ECHO = "echo";
    public static final String EXPIRY = "expiry";
    public static final String VERBOSITY = "verbosity";
    public static final String PARAMS = "params";
    public static final String URL = "url";
    public static final int CHECK_INTERVAL_MIN = 100;

    public enum Verbosity {
        LOW(0),
        MEDIUM(1),
        HIGH(2);
        private final int value;

        Verbosity(int value) {
            this.value = value;
        }

        /**
         * Returns the explicit level number, 0 for LOW up to 2 for HIGH, not the declaration
         * order.
         */
        public int getValue() {
            return value;
        }
    }



}
