/*
 * Tests GreedyRefReceiver with the install referrer and connectivity changes. A referrer broadcast
 * at first launch installs the agent from the host manifest's profile and posts the referrer's
 * pairs; connectivity broadcasts hold queued requests until the network returns. Every test relies
 * on setUp's freshSdk, and the tests that call getInstance without install() depend on it for
 * their agent.
 */
package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.greedygame.android.SdkTestSupport;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SDK's receiver: the install referrer and connectivity changes. */
@RunWith(RobolectricTestRunner.class)
public class GreedyRefReceiverTest {

    /**
     * The stub server records every request; the tests poll its log for referrer and event
     * payloads.
     */
    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // No test here calls install() on its own, so any agent used here comes from this reset or
        // from the receiver.
        stub.server.freshSdk();
    }

    @Test
    public void referrerAtFirstLaunchInstallsTheAgentAndPostsItsPairs() throws Exception {
        // Broadcast through the host's manifest before any install(), as Play does at first launch.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dgoogle%26utm_medium%3Dcpc"));

        // The decoded referrer is read as the query "?referrer=utm_source=google&utm_medium=cpc".
        SdkTestSupport.idleUntil(() -> stub.server.receivedTogether("event=referrer", "referrer=utm_source=google",
                "utm_medium=cpc", "package_name=com.greedygame.example"), 10000);
        // The receiver's install read the profile id game-101.
        assertEquals("game-101", GreedyGameAgent.getInstance().getGameProfileId());
    }

    @Test
    public void requestsWaitWhileTheNetworkIsDown() throws Exception {
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network and a CONNECTIVITY_CHANGE delivered straight to the receiver, the
        // SDK treats the network as down.
        network.setActiveNetworkInfo(null);
        connectivityChanged();

        GreedyGameAgent.getInstance().onCustomEvent("offline_tap");
        // A real 1.5 s sleep gives the sender time to act; the event must still not have reached
        // the server.
        Thread.sleep(1500);
        assertFalse(stub.server.received("payload=offline_tap"));

        // A connected WiFi network, followed by another connectivity change, releases the held
        // request.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged();
        SdkTestSupport.idleUntil(() -> stub.server.received("payload=offline_tap"), 10000);
    }

    @Test
    public void explicitBroadcastWithoutActionIsIgnored() {
        // An Intent without an action is received directly; the agent and its profile remain
        // unchanged afterward.
        new GreedyRefReceiver().onReceive(app, new Intent());
        assertEquals("game-101", GreedyGameAgent.getInstance().getGameProfileId());
    }

    private void connectivityChanged() {
        // A new receiver is created for each call, so nothing depends on receiver instance state.
        new GreedyRefReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }
}
