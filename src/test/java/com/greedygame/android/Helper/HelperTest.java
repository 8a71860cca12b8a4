/*
 * Checks how Helper.GreedyAPI builds delivery and init URLs with secure mode off, and that
 * Utilities.LogD writes to the log only while debug is on.
 */
package com.greedygame.android.Helper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** 007's Helper.GreedyAPI delivery routes and Helper.Utilities debug logging. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void deliveryRoutesOrderTheirSegments() {
        // Secure mode is static state, so it is switched off only for these checks and switched
        // back on at the end.
        GreedyAPI.useSecure(false);
        // With the path flag, the revision comes before the name and the space is escaped as %20.
        // Without the flag, the name comes first.
        assertEquals("http://api.sdkservice.example/v1/delivery/path/g1/t2/r3/bg%20logo?format=json",
                GreedyAPI.apiDelivery("g1", "t2", "bg logo", "r3", true).url);
        assertEquals("http://api.sdkservice.example/v1/delivery/image/g1/t2/logo/r3?format=json",
                GreedyAPI.apiDelivery("g1", "t2", "logo", "r3", false).url);
        // The extra query text is appended after format=json.
        assertEquals("http://api.sdkservice.example/v1/init2/g1?format=json&a=1", GreedyAPI.apiInit("g1", "a=1").url);
        GreedyAPI.useSecure(true);
    }

    @Test
    public void logDWritesOnlyInDebug() {
        Utilities.setDebug(false);
        Utilities.LogD("hidden");
        Utilities.setDebug(true);
        Utilities.LogD("shown");
        Utilities.setDebug(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdSdk Agent");
        // Exactly one entry, because the message logged while debug was off never reached the log.
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
