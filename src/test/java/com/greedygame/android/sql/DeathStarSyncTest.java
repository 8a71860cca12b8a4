package com.greedygame.android.sql;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.GreedyGameAgentInstallTest;
import com.greedygame.android.constants.RequestConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The event log: logged requests retried with their tries, and synced in batches by the deathstar. */
@RunWith(RobolectricTestRunner.class)
public class DeathStarSyncTest {

    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();
    GreedyGameAgent agent;

    @Before
    public void setUp() throws Exception {
        stub.server.freshSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        agent = GreedyGameAgent.install(game, new GreedyGameAgentInstallTest.Listener());
    }

    /** init() with the deathstar settings given, until the init reply is handled. */
    void init(String deathstar) throws Exception {
        stub.server.setCampaign("{\"theme\": \"t100\", \"deathstar\": " + deathstar + "}");
        agent.init();
        SdkTestSupport.idleUntil(() -> agent.activeCampaign() != null, 20000);
    }

    /** The deathstar posts' rows of the given event. */
    static List<JSONArray> synced(String event) {
        List<JSONArray> posts = new ArrayList<JSONArray>();
        for (String line : stub.server.lines) {
            if (line.startsWith("  deathstar=") && line.contains("\"event\":\"" + event + "\"")) {
                try {
                    posts.add(new JSONArray(line.substring("  deathstar=".length())));
                } catch (JSONException e) {
                    throw new AssertionError(line, e);
                }
            }
        }
        return posts;
    }

    static int count(String sql, String event) {
        try (Cursor cursor = DungeonMaster.getInstance().getReadableDatabase().rawQuery(sql, new String[] {event})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    static int requests(String prefix) {
        int n = 0;
        for (String line : stub.server.lines) {
            n += line.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void failedEventIsTriedTenTimesThenSentByThePeriodicSyncThatAnEmptyFirstPassStarted() throws Exception {
        init("{\"interval\": 300}"); // the first pass finds no row to sync
        RequestConstants.setApiBase(stub.server.base + "/missing");

        agent.onCustomEvent("lost");
        SdkTestSupport.idleUntil(() -> count("SELECT tries FROM eventlog WHERE event = ? AND queued = 0", "custom") == 9, 20000);
        assertEquals(10, requests("REQ POST /missing/game-101/events"));

        SdkTestSupport.idleUntil(() -> count("SELECT COUNT(*) FROM eventlog WHERE event = ? AND synced_at > 0", "custom") == 1
                && synced("custom").size() == 1, 10000);
        JSONArray rows = synced("custom").get(0);
        assertEquals(1, rows.length());
        assertEquals(9, rows.getJSONObject(0).getInt("tries"));
        assertEquals("lost", new JSONObject(rows.getJSONObject(0).getString("extras")).getString("payload"));
    }

    @Test
    public void rowsAreSyncedInBatchesOfTheInitRepliesBatchSizeAndMarkedSynced() throws Exception {
        for (int i = 1; i <= 5; i++) {
            final long created = i * 1000L;
            DungeonMaster.getInstance().enqueue(new DungeonInterface() {
                public String getEventName() {
                    return "ds_row";
                }

                public long getEventTime() {
                    return created;
                }

                public int getOffline() {
                    return 0;
                }

                public String getExtras() {
                    return "{}";
                }
            });
        }

        init("{\"batchsize\": 2}");
        SdkTestSupport.idleUntil(() -> count("SELECT COUNT(*) FROM eventlog WHERE event = ? AND synced_at > 0", "ds_row") == 5
                && synced("ds_row").size() == 3, 20000);
        List<JSONArray> posts = synced("ds_row");
        assertEquals(3, posts.size());
        for (int i = 0; i < 3; i++) {
            int size = i < 2 ? 2 : 1;
            assertEquals(size, posts.get(i).length());
            assertEquals(size, posts.get(i).getJSONObject(0).getInt("batchsize"));
            assertEquals(i * 2000 + 1000, posts.get(i).getJSONObject(0).getLong("created_at"));
        }
    }
}
