/*
 * Tests init() paths that finish without the server's reply: a debug preview folder, stored
 * offline themes chosen by priority when there is no network, and the no-network cases that are
 * not available. It also checks that install removes expired theme rows and their unit folders.
 * Theme rows go straight into the DungeonMaster database through addTheme, with folder names that
 * mirror the stored path, and the API path preference points requests at the stub server.
 */
package com.greedygame.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.helper.ThemesObject;
import com.greedygame.android.sql.DungeonMaster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Themes that init() runs without the server's reply: preview, offline; and expired themes. */
@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentThemesTest {

    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();

    GreedyGameAgentInstallTest.Listener listener = new GreedyGameAgentInstallTest.Listener();
    Activity game;
    File units;

    @BeforeClass
    public static void noCampaign() throws Exception {
        // An empty campaign is set once for the class, so any init that did reach the server would
        // not make a campaign available.
        stub.server.setCampaign("{}");
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // Requests go to the stub server through the API_PATH preference, which is written before
        // install.
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PreferenceConstants.API_PATH, stub.server.base).commit();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The units root; preview and theme folders are created under it to match the paths the
        // rows store.
        units = new File(RuntimeEnvironment.getApplication().getFilesDir(), "greedygame/units");
    }

    /**
     * The stored path is greedygame/units/<theme>-<random>, for example
     * "greedygame/units/310-r31", which matches the campaign id expected in the offline test and
     * the folders made in the expiry test.
     */
    private static void addTheme(String theme, String random, long expiry, int priority, boolean offline) {
        ThemesObject row = new ThemesObject();
        row.setThemeID(theme);
        row.setRandomID(random);
        row.setExpiryAt(expiry);
        row.setPriority(priority);
        row.setOffline(offline);
        row.setPath("greedygame/units/" + theme + "-" + random);
        DungeonMaster.getInstance().addTheme(row);
    }

    private static void noNetwork() {
        // A null active network means no connectivity.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void previewFolderRunsItsThemeWithoutInitAndStoresItsFloats() throws Exception {
        // A folder debug/p7 is used as a preview whose campaign id is the folder name, "p7".
        File preview = new File(units, "debug/p7");
        assertTrue(preview.mkdirs());
        // The preview's float unit list maps namespace float-ad-1 to a creative URL and a page
        // URL; only the page URL is checked.
        Files.write(new File(preview, "floatunit.json").toPath(), ("[{\"namespace\": \"float-ad-1\", \"unit_url\":"
                + " \"http://127.0.0.1/f.png\", \"html_url\": \"http://127.0.0.1/page.html\"}]").getBytes(StandardCharsets.UTF_8));
        GreedyGameAgent agent = GreedyGameAgent.install(game, listener);

        agent.init();

        // The full sequence is reported even though no request was made.
        assertEquals("[init CAMPAIGN_AVAILABLE, progress 100.0, download]", listener.calls.toString());
        assertEquals("p7", agent.activeCampaign());
        // The float entry is stored under its namespace with the preview id as the theme.
        assertEquals("http://127.0.0.1/page.html", DungeonMaster.getInstance().getBannerContent("float-ad-1", "p7").getWebUrl());
        try (Cursor init = DungeonMaster.getInstance().getReadableDatabase()
                .rawQuery("SELECT _id FROM eventlog WHERE event = ?", new String[] {"gginit"})) {
            // No gginit event row was logged, which is what shows that init contacted nothing.
            assertEquals(0, init.getCount()); // no init request was made
        }
    }

    @Test
    public void offlineThemeRunsWithoutNetwork() {
        noNetwork();
        GreedyGameAgent agent = GreedyGameAgent.install(game, listener);
        // Both themes are offline and never expire; only their priorities differ, 9 and 10.
        addTheme("300", "r3", Long.MAX_VALUE, 9, true);
        addTheme("310", "r31", Long.MAX_VALUE, 10, true);

        agent.init();

        assertEquals("[init CAMPAIGN_AVAILABLE, progress 100.0, download]", listener.calls.toString());
        // Compared as text, "9" would come after "10"; as numbers, 10 wins and 310-r31 is chosen.
        assertEquals("310-r31", agent.activeCampaign()); // priorities compare as numbers
    }

    @Test
    public void withoutNetworkNoOfflineThemeOrOneBelowAnotherThemesPriorityIsNotAvailable() {
        noNetwork();
        // With no network and no stored themes, init reports not available at once.
        GreedyGameAgent.install(game, listener).init();
        assertEquals("[init CAMPAIGN_NOT_AVAILABLE]", listener.calls.toString());

        // The only offline theme has priority 0, while the online one has 5, so without network
        // neither can run.
        addTheme("300", "r3", Long.MAX_VALUE, 0, true);
        addTheme("400", "r4", Long.MAX_VALUE, 5, false);
        listener.calls.clear();
        // Install runs again on the same game, with calls cleared so that only the second report
        // is checked.
        GreedyGameAgent.install(game, listener).init();
        assertEquals("[init CAMPAIGN_NOT_AVAILABLE]", listener.calls.toString());
    }

    @Test
    public void expiredThemesRowAndFilesAreRemovedAtTheNextStart() throws Exception {
        GreedyGameAgent.install(game, listener);
        // Expiry 1 is long past, while Long.MAX_VALUE never expires, so only theme 100 is stale.
        addTheme("100", "r1", 1, 0, false);
        addTheme("200", "r2", Long.MAX_VALUE, 0, false);
        for (String dir : new String[] {"100-r1", "200-r2"}) {
            assertTrue(new File(units, dir).mkdirs());
            // Each folder gets a unit file, so removal of the expired folder with its contents is
            // shown, as is the survival of the other.
            assertTrue(new File(units, dir + "/unit-logo").createNewFile());
        }

        // After a reset, the install below behaves as a new start and performs the expiry cleanup.
        SdkTestSupport.resetSdk();
        GreedyGameAgent.install(game, listener);

        ArrayList<ThemesObject> themes = DungeonMaster.getInstance().getAllThemes();
        assertEquals(1, themes.size());
        assertEquals("200", themes.get(0).getThemeID());
        // The expired theme's folder is removed while the live theme's unit file remains.
        assertFalse(new File(units, "100-r1").exists());
        assertTrue(new File(units, "200-r2/unit-logo").exists());
        DungeonMaster.getInstance().deleteTheme(999); // no such row: nothing to delete
        assertEquals(1, DungeonMaster.getInstance().getAllThemes().size());
    }
}
