/*
 * Drives the example game from start to finish inside Robolectric. It points the SDK at a server
 * address taken from a system property, waits for the float unit to show, taps it, and opens the
 * engagement window from the recorded intent. It then completes the page load by hand, closes the
 * window through the page bridge, and sends a debug broadcast whose acknowledgement it prints. All
 * SDK callbacks run on the main looper, which runFor advances in short steps while real time
 * passes for network threads.
 */
package com.greedygame.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.greedygame.android.adhead.GGAdHeadActivity;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.engagement_window.EngageWebView;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.engagement_window.Java2JSAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example game under Robolectric against the ad server named by the system property
 * example.api_base, stored where the set_api_base command stores it, and plays the user: taps the
 * float unit, lets the engagement page load, and presses the page's close button.
 * example/run.sh starts the stand-in and runs this with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runGame() throws InterruptedException {
        // A device grants the normal permissions that the manifest asks for at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // Written before the activity is built, so the address is already stored when onCreate
        // installs and starts the agent.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferenceConstants.API_PATH, System.getProperty("example.api_base")).commit();
        // setup() runs create, start and resume, so install and init have already been called by
        // the time it returns.
        ActivityController<GameActivity> gameScreen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = gameScreen.get();
        // Waits up to 20 s of real time, and the loop also stops at the deadline if the unit is
        // still hidden.
        long end = System.currentTimeMillis() + 20000;
        while (!game.mFloatUnit.isShown() && System.currentTimeMillis() < end) {
            runFor(100);
        }

        game.mFloatUnit.getChildAt(0).performClick();
        // Robolectric records the intent instead of starting the activity, and
        // getNextStartedActivity takes it off that record.
        Intent tap = shadowOf(game).getNextStartedActivity();
        GameActivity.print("tap on the float unit starts " + tap.getComponent().getShortClassName()
                + " for unit " + tap.getStringExtra("unitId") + ", page " + tap.getStringExtra("url"));
        // The game is paused here, just as the system pauses it when another activity comes to the
        // front.
        gameScreen.pause();
        ActivityController<GGAdHeadActivity> window = Robolectric.buildActivity(GGAdHeadActivity.class, tap).setup();
        // The manager keeps one page per URL, so the URL from the intent finds the page that the
        // float unit created.
        EngageWebView page = EngagementWindowManager.getInstance().getEngagementInstance(tap.getStringExtra("url"));
        ShadowWebView shadowPage = shadowOf(page);
        // Robolectric's WebView loads nothing, so the finished-load callback is called by hand.
        shadowPage.getWebViewClient().onPageFinished(page, tap.getStringExtra("url"));
        GameActivity.print("engagement window open, page " + page.getState() + ", calls " + shadowPage.getLastLoadedUrl());

        ((Java2JSAgent) shadowPage.getJavascriptInterface("AndroidFunction")).close();
        runFor(200);
        GameActivity.print("page's close button: window finishing " + window.get().isFinishing());
        // Finishing alone does not run the later lifecycle steps under Robolectric, so the window
        // is driven to destroyed by hand.
        window.pause().stop().destroy();
        GameActivity.print("engagement window closed, last call " + shadowPage.getLastLoadedUrl());
        gameScreen.resume();
        // Five seconds lets delayed SDK work after the return to the game run.
        runFor(5000);

        // A debug viewer's broadcast command, as the system hands it to the SDK's receiver.
        Intent command = new Intent("com.greedygame.broadcast").putExtra("cmd", "get_sdkv")
                .putExtra("to", game.getPackageName()).putExtra("from", "com.example.viewer").putExtra("id", "1");
        // The broadcast reaches registered receivers through the main looper, which is why a run
        // follows.
        game.sendBroadcast(command);
        runFor(200);
        // This list holds every broadcast the app sent, including the command itself, so only
        // intents whose cmd is "ack" are printed.
        for (Intent ack : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ack".equals(ack.getStringExtra("cmd"))) {
                GameActivity.print("command " + ack.getStringExtra("requestcmd") + " answered: " + ack.getExtras());
            }
        }
        gameScreen.pause();
        runFor(1000);
    }

    /** Runs the main thread's queue, where the SDK's callbacks and timers arrive, for a while. */
    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock on by 20 ms and runs what falls due, then sleeps
            // 20 ms so network threads can progress. For example, runFor(100) makes about five
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
