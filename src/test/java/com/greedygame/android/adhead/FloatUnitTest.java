/*
 * Tests the float ad unit view and its engagement window against the shared stub server. setUp
 * resets the SDK, installs the agent on a plain activity, and stores one float ad with its
 * creative copied to the path the SDK gives for it, so fetchFloatUnit finds it with no download.
 * The tests check the unit's size, place and image, the intent a tap starts, the window's load,
 * open and close reporting, its two close paths, and how page links and events are handled. Page
 * calls are read from the WebView shadow and reports from the stub's output.
 */
package com.greedygame.android.adhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.greedygame.android.R;
import com.greedygame.android.SdkTestSupport;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.GreedyGameAgentInstallTest;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.engagement_window.EngageWebView;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.engagement_window.Java2JSAgent;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.DisplayUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The float unit and its engagement window, on a float ad stored as the download stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatUnitTest {

    /**
     * One stub process serves the whole class, and setUp clears its lines so each test sees only
     * its own requests.
     */
    @ClassRule
    public static SdkTestSupport.StubRule stub = new SdkTestSupport.StubRule();
    /**
     * Used only as a key and an intent extra, because Robolectric's WebView loads nothing.
     */
    static final String PAGE = "http://127.0.0.1/page.html";

    Activity game;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons left by the previous test before the agent is installed again.
        SdkTestSupport.resetSdk();
        stub.server.lines.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PreferenceConstants.API_PATH, stub.server.base).commit();
        // A plain Activity, so the tap intent names the host as "Activity".
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GreedyGameAgent.install(game, new GreedyGameAgentInstallTest.Listener());
        // Sets up the campaign t1-r1 that the float ad below is stored under.
        CampaignManager.getInstance().incomingThemeFromServer("t1-r1", Long.MAX_VALUE, 0, false);
        String creative = CampaignManager.getInstance().getUnitLocalPath("float-ad-1.png");
        // The creative file has to exist at the SDK's local path for fetchFloatUnit to show it.
        Files.copy(Paths.get("example/campaign/creatives/float-ad-1.png"), Paths.get(creative));
        // Width and height are in dp, while x and y place the ad's centre as percentages of the
        // screen. With x 50 and y 25, the centre sits at half the width and a quarter of the
        // height, as the margin checks below show.
        JSONObject ad = new JSONObject().put("url", PAGE).put("creative", "http://127.0.0.1/float-ad-1.png")
                .put("localpath", creative).put("width", 80).put("height", 40).put("x", 50).put("y", 25);
        DungeonMaster.getInstance().insertFloatAd("t1-r1", "float-ad-1", ad.toString());
    }

    private FloatAdLayout showFloatUnit() {
        FloatAdLayout floatUnit = new FloatAdLayout(game);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(floatUnit);
        floatUnit.fetchFloatUnit("float-ad-1");
        return floatUnit;
    }

    @Test
    public void fetchShowsTheStoredCreativeAtTheAdsPlaceAndRemoveHidesIt() {
        FloatAdLayout floatUnit = showFloatUnit();

        // At density 2, dp(80) is 160, so the left margin has to be screenWidth / 2 - 80.
        int width = dp(80);
        int height = dp(40);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatUnit.getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(DisplayUtils.screenWidth / 2 - width / 2, params.leftMargin);
        assertEquals(DisplayUtils.screenHeight / 4 - height / 2, params.topMargin);
        ImageView banner = (ImageView) floatUnit.getChildAt(0);
        // The image holds the decoded creative file, checked by its own pixel width rather than
        // the layout size.
        assertEquals(64, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertTrue(floatUnit.isShown());
        // Fetching has already created the page for PAGE and started it loading, before any tap.
        assertEquals(EngageWebView.STATE.LOADING, EngagementWindowManager.getInstance().getEngagementInstance(PAGE).getState());

        floatUnit.removeAllFloatUnits();
        // Removal leaves the layout GONE.
        assertEquals(View.GONE, floatUnit.getVisibility());
    }

    @Test
    public void tapOpensTheEngagementWindowWithTheUnit() {
        // The banner is the layout's first child, and its click starts the window.
        showFloatUnit().getChildAt(0).performClick();

        Intent window = shadowOf(game).getNextStartedActivity();
        assertEquals(GGAdHeadActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("float-ad-1", window.getStringExtra("unitId"));
        // The host activity's simple class name, here Activity because game is a plain Activity.
        assertEquals("Activity", window.getStringExtra("mActivityName"));
        assertEquals(PAGE, window.getStringExtra("url"));
    }

    @Test(expected = AgentInitNotCalledException.class)
    public void fetchBeforeInstallThrows() throws Exception {
        // After the reset no agent is installed, so fetching has to throw
        // AgentInitNotCalledException.
        SdkTestSupport.resetSdk();
        new FloatAdLayout(game).fetchFloatUnit("float-ad-1");
    }

    private ActivityController<GGAdHeadActivity> openWindow() {
        // The same extras a tap puts in, with GameActivity as the host name so the reports below
        // can be matched on it.
        Intent intent = new Intent(game, GGAdHeadActivity.class).putExtra("unitId", "float-ad-1")
                .putExtra("mActivityName", "GameActivity").putExtra("url", PAGE);
        return Robolectric.buildActivity(GGAdHeadActivity.class, intent).setup();
    }

    @Test
    public void windowShowsThePageReportsOpenAndCloseAndFinishesOnThePagesClose() throws Exception {
        ActivityController<GGAdHeadActivity> window = openWindow();
        EngageWebView page = EngagementWindowManager.getInstance().getEngagementInstance(PAGE);
        ShadowWebView shadowPage = shadowOf(page);
        // The loading panel stays visible until the page reports a finished load.
        assertEquals(View.VISIBLE, window.get().findViewById(R.id.loading_panel).getVisibility());

        shadowPage.getWebViewClient().onPageFinished(page, PAGE);
        assertEquals(View.GONE, window.get().findViewById(R.id.loading_panel).getVisibility());
        // Once the load finishes, the window passes the unit to the page through a gg_init call
        // whose JSON starts with the unit id.
        assertTrue(shadowPage.getLastLoadedUrl().startsWith("javascript:gg_init({\"unit_id\":\"float-ad-1\""));

        ((Java2JSAgent) shadowPage.getJavascriptInterface("AndroidFunction")).close();
        // Closing from the page finishes the window through posted work, so the looper runs until
        // the window is finishing.
        SdkTestSupport.idleUntil(() -> window.get().isFinishing(), 5000);
        // The window is destroyed by hand so its later lifecycle steps run, and after that the
        // page's last call is gg_close.
        window.pause().stop().destroy();
        assertEquals("javascript:gg_close()", shadowPage.getLastLoadedUrl());
        // Reports reach the stub over real network threads, so the test waits up to 10 s for the
        // close report. The open and activity checks then run on the lines collected so far.
        SdkTestSupport.idleUntil(() -> stub.server.received("event=gg_adclose"), 10000);
        assertTrue(stub.server.received("event=gg_adopen"));
        assertTrue(stub.server.received("activity=GameActivity"));

        // A page that is already loaded gets gg_open at once.
        openWindow();
        assertEquals("javascript:gg_open()", shadowPage.getLastLoadedUrl());
    }

    @Test
    public void closeButtonAndOutsideTapFinishTheWindow() {
        ActivityController<GGAdHeadActivity> window = openWindow();
        ViewGroup banner = window.get().findViewById(R.id.gg_head_bannerview);
        // The banner view's first child is the close image, and it has a drawable set.
        assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
        banner.getChildAt(0).performClick();
        assertTrue(window.get().isFinishing());

        window = openWindow();
        window.get().findViewById(R.id.gg_head_outside)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A touch-down at (1, 1) on the outside area finishes the window, just as the close image
        // does.
        assertTrue(window.get().isFinishing());
    }

    @Test
    public void pageLinksAndEventsReachTheirHandlers() throws Exception {
        // The bridge is the object registered on the page kept for PAGE under the name
        // AndroidFunction.
        Java2JSAgent bridge = (Java2JSAgent) shadowOf(EngagementWindowManager.getInstance().getEngagementInstance(PAGE))
                .getJavascriptInterface("AndroidFunction");
        // Gives the page its unit id, so events sent through the bridge carry unit_id=float-ad-1.
        EngagementWindowManager.getInstance().getEngagementInstance(PAGE).setUnitID("float-ad-1");

        // redirect starts an ACTION_VIEW intent for exactly the given URL.
        bridge.redirect("https://example.com/offer");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), link.getData());

        EngageWebView page = EngagementWindowManager.getInstance().getEngagementInstance(PAGE);
        // The WebView client handles the market link by starting an activity for it, with
        // FLAG_ACTIVITY_NEW_TASK set.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.game");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An app that is not installed, on a device without a store: the link is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves throws. The client
        // still returns true, so the WebView does not load the link itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "intent://open#Intent;scheme=game;package=com.missing.app;end"));

        // An event from the page reaches the server with its name, its payload and the page's unit
        // id.
        bridge.event("gg_adclick", "cta");
        SdkTestSupport.idleUntil(() -> stub.server.received("event=gg_adclick"), 10000);
        assertTrue(stub.server.received("payload=cta"));
        assertTrue(stub.server.received("unit_id=float-ad-1"));
    }

    private static int dp(int value) {
        // Converts dp to pixels with the application's display metrics, and the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }
}
