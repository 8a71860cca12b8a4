/*
 * Runs init() against the stub server, which serves the example campaign read from disk, and
 * checks what the listener hears and which units end up on disk. initAgent installs on a new
 * activity, calls init, and waits for any of the three terminal reports (download, error, or not
 * available) before the test makes its assertions. Individual tests then swap in an empty
 * campaign, a 500 status, or a corrupt checksum, or call init twice to check caching and the
 * prevention of a second download round.
 */
package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.exceptions.UnitIDNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * init() as the example host calls it, against the ad-server stand-in serving the example campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentInitTest {

    /**
     * The stub server is shared across the class; each test resets it in setUp and sets the
     * campaign it serves.
     */
    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();
    /**
     * Read once for the whole class; tests that need a variant derive it with string replacement.
     */
    static String exampleCampaign;

    GreedyGameAgentInstallTest.Listener listener = new GreedyGameAgentInstallTest.Listener();

    @BeforeClass
    public static void readExampleCampaign() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root where example/campaign exists.
        exampleCampaign = new String(Files.readAllBytes(Paths.get("example/campaign/campaign.json")), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        stub.server.freshSdk();
        // The campaign is set after freshSdk, so a test can still override it before calling
        // initAgent.
        stub.server.setCampaign(exampleCampaign);
    }

    private GreedyGameAgent initAgent() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GreedyGameAgent agent = GreedyGameAgent.install(activity, listener);
        agent.init();
        // The wait ends on any outcome, success or failure, so each test asserts which one it got
        // instead of timing out.
        SdkTestSupport.idleUntil(() -> listener.calls.contains("download") || listener.calls.contains("error")
                || listener.calls.contains("init CAMPAIGN_NOT_AVAILABLE"), 20000);
        return agent;
    }

    @Test
    public void campaignIsDownloadedThenCached() throws Exception {
        GreedyGameAgent agent = initAgent();

        // The init report comes first; the last two reports are always progress 100.0 followed by
        // download, whatever progress steps lie between.
        assertEquals("init CAMPAIGN_AVAILABLE", listener.calls.get(0));
        assertEquals("progress 100.0", listener.calls.get(listener.calls.size() - 2));
        assertEquals("download", listener.calls.get(listener.calls.size() - 1));
        // The active campaign is named after the served theme t100 plus a suffix after "-".
        assertTrue(agent.activeCampaign().startsWith("t100-"));
        for (String unit : new String[] {"unit-logo", "unit-bg", "float-ad-1"}) {
            assertTrue(unit, new File(agent.getActiveUnitById(unit)).isFile());
        }
        // The stored logo file must match the example unit byte for byte.
        assertArrayEqualsFile("example/campaign/units/unit-logo", agent.getActiveUnitById("unit-logo"));
        assertTrue(stub.server.received("GET /game-101/delivery/" + agent.activeCampaign() + "/unit-logo"));

        // The same theme again: no download, the cached units at once.
        stub.server.lines.clear();
        listener.calls.clear();
        agent.init();
        SdkTestSupport.idleUntil(() -> listener.calls.contains("download"), 20000);
        assertEquals("init CAMPAIGN_AVAILABLE", listener.calls.get(0));
        // The second init makes no delivery or /float/ requests, so an unchanged theme is served
        // from the units cached earlier.
        assertFalse(stub.server.received("delivery"));
        assertFalse(stub.server.received("/float/"));
    }

    @Test
    public void initAgainWhileDownloadingStartsNoSecondRound() throws Exception {
        GreedyGameAgent agent = GreedyGameAgent.install(Robolectric.buildActivity(Activity.class).setup().get(), listener);
        agent.init();
        SdkTestSupport.idleUntil(() -> listener.calls.contains("init CAMPAIGN_AVAILABLE"), 20000);

        // This init is called once the first init is known to be available but possibly before its
        // download finishes.
        agent.init();
        SdkTestSupport.idleUntil(() -> listener.calls.contains("download"), 20000);

        int inits = 0;
        int logos = 0;
        for (String line : stub.server.lines) {
            inits += line.startsWith("REQ GET /game-101/init") ? 1 : 0;
            logos += line.contains("/unit-logo") ? 1 : 0;
        }
        // Exactly one init request and one logo fetch across both calls: the second init starts no
        // new round.
        assertEquals(1, inits);
        assertEquals(1, logos);
    }

    @Test
    public void activeUnitByNameMapsNamesToIds() throws Exception {
        GreedyGameAgent agent = initAgent();

        assertEquals(agent.getActiveUnitById("unit-bg"), agent.getActiveUnitByName("background"));
        assertEquals(agent.getActiveUnitById("unit-logo"), agent.getActiveUnitByName("logo"));
        // An unknown name yields null rather than throwing.
        assertNull(agent.getActiveUnitByName("no-such-name"));
    }

    @Test
    public void noCampaignIsNotAvailable() throws Exception {
        stub.server.setCampaign("{}");

        GreedyGameAgent agent = initAgent();

        assertEquals("init CAMPAIGN_NOT_AVAILABLE", listener.calls.get(0));
        // With no campaign, no active path is set.
        assertNull(agent.getActivePath());
    }

    @Test
    public void serverErrorIsNotAvailableAfterRetries() throws Exception {
        // init_status 500 makes the stub reject init requests; theme t100 is there only to make
        // the body non-empty.
        stub.server.setCampaign("{\"theme\": \"t100\", \"init_status\": 500}");

        initAgent();

        // After the retries fail, the listener gets only a single not-available report, with no
        // error or download.
        assertEquals("[init CAMPAIGN_NOT_AVAILABLE]", listener.calls.toString());
        int inits = 0;
        for (String line : stub.server.lines) {
            inits += line.startsWith("REQ GET /game-101/init") ? 1 : 0;
        }
        // Three init requests reach the server before init gives up.
        assertEquals(3, inits);
    }

    @Test
    public void creativeWithWrongChecksumIsNotKept() throws Exception {
        // The replacement only takes effect if the example campaign contains this exact text;
        // otherwise no checksum would be corrupted.
        stub.server.setCampaign(exampleCampaign.replace("\"creative\": \"float-ad-1.png\",",
                "\"creative\": \"float-ad-1.png\", \"corrupt_checksum\": true,"));

        GreedyGameAgent agent = initAgent();

        // The creative is still fetched but then discarded, so its unit has no file while the
        // other units stay intact.
        assertTrue(stub.server.received("GET /creatives/float-ad-1.png"));
        assertNull(agent.getActiveUnitById("float-ad-1"));
        assertNotNull(agent.getActiveUnitById("unit-logo"));
    }

    /**
     * Under the eo resource qualifier, init() is expected to throw UnitIDNotFoundException
     * synchronously, with no wait on the listener.
     */
    @Test(expected = UnitIDNotFoundException.class)
    @Config(qualifiers = "eo")
    public void noUnitsDeclaredThrows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GreedyGameAgent.install(activity, listener).init();
    }

    private static void assertArrayEqualsFile(String expected, String actual) throws Exception {
        // Compares the two files' bytes in full; a missing file throws instead of failing the
        // assertion.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get(expected)), Files.readAllBytes(Paths.get(actual))));
    }
}
