/*
 * Checks session beacons from the init reply and the timing rules of BaseBeacon. The first test
 * serves four beacons, drives the main looper with tick(), and reads the stub's request log
 * through posts() and fields() to see what each beacon posted, for how many runs, and across
 * pause, resume and a reloaded config. The second test uses Counting, a BaseBeacon that only
 * counts runs and expiries, to step through the INITIALISED, RUNNING, PAUSED, COMPLETE, EXPIRED
 * and CANCELLED states. Tick timing follows the looper's clock, but expiry follows the wall clock,
 * so Thread.sleep is needed where expiry matters.
 */
package com.greedygame.android.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.GreedyGameAgentInstallTest;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.constants.RequestConstants.BeaconState;
import com.greedygame.android.sql.DungeonMaster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Session beacons of the init reply, and the timed run rules of BaseBeacon. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        stub.server.lines.clear();
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; beacon runs end on these
     * ticks, not in real time.
     */
    static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The form fields of each POST to a path starting with the given one. */
    static List<List<String>> posts(String path) {
        // Each "REQ " line opens a new entry: a list if it is a POST to the path, null otherwise.
        // The lines that follow are fields added to the latest entry only if it is a list. For
        // example, "REQ POST /a", "bid=1", "REQ GET /b", "x" gives [[bid=1]] for /a.
        List<List<String>> posts = new ArrayList<List<String>>();
        for (String line : stub.server.lines) {
            if (line.startsWith("REQ ")) {
                posts.add(line.startsWith("REQ POST " + path) ? new ArrayList<String>() : null);
            } else if (!posts.isEmpty() && posts.get(posts.size() - 1) != null) {
                posts.get(posts.size() - 1).add(line.trim());
            }
        }
        // Null entries only serve to keep fields of other requests out of matching posts, so they
        // are dropped at the end.
        posts.removeIf(p -> p == null);
        return posts;
    }

    /** The number of fields of the given POST so far, -1 before it arrives. */
    static int fields(String path, int index) {
        List<List<String>> posts = posts(path);
        // 0 means the POST arrived without fields; -1 means it has not arrived yet.
        return posts.size() > index ? posts.get(index).size() : -1;
    }

    static String beacon(int bid, int verbosity, String url, long expiry) {
        // url is placed into the array as given: "" yields an empty list, so the beacon posts to
        // the default beacon URL, while a quoted path yields one URL. Every beacon runs with a
        // 1000 ms tick, a 500 ms check, 20 repeats and the params bid and activity.
        return "{\"bid\": " + bid + ", \"btype\": 1, \"echo\": \"e" + bid + "\", \"verbosity\": " + verbosity
                + ", \"tick\": 1000, \"check_tick\": 500, \"repeat_count\": 20, \"expiry\": " + expiry
                + ", \"url\": [" + url + "], \"params\": [\"bid\", \"activity\"]}";
    }

    @Test
    public void initBeaconsPostOnTheirTickAfterAnEarlierResumeAndPauseWithTheActivity() throws Exception {
        // Beacon 1 has verbosity 2 and no URL, 2 has verbosity 1, 3 has verbosity 0, and 4 has
        // verbosity 1 with expiry 1 ms.
        stub.server.setCampaign("{\"theme\": \"t100\", \"beacons\": [" + beacon(1, 2, "", -1) + ", "
                + beacon(2, 1, "\"/game-101/beacon-one\"", -1) + ", " + beacon(3, 0, "\"/game-101/beacon-zero\"", -1) + ", "
                + beacon(4, 1, "\"/game-101/beacon-gone\"", 1) + "]}");
        // Only INTERNET and network state are granted, which is enough for requests to go out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // Requests go to the stub server through the API_PATH preference.
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PreferenceConstants.API_PATH, stub.server.base).commit();
        // The activity is only created here, so install() happens before its first resume.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        GreedyGameAgent agent = GreedyGameAgent.install(game.get(), new GreedyGameAgentInstallTest.Listener());
        game.start().resume(); // resumed before the init reply: no beacons yet
        agent.init();
        // A non-null active campaign marks the point where the init reply, and with it the beacon
        // list, has been handled.
        SdkTestSupport.idleUntil(() -> agent.activeCampaign() != null, 20000); // the init reply is handled

        Thread.sleep(10); // beacon 4 expires 1 ms (wall clock) after its start
        // 1000 ms of looper time ends the first run of every live beacon.
        tick(1000);
        String defaultUrl = "/game-101/beacon/" + agent.activeCampaign();
        // The fields per verbosity: 2 sends bid, activity and beacons (3), 1 sends only the params
        // (2), and 0 sends none.
        SdkTestSupport.idleUntil(() -> fields(defaultUrl, 0) == 3 && fields("/game-101/beacon-one", 0) == 2
                && fields("/game-101/beacon-zero", 0) == 0, 10000);
        List<String> high = posts(defaultUrl).get(0);
        assertTrue(high.contains("bid=1") && high.contains("activity=Activity"));
        JSONObject all = null;
        for (String field : high) {
            // If several beacons fields appeared, the last one would win; its value is the
            // beacon's JSON.
            all = field.startsWith("beacons=") ? new JSONObject(field.substring("beacons=".length())) : all;
        }
        assertEquals("e1", all.getString("echo"));
        // The first run reports repeat_count as the string "0", not the configured 20.
        assertEquals("0", all.getString("repeat_count"));
        assertTrue(posts("/game-101/beacon-one").get(0).containsAll(Arrays.asList("bid=2", "activity=Activity")));

        // Beacon 4 expired before its first run ended: no post, an expiry row.
        try (Cursor row = DungeonMaster.getInstance().getReadableDatabase()
                .rawQuery("SELECT extras FROM eventlog WHERE event = ?", new String[] {"beacon_expired"})) {
            assertTrue(row.moveToFirst());
            // The expiry row's extras name the active campaign as theme_id.
            assertEquals(agent.activeCampaign(), new JSONObject(row.getString(0)).getString("theme_id"));
        }

        // Paused with the activity (no runs end meanwhile), resumed with the time they had left.
        game.pause();
        // 5000 ms while paused end no run, so no posts are added.
        tick(5000);
        game.resume();
        // The runs had their full tick left at the pause, so 1000 ms after resume ends each
        // beacon's second run.
        tick(1000);
        SdkTestSupport.idleUntil(() -> fields("/game-101/beacon-one", 1) == 2 && fields(defaultUrl, 1) == 3
                && fields("/game-101/beacon-zero", 1) == 0, 10000);
        // Exactly two posts each, so the pause added none; the expired beacon never posted.
        assertEquals(2, posts(defaultUrl).size());
        assertEquals(2, posts("/game-101/beacon-one").size());
        assertEquals(2, posts("/game-101/beacon-zero").size());
        assertEquals(0, posts("/game-101/beacon-gone").size());

        // The same beacon again from a reloaded config, 300 ms into a run: still one post a tick.
        tick(300);
        // The same bid 2 comes back with an absolute URL to the same path, 300 ms into its third
        // run.
        BeaconManager.getInstance().setValues(new JSONArray("[" + beacon(2, 1, "\"" + stub.server.base + "/game-101/beacon-one\"", -1) + "]"));
        // 300 + 2000 ms crosses run ends at 1000 and 2000, so two more posts are expected; a
        // duplicate timer would add more.
        tick(2000);
        // Real sleeps let the network side finish each post, and tick(0) runs what it has posted
        // to the main looper.
        for (int i = 0; i < 30; i++) { // posts to one URL go out one at a time
            Thread.sleep(100);
            tick(0);
        }
        // 2 earlier + 2 in this stretch = 4, so the reload did not double the beacon.
        assertEquals(4, posts("/game-101/beacon-one").size());
    }

    /** Counts its runs and expiries. */
    static class Counting extends BaseBeacon {
        int completes;
        int expiries;

        /**
         * The JSON is passed straight to BaseBeacon, so missing keys exercise its defaults.
         */
        Counting(String json) throws Exception {
            super(new JSONObject(json));
        }

        @Override
        protected void onComplete() {
            completes++;
        }

        @Override
        protected void onPause(long timeLeft, int runNumber) {
        }

        @Override
        public void onExpiry() {
            expiries++;
        }

        @Override
        public String getEventName() {
            return "test";
        }

        @Override
        public long getEventTime() {
            return 0;
        }

        @Override
        public int getOffline() {
            return 0;
        }

        @Override
        public String getExtras() {
            return "{}";
        }
    }

    @Test
    public void beaconRunsEveryTickPausesResumesCompletesAndExpires() throws Exception {
        // check_tick 50 is below the 100 ms floor, so the time left is cached every 100 ms.
        Counting beacon = new Counting("{\"tick\": 1000, \"check_tick\": 50, \"repeat_count\": 1, \"expiry\": -1, \"url\": [\"u\"]}");
        // A new beacon is INITIALISED and starts RUNNING.
        assertEquals(BeaconState.INITIALISED, beacon.state());
        beacon.start();
        assertEquals(BeaconState.RUNNING, beacon.state());
        // Nothing completes at 999 ms; the run completes exactly at 1000 ms.
        tick(999);
        assertEquals(0, beacon.completes);
        tick(1);
        assertEquals(1, beacon.completes);

        tick(400);
        // Paused 400 ms into the second run, 600 ms remain, and 5000 ms while paused complete
        // nothing.
        beacon.pause();
        assertEquals(BeaconState.PAUSED, beacon.state());
        tick(5000);
        assertEquals(1, beacon.completes);
        // start() resumes from PAUSED with the remaining 600 ms: 1000 − 400 = 600, so a 600 ms
        // tick completes the run.
        beacon.start();
        assertEquals(BeaconState.RUNNING, beacon.state());
        tick(600);
        assertEquals(2, beacon.completes);
        assertEquals(BeaconState.COMPLETE, beacon.state()); // repeat_count 1: two runs
        // Once COMPLETE, further ticks add no runs.
        tick(5000);
        assertEquals(2, beacon.completes);

        // Expiry is on the wall clock: a run within it, then expired at the next check, once.
        Counting expiring = new Counting("{\"tick\": 1000, \"check_tick\": 500, \"repeat_count\": 5, \"expiry\": 1000, \"url\": [\"u\"]}");
        expiring.start();
        // 1000 ms of looper time completes one run while little wall time passes, so the beacon
        // has not expired yet.
        tick(1000);
        // Sleeping 1100 ms of real time passes the 1000 ms expiry, and the next 500 ms check marks
        // it EXPIRED.
        Thread.sleep(1100);
        tick(500);
        assertEquals(BeaconState.EXPIRED, expiring.state());
        tick(5000);
        // After the expiry there are no more runs, and onExpiry fires only once despite later
        // checks.
        assertEquals(1, expiring.completes);
        assertEquals(1, expiring.expiries);

        // Cancelled before it ever started.
        Counting unstarted = new Counting("{\"tick\": 1000, \"expiry\": -1, \"url\": [\"u\"]}");
        // cancel() from INITIALISED yields CANCELLED without a start.
        unstarted.cancel();
        assertEquals(BeaconState.CANCELLED, unstarted.state());

        // No expiry key: expired at start.
        Counting none = new Counting("{\"tick\": 1000, \"url\": [\"u\"]}");
        // Without an expiry key, start() expires the beacon immediately and calls onExpiry once.
        none.start();
        assertEquals(BeaconState.EXPIRED, none.state());
        assertEquals(1, none.expiries);
    }
}
