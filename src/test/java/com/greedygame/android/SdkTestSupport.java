/*
 * Test helpers that give each test a clean SDK and a running stub ad server. resetSdk drains the
 * old network queue and then resets the static fields of the SDK's singleton classes. StubServer
 * copies the example campaign into a temporary folder, starts the stub as a child process, reads
 * its base URL from the first output line, and collects every later line for the received checks.
 * StubRule ties one server to the lifetime of a test class, and idleUntil drives the main looper
 * while a test waits for a condition.
 */
package com.greedygame.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.network.VolleyMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test plumbing: a fresh SDK for each test, the main looper run until a condition, and the
 * ad-server stand-in of stubs/ in its own process.
 */
public final class SdkTestSupport {

    /**
     * Class names relative to the root package that resetSdk prefixes. A singleton left out of
     * this list keeps its state from the previous test.
     */
    private static final String[] SINGLETONS = {
            "agent.GreedyGameAgent", "helper.CampaignManager", "helper.SharedPrefHelper",
            "helper.PermissionManager", "helper.ReportEventHelper", "sql.DungeonMaster",
            "sql.DeathStarManager", "beacons.BeaconManager", "constants.DeviceConstants",
            "constants.SDKConstants", "network.VolleyMan", "receivers.BroadcastCommandManager",
            "engagement_window.EngagementWindowManager"};

    private SdkTestSupport() {
    }

    /**
     * Robolectric keeps static fields between tests of one run, and the SDK keeps its state in
     * singletons: cancel, stop and drain the old request queue and clear every non-final static field.
     */
    public static void resetSdk() throws Exception {
        Field volley = VolleyMan.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        // Only an existing VolleyMan instance has a queue to drain, so on the first reset the
        // statics are simply cleared.
        if (volley.get(null) != null) {
            Field queue = VolleyMan.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            RequestQueue oldQueue = (RequestQueue) queue.get(volley.get(null));
            // The predicate matches every request, so the whole queue is cancelled before it is
            // stopped.
            oldQueue.cancelAll(request -> true);
            oldQueue.stop();
            // A request that is being retried is not cancelled: let the dispatchers finish it and
            // deliver it now, while the old SDK still stands, into the stopped queue.
            Field dispatchers = RequestQueue.class.getDeclaredField("mDispatchers");
            dispatchers.setAccessible(true);
            for (Thread dispatcher : (Thread[]) dispatchers.get(oldQueue)) {
                // Each dispatcher gets up to 5 s. A join that times out leaves that thread
                // running, and the reset continues anyway.
                dispatcher.join(5000);
            }
            // Runs the responses the dispatchers posted to the main thread while the old SDK's
            // fields are still set, which is why this comes before the clearing loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("com.greedygame.android." + name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final fields are skipped, because reflection cannot set a static final field.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // Reference fields become null, while boolean, int and long get their zero
                    // values. A static field of any other primitive type would make set throw
                    // IllegalArgumentException.
                    Object zero = null;
                    if (type == boolean.class) {
                        zero = false;
                    } else if (type == int.class) {
                        zero = 0;
                    } else if (type == long.class) {
                        zero = 0L;
                    }
                    field.set(null, zero);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested first, so a condition that already holds returns at once without
        // idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // idle() runs only tasks that are already due and does not move the clock. The 20 ms
            // sleep gives background threads, such as network replies, time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The stand-in of stubs/ serving a copy of the example campaign, and what it printed. */
    public static final class StubServer implements AutoCloseable {
        /**
         * The temporary copy of the campaign that the stub serves, which setCampaign writes into.
         */
        public final Path campaign;
        public final String base;
        /**
         * Copy-on-write, because the reader thread appends while test threads iterate in received
         * and receivedTogether.
         */
        public final List<String> lines = new CopyOnWriteArrayList<String>();
        private final Process process;

        public StubServer(Path tempDir) throws IOException {
            campaign = tempDir.resolve("campaign");
            // A relative path, resolved against the working directory, so the tests have to run
            // from the project root.
            Path example = Paths.get("example/campaign");
            try (Stream<Path> files = Files.walk(example)) {
                // Files.walk visits a directory before its contents, starting with the root, so
                // each folder is created as an empty copy before files go into it. Files.copy
                // refuses an existing target, so tempDir must not already hold a campaign folder.
                for (Path from : (Iterable<Path>) files::iterator) {
                    Files.copy(from, campaign.resolve(example.relativize(from).toString()));
                }
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the stub's source file with the same Java as the tests, passing the campaign
            // folder and "0". Merging stderr into stdout lets one reader see all the output.
            process = new ProcessBuilder(java, "stubs/AdServerStub.java", campaign.toString(), "0")
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the stub prints its first line, and null means the process ended
            // without printing anything.
            String first = out.readLine();
            if (first == null || !first.contains("listening on ")) {
                throw new IOException("stand-in did not start: " + first);
            }
            // Everything after the marker, trimmed: a first line "stub listening on BASE " gives
            // "BASE".
            base = first.substring(first.indexOf("listening on ") + "listening on ".length()).trim();
            // After the first line, this thread copies every output line into lines until the
            // stream closes. As a daemon thread, it never keeps the JVM alive.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Rewrites the campaign's campaign.json; the stand-in reads it on every request. */
        public void setCampaign(String json) throws IOException {
            // Overwrites the file in place, so only later requests see the new content.
            Files.write(campaign.resolve("campaign.json"), json.getBytes(StandardCharsets.UTF_8));
        }

        public boolean received(String text) {
            // True when any line collected so far contains the text. Since lines is cleared per
            // test, this only covers the current test.
            for (String line : lines) {
                if (line.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether one request (its "REQ" line and the lines after it) holds every text. */
        public boolean receivedTogether(String... texts) {
            StringBuilder request = new StringBuilder();
            for (String line : lines) {
                // Lines are grouped into requests that start at a "REQ " line, and lines before
                // the first one form a group of their own. The check runs after each appended
                // line, so the texts may be spread over one request's lines but not across two.
                // With lines "REQ a", "x=1", "REQ b", "y=2", receivedTogether("x=1", "y=2") is
                // false.
                if (line.startsWith("REQ ")) {
                    request.setLength(0);
                }
                request.append(line).append('\n');
                boolean all = true;
                for (String text : texts) {
                    all &= request.indexOf(text) >= 0;
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        /** resetSdk, then an SDK that may use the network and whose api_path is this stand-in. */
        public void freshSdk() throws Exception {
            resetSdk();
            // Cleared after the reset, so received sees only the new SDK's requests.
            lines.clear();
            Application app = RuntimeEnvironment.getApplication();
            // Only network permissions are granted.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE);
            app.getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(PreferenceConstants.API_PATH, base).commit();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** A class rule: the stand-in, serving the example campaign from a temporary folder. */
    public static final class StubRule extends ExternalResource {
        /**
         * The folder is created and deleted by hand in before and after, not run as a rule of its
         * own.
         */
        private final TemporaryFolder temp = new TemporaryFolder();
        public StubServer server;

        @Override
        protected void before() throws Throwable {
            // Runs once per test class, so all its tests share one server and one campaign copy
            // and have to clear lines themselves.
            temp.create();
            server = new StubServer(temp.getRoot().toPath());
        }

        @Override
        protected void after() {
            server.close();
            temp.delete();
        }
    }
}
