/*
 * Collects the headers of one request in a map, which PriorityRequest hands to Volley from
 * getHeaders.
 */
package com.greedygame.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers of one request. A null value is not stored.
 */
public class RequestHeaders {

    private final HashMap<String, String> headerMap = new HashMap<String, String>();

    public void set(String key, String value) {
        // Null keys are dropped too, so set never removes an entry; removeAll is the only way to
        // empty the map.
        if (key != null && value != null) {
            headerMap.put(key, value);
        }
    }

    public void removeAll() {
        headerMap.clear();
    }

    /**
     * The live map, so later changes show in it.
     */
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }
}
