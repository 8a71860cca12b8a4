/*
 * Checks the two URL builders of the plugin's GreedyAPI. The init request carries the game id, and
 * the delivery request places its four arguments as path segments in call order. Each result names
 * its request kind.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 003's GreedyAPI: init and delivery requests of the Unity plugin. */
public class GreedyAPITest {

    @Test
    public void buildsInitAndDeliveryUrls() {
        GreedyAPI.API init = GreedyAPI.apiInit("g1");
        assertEquals("https://api.themeserver.example/v1/init/g1?format=json", init.url);
        assertEquals(GreedyAPI.NAME.INIT, init.name);
        assertNull(init.value);
        GreedyAPI.API delivery = GreedyAPI.apiDelivery("g1", "t2", "logo", "r3");
        assertEquals("https://api.themeserver.example/v1/delivery/image/g1/t2/logo/r3?format=json", delivery.url);
        assertEquals(GreedyAPI.NAME.DELIVERY, delivery.name);
    }
}
