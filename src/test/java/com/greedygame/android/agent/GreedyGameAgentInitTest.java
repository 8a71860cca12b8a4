package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.exceptions.UnitIDNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * init() as the example host calls it, against the ad-server stand-in serving the example campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentInitTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    static SdkTestSupport.StubServer server;
    static String exampleCampaign;

    GreedyGameAgentInstallTest.Listener listener = new GreedyGameAgentInstallTest.Listener();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SdkTestSupport.StubServer(temp.getRoot().toPath());
        exampleCampaign = new String(Files.readAllBytes(Paths.get("example/campaign/campaign.json")), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        server.setCampaign(exampleCampaign);
        server.lines.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PreferenceConstants.API_PATH, server.base).commit();
    }

    private GreedyGameAgent initAgent() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GreedyGameAgent agent = GreedyGameAgent.install(activity, listener);
        agent.init();
        SdkTestSupport.idleUntil(() -> listener.calls.contains("download") || listener.calls.contains("error")
                || listener.calls.contains("init CAMPAIGN_NOT_AVAILABLE"), 20000);
        return agent;
    }

    @Test
    public void campaignIsDownloadedThenCached() throws Exception {
        GreedyGameAgent agent = initAgent();

        assertEquals("init CAMPAIGN_AVAILABLE", listener.calls.get(0));
        assertEquals("progress 100.0", listener.calls.get(listener.calls.size() - 2));
        assertEquals("download", listener.calls.get(listener.calls.size() - 1));
        assertTrue(agent.activeCampaign().startsWith("t100-"));
        for (String unit : new String[] {"unit-logo", "unit-bg", "float-ad-1"}) {
            assertTrue(unit, new File(agent.getActiveUnitById(unit)).isFile());
        }
        assertArrayEqualsFile("example/campaign/units/unit-logo", agent.getActiveUnitById("unit-logo"));
        assertTrue(server.received("GET /game-101/delivery/" + agent.activeCampaign() + "/unit-logo"));

        // The same theme again: no download, the cached units at once.
        server.lines.clear();
        listener.calls.clear();
        agent.init();
        SdkTestSupport.idleUntil(() -> listener.calls.contains("download"), 20000);
        assertEquals("init CAMPAIGN_AVAILABLE", listener.calls.get(0));
        assertFalse(server.received("delivery"));
        assertFalse(server.received("/float/"));
    }

    @Test
    public void activeUnitByNameMapsNamesToIds() throws Exception {
        GreedyGameAgent agent = initAgent();

        assertEquals(agent.getActiveUnitById("unit-bg"), agent.getActiveUnitByName("background"));
        assertEquals(agent.getActiveUnitById("unit-logo"), agent.getActiveUnitByName("logo"));
        assertNull(agent.getActiveUnitByName("no-such-name"));
    }

    @Test
    public void noCampaignIsNotAvailable() throws Exception {
        server.setCampaign("{}");

        GreedyGameAgent agent = initAgent();

        assertEquals("init CAMPAIGN_NOT_AVAILABLE", listener.calls.get(0));
        assertNull(agent.getActivePath());
    }

    @Test
    public void serverErrorIsNotAvailableAfterRetries() throws Exception {
        server.setCampaign("{\"theme\": \"t100\", \"init_status\": 500}");

        initAgent();

        assertEquals("[init CAMPAIGN_NOT_AVAILABLE]", listener.calls.toString());
        int inits = 0;
        for (String line : server.lines) {
            inits += line.startsWith("REQ GET /game-101/init") ? 1 : 0;
        }
        assertEquals(3, inits);
    }

    @Test
    public void creativeWithWrongChecksumIsNotKept() throws Exception {
        server.setCampaign(exampleCampaign.replace("\"creative\": \"float-ad-1.png\",",
                "\"creative\": \"float-ad-1.png\", \"corrupt_checksum\": true,"));

        GreedyGameAgent agent = initAgent();

        assertTrue(server.received("GET /creatives/float-ad-1.png"));
        assertNull(agent.getActiveUnitById("float-ad-1"));
        assertNotNull(agent.getActiveUnitById("unit-logo"));
    }

    @Test(expected = UnitIDNotFoundException.class)
    @Config(qualifiers = "eo")
    public void noUnitsDeclaredThrows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GreedyGameAgent.install(activity, listener).init();
    }

    private static void assertArrayEqualsFile(String expected, String actual) throws Exception {
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get(expected)), Files.readAllBytes(Paths.get(actual))));
    }
}
