package com.greedygame.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.greedygame.android.constants.PreferenceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example game under Robolectric against the ad server named by the system property
 * example.api_base, stored where the set_api_base command stores it. example/run.sh starts the
 * stand-in and runs this with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runGame() throws InterruptedException {
        // A device grants the normal permissions that the manifest asks for at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferenceConstants.API_PATH, System.getProperty("example.api_base")).commit();
        Robolectric.buildActivity(GameActivity.class).setup();
        runFor(8000);
    }

    /** Runs the main thread's queue, where the SDK's callbacks arrive, for a while. */
    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
