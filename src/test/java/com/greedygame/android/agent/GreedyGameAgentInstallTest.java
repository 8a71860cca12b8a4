/*
 * Covers install(): it registers the singleton, reads the game profile from the host, reports
 * permissions the host lacks, and sets the init URL from the profile. Listener is the recording
 * IAgentListener that the other agent and beacon tests reuse, turning each callback into a string
 * in calls so tests can compare order with toString(). Each test starts from resetSdk, so
 * getInstance() without install() throws.
 */
package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.exceptions.AgentInitNotCalledException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentInstallTest {

    /** Records what the SDK reports to the host. */
    public static class Listener implements IAgentListener {
        /**
         * Entries are formatted like "init CAMPAIGN_AVAILABLE" or "progress 100.0"; other tests
         * compare them verbatim.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Stays null unless the SDK reports missing permissions.
         */
        ArrayList<String> permissions;

        @Override
        public void onProgress(float p) {
            calls.add("progress " + p);
        }

        @Override
        public void onInit(GreedyGameAgent.OnInitEvent onInitEvent) {
            calls.add("init " + onInitEvent);
        }

        @Override
        public void onDownload() {
            calls.add("download");
        }

        @Override
        public void onError() {
            calls.add("error");
        }

        @Override
        public void onPermissionsUnavailable(ArrayList<String> permissions) {
            // The list is stored as given; only the latest report is kept.
            this.permissions = permissions;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets the SDK so that no agent instance survives from an earlier test.
        SdkTestSupport.resetSdk();
    }

    @Test
    public void installReadsTheHostProfileAndReportsMissingPermissions() {
        // Only these three are granted, so READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE must appear
        // in the missing list and INTERNET must not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();

        GreedyGameAgent agent = GreedyGameAgent.install(activity, listener);

        assertSame(agent, GreedyGameAgent.getInstance());
        assertEquals("game-101", agent.getGameProfileId());
        assertTrue(listener.permissions.contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(listener.permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(listener.permissions.contains(Manifest.permission.INTERNET));
        // The host's manifest declares the SDK's activity and receiver: no manifest dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The init URL combines the API base with the profile id read at install, game-101.
        assertEquals("https://api.greedygame.com/v1.5/game-101/init", RequestConstants.API.INIT.getURL());
    }

    @Test
    public void getInstanceBeforeInstallThrows() {
        try {
            // fail() is reached only if getInstance returns normally; the expected exception skips
            // it.
            GreedyGameAgent.getInstance();
            fail();
        } catch (AgentInitNotCalledException expected) {
            // install has not run
        }
    }
}
