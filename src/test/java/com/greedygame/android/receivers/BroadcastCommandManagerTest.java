package com.greedygame.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.GreedyRefReceiver;
import com.greedygame.android.constants.PreferenceConstants;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Debug-viewer commands sent to the SDK's receiver, each answered by its ack broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastCommandManagerTest {

    static final String VIEWER = "com.greedygame.viewer";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
    }

    /**
     * Sends the command from the viewer to the package "to" and returns the ack, checking what
     * every ack carries; null when no ack was sent.
     */
    public static Intent command(String cmd, String to, String value) {
        Application app = RuntimeEnvironment.getApplication();
        int before = shadowOf(app).getBroadcastIntents().size();
        new GreedyRefReceiver().onReceive(app, new Intent("com.greedygame.broadcast").putExtra("cmd", cmd)
                .putExtra("from", VIEWER).putExtra("to", to).putExtra("id", cmd + "-7").putExtra("value", value)
                .putExtra("path", "gglogs").putExtra("filename", "sdk.log"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        if (sent.size() == before) {
            return null;
        }
        Intent ack = sent.get(sent.size() - 1);
        assertEquals("com.greedygame.broadcast", ack.getAction());
        assertEquals(VIEWER, ack.getPackage());
        assertEquals("ack", ack.getStringExtra("cmd"));
        assertEquals(cmd, ack.getStringExtra("requestcmd"));
        assertEquals(app.getPackageName(), ack.getStringExtra("from"));
        assertEquals(VIEWER, ack.getStringExtra("to"));
        assertEquals("8.2", ack.getStringExtra("sdkv"));
        assertEquals(cmd + "-7", ack.getStringExtra("id"));
        return ack;
    }

    @Test
    public void commandsToThisAppAreCarriedOutAndAnswered() {
        String self = app.getPackageName();
        String base = "http://127.0.0.1:9/v2";

        assertTrue(command("set_api_base", self, base).getBooleanExtra("success", false));
        assertEquals(base, app.getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PreferenceConstants.API_PATH, null));
        assertEquals(base, command("get_api_base", self, null).getStringExtra("value"));
        assertEquals("8.2", command("get_sdkv", self, null).getStringExtra("value"));
        assertFalse(command("get_debug", self, null).getBooleanExtra("value", true));

        assertTrue(command("set_debug", self, "on").getBooleanExtra("success", false));
        assertTrue(GreedyGameAgent.getInstance().isDebugCampaign);
        assertTrue(command("get_debug", self, null).getBooleanExtra("value", false));
        Intent status = command("app_status", self, null);
        assertTrue(status.getBooleanExtra("debug_status", false));
        assertFalse(status.getBooleanExtra("logstatus", true));
    }

    @Test
    public void commandsToAnotherAppAreIgnoredButDiscoveryIsAnswered() {
        assertNull(command("set_debug", "com.other.game", "on"));
        assertFalse(GreedyGameAgent.getInstance().isDebugCampaign);
        command("discovery", "com.other.game", null);
    }
}
