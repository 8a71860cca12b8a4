/*
 * Holds request parameter keys, HTTP header names and values, request timing settings, and the API
 * base used to build endpoint URLs. Nested enums name beacon states, event types sent as lowercase
 * strings, and API endpoints. Each endpoint's getURL joins the current base, the agent's game
 * profile ID and the endpoint name.
 */
package com.greedygame.android.constants;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.utilities.StringUtils;

public class RequestConstants {

    public static final String DEATHSTAR_VERSION_NAME = "ds_version";
    public static final String IS_DEBUG = "1";

    /**
     * The device and network keys from here on double as DeviceConstants cache keys, so changing a
     * value changes both the request field name and what getValue finds.
     */
    public static final String LATITUDE_LONGITUDE = "ll";
    public static final String LOCATION_ACCURACY = "lla";
    public static final String DEVICE_OS = "os";
    public static final String DEVICE_MODEL = "model";
    public static final String CARRIER_NAME = "carrier";
    public static final String CONNECTION_NAME = "netn";
    public static final String CONNECTION_TYPE = "ct";
    public static final String CONNECTION_ON_ROAM = "cr";
    public static final String AI5 = "ai5";
    public static final String ANDROID_ID = "ai";
    public static final String BUNDLE = "bundle";
    public static final String SCREEN_DENSITY = "d";
    public static final String APP_VERSION = "appv";
    public static final String MCC = "mcc";
    public static final String TIMESTAMP = "ts";
    public static final String GAME_ID = "game_id";
    public static final String SDK_V = "sdkv";
    public static final String SDK_N = "sdkn";
    public static final String DEVICE_ID = "deviceid";
    public static final String UUID = "uuid";
    public static final String ADVERTISER_ID = "advid";
    public static final String GAME_ENGINE = "game_engine";
    public static final String DEBUG = "debug";
    public static final String THEME_ID = "theme_id";
    public static final String IPV4 = "ipv4";
    public static final String DEVICE_RES = "screen";
    public static final String EMAIL = "email";
    public static final String ACTIVITY = "activity";
    public static final String UNIT_ID = "unit_id";
    public static final String THEME_EXPIRY = "expiry";
    public static final String THEME_PRIORITY = "priority";
    public static final String THEME_OFFLINE = "is_offline";

    public static final String PAYLOAD = "payload";
    public static final String RANDOM = "random";
    public static final String INIT_EVENTS = "events";
    public static final String CONTENT_TYPE = "Content-type";
    public static final String CONTENT_VALUE = "application/json";
    public static final String ACCEPT = "Accept";
    public static final String USER_PROPERTY = "http.useragent";
    public static final String PROPERTY = "http.agent";

    public static final long THEME_EXPIRY_DEFAULT = 7889238000L;
    public static final int VOLLEY_REQ_EXPIRY_MS = 30000;
    public static final int VOLLEY_RETRY_ATTEMPTS = 0;
    public static final float VOLLEY_INCREMENT_FACTOR = 1.2f;


    public static final String API_BASE = "http://api.adsdk.example/v1.5";
    /**
     * Public and mutable: setApiBase or a direct assignment replaces it for all later getURL
     * calls, with no check on the new value.
     */
    public static String mApiBase = API_BASE;
    public static void setApiBase(String apiPath) {
        mApiBase = apiPath;
    }

    public static String getApiBase() {
        return mApiBase;
    }


    /**
     * Inner non-static classes holding only compile-time constants; they are read as
     * RequestConstants.AdConstants.PATH without any instance.
     */
    public class AdConstants {
        public static final String deliveryEndPoint = "delivery";
        public static final String PATH = "path";
        public static final String CREATIVE = "creative";
        public static final String CHECKSUM = "checksum";
        public static final String LOCALPATH = "localpath";
    }

    public enum BeaconState {
        INITIALISED,
        RUNNING,
        PAUSED,
        CANCELLED,
        EXPIRED,
        COMPLETE
    }

    /**
     * toString returns the wire value rather than the enum name, so concatenation or
     * String.valueOf gives e.g. "gg_adopen" for GG_ADOPEN, and GG_REFFERER gives "referrer".
     */
    public enum EventType {

        GGINIT("gginit"),
        GGSTART("ggstart"),
        GGSTOP("ggstop"),
        GG_ADOPEN("gg_adopen"),
        HIT("hit"),
        GG_ADCLOSE("gg_adclose"),
        GG_ADINIT("gg_adinit"),
        GG_CACHED("gg_cached"),
        GG_DOWNLOADED("gg_downloaded"),
        GG_ADCLICK("gg_adclick"),
        GG_REFFERER("referrer"),
        BEACON_SESSION("beacon_session"),
        DEATHSTAR("deathstar"),
        CUSTOM("custom"),
        FLOAT("float"),
        BEACON_EXPIRED_EVENT("beacon_expired");

        private final String value;
        EventType(String value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return value;
        }
    }

    public class Params {
        public static final String EVENT = "event";
    }

    public enum API {

        INIT("init"),
        EVENTS("events"),
        HIT("hit"),
        DEATHSTAR("deathstar"),
        BEACON("beacon"),
        DELIVERY("delivery"),
        FLOAT("float");

        private final String value;

        API(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Reads the agent's game profile ID at call time and returns null when it is null or
         * empty, so callers must handle a missing URL. Otherwise the result is base + "/" + id +
         * "/" + value, e.g. id "g42" with EVENTS gives the current base followed by "/g42/events".
         */
        public String getURL() {
            GreedyGameAgent ggAgent = GreedyGameAgent.getInstance();
            String gameID = ggAgent.getGameProfileId();
            if (StringUtils.isNullOrEmpty(gameID)) {
                return null;
            }
            return getApiBase() + "/" + gameID + "/" + value;
        }
    }

    public static final int REQUEST_RETRY_DEFAULT = 10;
    public static final String REQUEST_RETRY_PARAM = "retry";

}
