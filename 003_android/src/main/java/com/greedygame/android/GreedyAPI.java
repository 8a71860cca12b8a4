/*
 * Builds the request descriptors that ApiTask consumes, one for the init call and one per
 * delivered image unit. Each carries its endpoint URL, a NAME tag that ApiTask checks to decide
 * whether to parse the init fields, and an optional form body.
 */
package com.greedygame.android;

import java.util.List;

import org.apache.http.NameValuePair;

public class GreedyAPI {

	public enum NAME {
        INIT,
        DELIVERY
    }
	
	private static String API_BASE = "https://api.themeserver.example/v1";

    public static class API {
        public String url;
        public NAME name;
        /**
         * A null value makes ApiTask send a GET; a non-null list is sent as a URL-encoded POST
         * body. Both builders here pass null.
         */
        public List<NameValuePair> value;
        public API(String url, NAME name, List<NameValuePair> value)
        {
            this.url = url;
            this.name = name;
            this.value = value;
        }
    };

    public static API apiInit(String game_id)
    {
        // For game_id "42" this gives the base URL followed by "/init/42?format=json".
        String endpoint = String.format("%s/init/%s?format=json", API_BASE, game_id);
        return new API(endpoint, NAME.INIT, null);
    }

    public static API apiDelivery(String game_id, String theme_id, String unit, String random)
    {
        // The random value is the one saved in GreedySettings.Random by the last init response.
        String endpoint = String.format("%s/delivery/image/%s/%s/%s/%s?format=json", API_BASE,
            game_id, theme_id, unit, random);
        return new API(endpoint, NAME.DELIVERY, null);
    }
}
