/*
 * Keeps a request's params in a string map and renders them two ways: as a URL-encoded query
 * string and as JSON text. PriorityRequest gives Volley the live map from getParams, so changes
 * made after the request is built still count until Volley reads them.
 */
package com.greedygame.android.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The params of one request. A null value is not stored.
 */
public class RequestParams {

    private final HashMap<String, String> paramMap = new HashMap<String, String>();

    public void set(String key, String value) {
        // A null value is skipped instead of removing the key; remove does that.
        if (key != null && value != null) {
            paramMap.put(key, value);
        }
    }

    public void remove(String key) {
        paramMap.remove(key);
    }

    public void removeAll() {
        paramMap.clear();
    }

    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the params with a copy of the given map.
     */
    public void setParamsMap(HashMap<String, String> params) {
        paramMap.clear();
        if (params != null) {
            paramMap.putAll(params);
        }
    }

    /**
     * The params as a URL query string, each key and value URL-encoded in UTF-8.
     */
    public String urlGETFormat() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        // HashMap order, so the order of the pairs is not fixed; for example {a=1, b=x y} gives
        // a=1&b=x+y or b=x+y&a=1.
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * The params as JSON object text, the form in which they are stored as event extras.
     */
    @Override
    public String toString() {
        return new JSONObject(paramMap).toString();
    }
}
