/*
 * Keeps the last display size and density in static fields that other code reads directly, and
 * works out an activity orientation value from the display's rotation and its current width and
 * height. saveMetrics has to run before the fields are read, because until then they hold 0.
 * getCurrentScreenOrientation measures the display afresh on each call and does not touch the
 * fields.
 */
package com.greedygame.android.utilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

public class DisplayUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;

    /**
     * All three fields are replaced in one call, so they always come from the same DisplayMetrics
     * object.
     */
    public static void saveMetrics(DisplayMetrics metrics) {
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
    }

    /**
     * Returns the ActivityInfo.SCREEN_ORIENTATION_* value that keeps the activity's current
     * orientation, reverse orientations included.
     */
    public static int getCurrentScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = Surface.ROTATION_0;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // This test picks out displays whose shape at rotation 0 is portrait: rotation 0 or 180
        // with a taller screen, or rotation 90 or 270 with a wider one. A square screen, where
        // width equals height, always falls through to the else branch.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {

            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Here the display is landscape at rotation 0, so each rotation maps a quarter turn
            // further on. For example, ROTATION_90 with width 800 and height 1280 fails the test
            // above and gives SCREEN_ORIENTATION_PORTRAIT.
            switch (rotation) {

                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }
}
