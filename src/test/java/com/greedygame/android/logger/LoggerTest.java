package com.greedygame.android.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.receivers.BroadcastCommandManagerTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK's logger thread: logcat, the debug switch, and the log file of the `log` command. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    final Logger logger = Logger.getLogger();
    GreedyGameAgent agent;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        agent = GreedyGameAgent.install(Robolectric.buildActivity(Activity.class).setup().get(), null);
    }

    static boolean logged(String msg, int level) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GreedyGameAgent")) {
            if (item.msg.equals(msg) && item.type == level) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void debugLinesReachLogcatOnlyWithDebugLogOn() throws Exception {
        logger.d("hidden");
        agent.setDebugLog(true);
        logger.d("shown");
        logger.e("failed", new IOException("disk full"));

        SdkTestSupport.idleUntil(() -> logged("failed Exception:disk full", Log.ERROR), 5000);
        agent.setDebugLog(false);
        assertTrue(logged("shown", Log.INFO));
        assertFalse(logged("hidden", Log.INFO));
    }

    @Test
    public void logCommandWritesTheNamedFileUntilOff() throws Exception {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gglogs/sdk.log");

        assertTrue(BroadcastCommandManagerTest.command("log", self, "on").getBooleanExtra("success", false));
        assertTrue(BroadcastCommandManagerTest.command("app_status", self, null).getBooleanExtra("logstatus", false));
        logger.d("first line");
        SdkTestSupport.idleUntil(() -> fileHas(file, "[DEBUG] first line"), 5000);

        // A second "on" while on closes the file for the new path and name; it must reopen it.
        BroadcastCommandManagerTest.command("log", self, "on");
        logger.i("second line");
        SdkTestSupport.idleUntil(() -> fileHas(file, "[INFO] second line"), 5000);

        assertTrue(BroadcastCommandManagerTest.command("log", self, "off").getBooleanExtra("success", false));
        logger.i("after off");
        SdkTestSupport.idleUntil(() -> logged("after off", Log.INFO), 5000);
        logger.i("marker");
        SdkTestSupport.idleUntil(() -> logged("marker", Log.INFO), 5000);
        assertFalse(fileHas(file, "after off"));
    }

    private static boolean fileHas(File file, String text) {
        try {
            return file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
        } catch (IOException e) {
            return false;
        }
    }
}
