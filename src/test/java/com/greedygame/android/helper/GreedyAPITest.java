package com.greedygame.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;

import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 004's helper.GreedyAPI: delivery URLs carry the 8.2 device values; events put the name first. */
@RunWith(RobolectricTestRunner.class)
public class GreedyAPITest {

    @Test
    public void deliveryCarriesDeviceValuesAndEventsListTheNameFirst() throws Exception {
        SdkTestSupport.resetSdk();
        GreedyGameAgent.setAppContext(RuntimeEnvironment.getApplication());
        GreedyAPI.useSecure(true);
        String url = GreedyAPI.apiDelivery("g1", "t2", "bg logo", "r3", true, true).url;
        assertTrue(url, url.startsWith("https://api.ads-vendor.example/v1/delivery/path/g1/t2/r3/bg%20logo?format=json&d="));
        assertTrue(url, url.contains("&model=") && url.endsWith("&fad=1"));
        GreedyAPI.useSecure(false);
        GreedyAPI.API event = GreedyAPI.apiEvent("Level_Up",
                Collections.singletonList(new BasicNameValuePair("score", "7")));
        assertEquals("http://api.ads-vendor.example/v1/events?format=json", event.url);
        assertEquals("[event=level_up, score=7]", event.value.toString());
    }
}
