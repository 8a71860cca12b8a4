/*
 * Shows a full-screen, dimmed ad head made of a shared engagement web view plus a close image, or
 * the banner when no close image exists, and records when the ad is opened and closed. onCreate
 * reads the launch extras, locks the orientation to the current one and queues the adopen events.
 * onResume attaches the views, hides the loader once the page has loaded and makes touches outside
 * the web view finish the activity. onDestroy detaches the web view, shows the float layout again
 * for float launches and queues the adclose events. The static EngageWebView.alreadyClicked flag
 * is reset on every resume and pause.
 */
package com.greedygame.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.helper.DeathStarHelperID;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobqueue.GreedyReportEventJobManager;
import com.greedygame.android.jobs.ReportEventJob;
import com.greedygame.android.jobs.SyncJobDB;
import com.greedygame.android.logger.GGLogger;
import com.greedygame.android.network.GreedyAPI;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * <p/>
 * This class is used to show full screen AdHead.
 * <p/>
 * <p/>
 */

@SuppressLint("NewApi")
public class AdHeadActivity extends Activity {
    /**
     * Name of the launching activity taken from the extras; while it is null it is left out of
     * every event payload.
     */
    String activityName;
    private RelativeLayout headWebLayout;
    private FrameLayout headBannerLayout;
    private EngageWebView engageWebView;
    private GifImageView bannerView = null;
    private ImageView closeView = null;
    /**
     * Link url from the extras, handed back to the shared web view through loadIfneeded in
     * onDestroy.
     */
    private String url = null;
    private String unit_id = null;
    /**
     * True for launches from a float ad; it selects the exit transition and whether the float
     * layout is shown again on destroy.
     */
    private boolean isFloat = false;

    /**
     * On creation of activity we will get local image path and
     * link url, from where we will be dealing with theme layout.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the enter transition is set early, which is why it reads
        // the intent extra directly: the isFloat field is still false here.
        customAnimationBegin();
        super.onCreate(savedInstanceState);

        // Locks the activity to the orientation the display has at launch, as computed by
        // getCurrentScreenOrientation.
        setRequestedOrientation(getCurrentScreenOrientation());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView; requesting one
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.float_main);

        // The window is sized after the content is set, then dimmed behind at 0.51 so the screen
        // underneath stays faintly visible.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(true);
        getWindow().setDimAmount(0.51f);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Created whether or not extras arrive, so bannerView is never null by the time onResume
        // checks it.
        bannerView = new GifImageView(this);
        Intent in = getIntent();
        Bundle extras = in.getExtras();
        // Without extras, url, unit_id and activityName stay null and isFloat stays false.
        if (extras != null) {
            String localPath = extras.getString("localpath");
            bannerView.setFromFile(localPath);
            url = extras.getString("url");
            unit_id = extras.getString("unit_id");
            isFloat = extras.getBoolean("isFloat");
            activityName = extras.getString("activityName");
        }


        // The local adopen record is a persistent priority-1 job that does not wait for network;
        // the report queued by reportClickEvent is priority 12 and needs network.
        Params jobParams = new Params(1);
        jobParams.setPersistent(true);
        jobParams.setRequiresNetwork(false);

        String themeid = GlobalSingleton.getInstance().getActiveTheme();

        // Only non-null values go into the payload; JSONException is checked by the API, so it
        // must still be caught.
        JSONObject json = new JSONObject();
        try {
            if (themeid != null) json.put("themeId", themeid);
            if (activityName != null) json.put("actName", activityName);
            if (unit_id != null) json.put("unitId", unit_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One timestamp is shared by the DeathStarHelperID and the SyncJobDB record, so both
        // records of this open carry the same time.
        long ts = System.currentTimeMillis();
        DeathStarHelperID dID = new DeathStarHelperID("adopen", ts);
        reportClickEvent(dID, "gg_adopen");

        SyncJobDB syncJobDB = new SyncJobDB("adopen", json, ts, jobParams);
        GGLogger.getLogger().i("[17.6] DeathStarDB event : adopen");
        GreedyJobManager.getInstance().addJob(syncJobDB);
        // May give null, in which case onResume logs and finishes the activity.
        engageWebView = EngageWebView.getInstanceWithContext(this);
    }

    /**
     * Options other than SLIDEFROMLEFT and FADEIN keep the default transition.
     */
    private void customAnimationBegin() {
        if (getIntent().getBooleanExtra("isFloat", false)) {
            if (FloatAdLayout.openedFloatAdLayout.getGreedyAnimationOption() == FloatAdLayout.AnimationOptions.SLIDEFROMLEFT)
                overridePendingTransition(R.anim.pull_left_greedy, R.anim.hold_greedy);
            else if (FloatAdLayout.openedFloatAdLayout.getGreedyAnimationOption() == FloatAdLayout.AnimationOptions.FADEIN)
                overridePendingTransition(R.anim.fade_in_greedy, R.anim.hold_greedy);
        }
    }

    /**
     * Uses the isFloat field, so it depends on onCreate having read the extras.
     */
    private void customAnimationEnd() {
        if (isFloat) {
            if (FloatAdLayout.openedFloatAdLayout.getGreedyAnimationOption() == FloatAdLayout.AnimationOptions.SLIDEFROMLEFT)
                overridePendingTransition(R.anim.hold_greedy, R.anim.pull_right_greedy);
            else if (FloatAdLayout.openedFloatAdLayout.getGreedyAnimationOption() == FloatAdLayout.AnimationOptions.FADEIN)
                overridePendingTransition(R.anim.fade_out_greedy, R.anim.hold_greedy);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared click flag is cleared each time this screen comes to the front.
        EngageWebView.alreadyClicked = false;
        headWebLayout = (RelativeLayout) findViewById(R.id.gg_head_webview);
        headBannerLayout = (FrameLayout) findViewById(R.id.gg_head_bannerview);
        if (bannerView == null || engageWebView == null) {
            Utilities.LogE(
                    "[4.7] Due to low memory on external link, bannerView or engageWebView is null, finishing this activity",
                    null);
            finish();
        } else {
            // The loader listener is set before the web view is attached, and touch handlers are
            // wired only after both views are in place.
            showLoader();
            showWebView();
            setOutsideFinish();

            Utilities.LogI("[4.8] AdHeadActivity onResume, FloatAd.webView.getState() = " + engageWebView.getState());

        }
    }

    /**
     * Add webview and close View to the activity.
     */
    private void showWebView() {
        // The same web view instance is reused, so safeViewAdd first detaches it from any earlier
        // parent.
        safeViewAdd(headWebLayout, engageWebView);

        // Made once, so a later resume adds the same close view again and none pile up.
        if (closeView == null)
            closeView = getCloseView();

        // If the close drawable is missing, closeView stays null, the banner takes its place, and
        // the lookup is retried on the next resume.
        if (closeView != null) {
            safeViewAdd(headBannerLayout, closeView);
        } else {
            safeViewAdd(headBannerLayout, bannerView);
        }

    }

    /**
     * Loading view until the webview is fully loaded.
     */
    private void showLoader() {

        final RelativeLayout loader_view = (RelativeLayout) findViewById(R.id.loadingPanel);
        // The listener covers a page that finishes later; the state checks below cover one that
        // has already loaded.
        engageWebView.setListner(new EngageWebView.WebViewInterface() {
            @Override
            public void onPageLoad(WebView view, String url) {
                loader_view.setVisibility(View.GONE);
            }
        });
        if (engageWebView.getState() == EngageWebView.STATE.LOADED) {
            loader_view.setVisibility(View.GONE);
        }
        if (engageWebView.getState() == EngageWebView.STATE.LOADED) {
            loader_view.setVisibility(View.GONE);
        }

    }

    /**
     * When user touches outside the webview, the activity is finished.
     */
    private void setOutsideFinish() {
        // Any touch, including the first down event, on the outside area or the banner layout
        // finishes the activity; returning true consumes it.
        View outView = findViewById(R.id.gg_head_outside);
        View.OnTouchListener touchListner = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GGLogger.getLogger().i("[4.9] Clicked outside View");
                finish();
                return true;
            }
        };
        outView.setOnTouchListener(touchListner);
        headBannerLayout.setOnTouchListener(touchListner);
    }

    /**
     * Detaches the webview, shows the float ad again and records the close event.
     */
    @Override
    protected void onDestroy() {
        // Picks the exit transition to match the one used on entry.
        customAnimationEnd();
        super.onDestroy();
        // The listener is cleared along with the detach so the shared web view no longer refers to
        // this activity's loader view.
        headWebLayout.removeView(engageWebView);
        engageWebView.setListner(null);
        engageWebView.loadIfneeded(url);
        if (isFloat)
            FloatAdLayout.openedFloatAdLayout.show(true);
        // adclose is recorded the same way as adopen in onCreate: a local SyncJobDB job plus a
        // network report, sharing one timestamp.
        Params jobParams = new Params(1);
        jobParams.setPersistent(true);
        jobParams.setRequiresNetwork(false);

        String themeid = GlobalSingleton.getInstance().getActiveTheme();

        JSONObject json = new JSONObject();
        try {
            if (themeid != null) json.put("themeid", themeid);
            if (activityName != null) json.put("actname", activityName);
            if (unit_id != null) json.put("unitId", unit_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long ts = System.currentTimeMillis();
        DeathStarHelperID dID = new DeathStarHelperID("adclose", ts);

        reportClickEvent(dID, "gg_adclose");

        SyncJobDB syncJobDB = new SyncJobDB("adclose", json, ts, jobParams);

        GGLogger.getLogger().i("[17.7] DeathStarDB event : adclose");


        GreedyJobManager.getInstance().addJob(syncJobDB);

    }

    /**
     * Resets the click flag of the webview.
     */

    @Override
    protected void onPause() {
        super.onPause();
        EngageWebView.alreadyClicked = false;
    }

    /**
     * Looks up the drawable named greedy_close in the host package by name. If it is absent,
     * getIdentifier gives 0 and getDrawable throws NotFoundException. A drawable that is not a
     * BitmapDrawable fails the cast and is caught by the general branch. In both cases null is
     * returned. From Lollipop on, the theme-aware overload is used.
     */
    private Bitmap closeBitMap() {
        Bitmap bmp = null;
        try {
            Drawable d = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                d = getResources().getDrawable(
                        getResources().getIdentifier("greedy_close", "drawable", getPackageName()), getTheme());
            else
                d = getResources().getDrawable(
                        getResources().getIdentifier("greedy_close", "drawable", getPackageName()));

            BitmapDrawable bd = (BitmapDrawable) d;

            bmp = bd.getBitmap();
        } catch (Resources.NotFoundException np) {
            Utilities
                    .LogI("[4.1.0] onCloseBmp not found! To use custom close button. Place gg_close.png in drawable");
        } catch (Exception e) {
            GGLogger.getLogger().e("onCloseBmp", e);
        }
        return bmp;
    }

    /**
     * Returns null when there is no bitmap; otherwise any touch on the image finishes the
     * activity.
     */
    private ImageView getCloseView() {
        ImageView iv = null;

        Bitmap b = closeBitMap();

        if (b != null) {

            iv = new ImageView(this);
            iv.setImageBitmap(b);

            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GGLogger.getLogger().i("[4.1.1] Clicked outside View");
                    finish();
                    return true;
                }
            });
        }
        return iv;

    }

    /**
     * A view that already has a parent cannot be added to another, so it is removed from its
     * current parent before being added to l.
     */
    private void safeViewAdd(ViewGroup l, View v) {

        ViewGroup p = (ViewGroup) v.getParent();

        if (p != null)
            p.removeView(v);

        l.addView(v);
    }

    /**
     * The report uses the incoming theme, unlike the active theme used in the local JSON; unit may
     * be null, and actname is added only when known. It is queued on the separate report job
     * manager as persistent, priority 12, network required.
     */
    private void reportClickEvent(DeathStarHelperID dID, String event) {

        GlobalSingleton ggGlobals = GlobalSingleton.getInstance();

        List<Pair<String, String>> eventData = new ArrayList<>();
        eventData.add(new Pair<>("theme_id", ggGlobals.getIncomingTheme()));
        eventData.add(new Pair<>("unit", unit_id));
        if (activityName != null)
            eventData.add(new Pair<>("actname", activityName));

        GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, eventData);

        Params jobParams = new Params(12);
        jobParams.setPersistent(true);
        jobParams.setRequiresNetwork(true);

        ReportEventJob task = new ReportEventJob(sync_api, jobParams, dID);
        GreedyReportEventJobManager.getInstance().addJob(task);
    }

    /**
     * Turns display rotation and size into a fixed ActivityInfo orientation, taking into account
     * whether the device's natural orientation is tall or wide.
     */
    private int getCurrentScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Only a starting value; every switch branch below overwrites it.
        int orientation = Surface.ROTATION_0;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // True for naturally tall devices. Example: a phone at ROTATION_0 with 1080x1920 gives
        // PORTRAIT. At ROTATION_90 it is 1920x1080, which gives LANDSCAPE.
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
            // Naturally wide devices, where each rotation is a quarter turn off. Example: a tablet
            // at ROTATION_0 with 1920x1200 gives LANDSCAPE. At ROTATION_90 it is 1200x1920, which
            // fails the check above and gives PORTRAIT.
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
