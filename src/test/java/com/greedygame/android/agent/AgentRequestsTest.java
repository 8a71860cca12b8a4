/*
 * Verifies what the installed agent sends to the stub server: session start and stop events,
 * custom events, the debug header, and the device values in the init query. Before each test the
 * class-wide stub rule resets the SDK and a fresh host activity is built, and install() binds the
 * agent to that host and to a shared recording Listener. Requests go out asynchronously, so each
 * check polls the server's logged lines through idleUntil with a timeout rather than asserting at
 * once.
 */
package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.constants.DeviceConstants;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.sql.EventObject;
import com.greedygame.android.utilities.NetworkUtilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the agent's requests carry to the ad-server stand-in: sessions, custom events, the debug
 * header and the device values of init.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentRequestsTest {

    /**
     * One stub server serves every test in the class; setUp resets its SDK state rather than
     * starting a new server.
     */
    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Listener records every init, progress and download report as a string, and the init test
     * waits on those strings.
     */
    final GreedyGameAgentInstallTest.Listener listener = new GreedyGameAgentInstallTest.Listener();
    Activity host;

    /** A screen of the game other than the one that installs the agent. */
    public static class LevelScreen extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // freshSdk runs before the host activity is built, so each install() starts from a clean
        // SDK.
        stub.server.freshSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every test installs against the same host activity, so install-time events carry its class
     * name, "Activity".
     */
    private GreedyGameAgent install() {
        return GreedyGameAgent.install(host, listener);
    }

    @Test
    public void resumeAndPauseReportTheSessionAndForcedExitStopsIt() throws Exception {
        GreedyGameAgent agent = install();

        // setup() takes LevelScreen through resume, and pause() then ends its session, which
        // should produce a ggstart and a ggstop that both name LevelScreen.
        Robolectric.buildActivity(LevelScreen.class).setup().pause();
        // forcedExit stops the host's session, which is why a ggstop naming "Activity" is expected
        // as well.
        agent.forcedExit(host);

        SdkTestSupport.StubServer server = stub.server;
        // receivedTogether requires all of its fragments to appear in one logged request, so each
        // event is matched with its own activity; the wait is up to 15 s.
        SdkTestSupport.idleUntil(() -> server.receivedTogether("event=ggstart", "activity=LevelScreen")
                && server.receivedTogether("event=ggstop", "activity=LevelScreen")
                && server.receivedTogether("event=ggstop", "activity=Activity"), 15000);
    }

    @Test
    public void customEventPostsItsNameAndIsStoredWithJsonExtras() throws Exception {
        install().onCustomEvent("level_up");

        // Once sent, the stored row is released to the deathstar sync, which parses its extras.
        List<EventObject> rows = new ArrayList<EventObject>();
        // addAll returns true only when the fetched list is non-empty, so polling stops at the
        // first read that finds a stored row.
        SdkTestSupport.idleUntil(() -> rows.addAll(DungeonMaster.getInstance()
                .getEventsList(DeathStarConstants.Type.ALL.getValue(), 0, Long.MAX_VALUE, 10)), 10000);
        // By the time the row is read, the POST carrying event=custom and payload=level_up has
        // already reached the server.
        assertTrue(stub.server.receivedTogether("event=custom", "payload=level_up"));
        JSONObject row = rows.get(0).getJSONObject();
        assertEquals("custom", row.getString("event"));
        assertEquals("level_up", row.getJSONObject("extras").getString("payload"));
        // No activity has resumed since install: the null activity is left out.
        assertFalse(row.getJSONObject("extras").has("activity"));
    }

    @Test
    public void debugCampaignAddsTheDebugHeader() throws Exception {
        GreedyGameAgent agent = install();
        agent.onCustomEvent("plain");
        SdkTestSupport.idleUntil(() -> stub.server.received("payload=plain"), 10000);
        // Before setDebugCampaign, no request carries a debug header, including the one already
        // confirmed for "plain".
        assertFalse(stub.server.received("header debug"));

        // The flag affects later requests only; "debugged" must arrive with header debug=1.
        agent.setDebugCampaign(true);
        agent.onCustomEvent("debugged");

        SdkTestSupport.idleUntil(() -> stub.server.receivedTogether("header debug=1", "payload=debugged"), 10000);
        // setDefaultHeaders on a new RequestHeaders gives JSON for both Accept and Content-type,
        // independent of the debug flag.
        RequestHeaders headers = new RequestHeaders();
        NetworkUtilities.setDefaultHeaders(headers);
        assertEquals("application/json", headers.getHeaderMap().get("Accept"));
        assertEquals("application/json", headers.getHeaderMap().get("Content-type"));
    }

    @Test
    public void initSendsTheOperatorCodeAndConnectionType() throws Exception {
        // An empty campaign makes init end in CAMPAIGN_NOT_AVAILABLE, which marks the point where
        // the init request has been sent.
        stub.server.setCampaign("{}");
        // Operator code and network type are set before install, so the init query reports them.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        setNetwork(ConnectivityManager.TYPE_WIFI);

        install().init();

        SdkTestSupport.idleUntil(() -> listener.calls.contains("init CAMPAIGN_NOT_AVAILABLE"), 10000);
        // Values are URL-encoded: "android : 15 ..." goes out as "android+%3A+15 ...".
        assertTrue(stub.server.receivedTogether("REQ GET /game-101/init?", "mcc=310260", "ct=WiFi", "os=android+%3A+"));
        // Asked again, the operator code is the one the requests send; the type is the current one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("40445");
        // Even though the operator code was changed after init, the earlier value is returned, so
        // the MCC/MNC is read once and cached.
        assertEquals("310260", DeviceConstants.getInstance().getMCCMNC());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The connection type is read again on every call: WiFi at init, then MOBILE after the
        // change.
        assertEquals("MOBILE", DeviceConstants.getInstance().getConnectionType());
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type,
     * which is what the SDK reads as the connection type.
     */
    private void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
