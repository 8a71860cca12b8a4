package com.greedygame.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.IFloatAdInterface;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.AdRequestJob;
import com.greedygame.android.logger.GGLogger;
import com.path.android.jobqueue.Params;

import java.io.UnsupportedEncodingException;

/**
 * <p/>
 * Layout that fetches a float ad and shows it as a banner; clicking the
 * banner opens the ad in AdHeadActivity.
 */

public class FloatAdLayout extends FrameLayout implements IFloatAdInterface {
    /**
     * Set when a banner is clicked and read by AdHeadActivity for its transitions and to show the
     * banner again on close. It keeps that layout referenced until another banner is clicked.
     */
    public static FloatAdLayout openedFloatAdLayout = null;
    private GifImageView bannerView = null;
    private BannerContent bannerContent = null;
    private FrameLayout.LayoutParams params;
    private boolean isAttemptRemove = false;
    private String unitId = null;
    private Activity activity = null;
    private AnimationOptions animation = AnimationOptions.DEFAULT;

    /**
     * activity stays null when the context is not an Activity. setActivity must then be called
     * before an ad loads, because the load callback and the click handler use it.
     */
    public FloatAdLayout(Context context) {
        super(context);
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bannerContent = new BannerContent();
        try {
            activity = (Activity) context;
        } catch (Exception ex) {
            GGLogger.getLogger().e("[4.0.0] Please use setActivity(activity)", ex);

        }
    }

    /**
     * The XML constructor keeps the params parsed from attributes. fetchHeadAd(String) resets
     * isOveride to false, while fetchHeadAd(String, true) keeps it.
     */
    public FloatAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utilities.LogI("[4.0.1] FloatAdLayout(Context context, AttributeSet attrs)");
        bannerContent = new BannerContent();
        isOveride = true;
        params = new FrameLayout.LayoutParams(context, attrs);
        try {
            activity = (Activity) context;
        } catch (Exception ex) {
            GGLogger.getLogger().e("[4.0.2] Please use setActivity(activity)", ex);
        }

    }

    /**
     * Sets the activity used to open the ad and run UI work.
     *
     * @param activity the hosting activity
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private AdRequestJob f_task = null;

    /**
     * Whether the layout keeps its own layout params instead of the ad's size and position.
     */
    private boolean isOveride = false;

    /**
     * -1, -1 means no explicit position, so the banner content's own coordinates are used.
     */
    @Override
    public void fetchHeadAd(String _unitId) throws AgentInitNotCalledException {
        isAttemptRemove = false;
        isOveride = false;
        unitId = _unitId;
        if (GlobalSingleton.getInstance().getContext() == null) {
            Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
            throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
        }
        fetchHeadAd(unitId, -1, -1);

    }

    @Override
    public void fetchHeadAd(String _unitId, boolean _isOveride) throws AgentInitNotCalledException {
        isAttemptRemove = false;
        isOveride = _isOveride;
        unitId = _unitId;
        if (GlobalSingleton.getInstance().getContext() == null) {
            Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
            throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
        }


        fetchHeadAd(unitId, -1, -1);

    }

    /**
     * Unlike the other overloads, this one leaves isOveride as previously set. unitId must be
     * non-null, since equals is called on it.
     */
    @Override
    public void fetchHeadAd(String _unitId, int diX, int diY) throws AgentInitNotCalledException {
        isAttemptRemove = false;
        unitId = _unitId;
        if (GlobalSingleton.getInstance().getContext() == null) {
            Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
            throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
        }

        GGLogger.getLogger().i("[4.0] FetchHeadAd - " + unitId + " with " + diX + "," + diY + ", previous unitId=" + bannerContent.getUnitId());
        // The same unit as the last loaded banner is not requested again; the layout is only made
        // visible.
        if (unitId.equals(bannerContent.getUnitId())) {
            GGLogger.getLogger().i("[4.1] FetchHeadAd - " + unitId + " isCached");

            if (getVisibility() != View.VISIBLE)
                setVisibility(View.VISIBLE);
        } else {
            // An unfinished earlier request is cancelled before f_task is replaced.
            AdRequestJob currentTask = f_task;
            if (currentTask != null && (currentTask.getStatus() == AdRequestJob.RUNNING || currentTask.getStatus() == AdRequestJob.PENDING))
                currentTask.cancel();
            try {
                // Priority 20, dropped on process restart, waits for network.
                Params param = new Params(20);
                param.setPersistent(false);
                param.setRequiresNetwork(true);
                f_task = new AdRequestJob(unitId, new AdRequestJob.OnUnitTaskDone2() {

                    @Override
                    public void onDone(final BannerContent _bannerContent) {

                        // The Thread is only used as a Runnable for runOnUiThread, so run()
                        // executes on the UI thread. This is required for addView and
                        // setLayoutParams.
                        Thread bannerCreator = new Thread() {
                            @Override
                            public void run() {
                                // Discards a result that arrives empty or after removeAllHeadAd or
                                // removeFloatAd.
                                if (_bannerContent == null || isAttemptRemove) {
                                    return;
                                }

                                bannerContent = _bannerContent;

                                // The banner view is created once and reused for later ads.
                                if (bannerView == null) {
                                    bannerView = new GifImageView(getContext());
                                    addView(bannerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                }

                                EngageWebView.getInstanceWithContext(getContext()).loadUrl(bannerContent.getWebUrl());
                                EngageWebView.getInstanceWithContext(getContext()).setLayoutParams(
                                        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                // Only a positive diX or diY replaces the content's position; -1
                                // leaves it.
                                if (diX > 0 || diY > 0) {
                                    bannerContent.setdiXY(diX, diY);
                                }

                                // Sizes and places the layout from the ad. Width 200, height 100,
                                // x 30, y 50 gives a 200x100 box, 30 px from the left and 50 px
                                // from the top.
                                if (!isOveride) {
                                    params.width = bannerContent.getWidth();
                                    params.height = bannerContent.getHeight();
                                    params.gravity = Gravity.TOP | Gravity.LEFT;

                                    params.leftMargin = bannerContent.getX();
                                    params.topMargin = bannerContent.getY();

                                    setLayoutParams(params);
                                }

                                bannerView.setFromFile(bannerContent.getLocalPath());

                                bannerView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // openedFloatAdLayout must be set before the activity
                                        // starts, because AdHeadActivity reads it.
                                        show(false);
                                        openedFloatAdLayout = FloatAdLayout.this;

                                        Intent i = new Intent(getContext(), AdHeadActivity.class);
                                        i.putExtra("localpath", bannerContent.getLocalPath());
                                        i.putExtra("url", bannerContent.getWebUrl());
                                        i.putExtra("unit_id", bannerContent.getUnitId());
                                        i.putExtra("isFloat", true);
                                        i.putExtra("activityName", activity.getClass().getSimpleName());
                                        activity.startActivity(i);
                                    }
                                });

                                show(true);

                            }
                        };
                        activity.runOnUiThread(bannerCreator);
                    }
                }, param);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
            GreedyJobManager.getInstance().addJobInBackground(f_task);
        }
    }

    /**
     * Cancels a pending ad request and hides the float ad.
     */
    @Override
    public void removeAllHeadAd() {
        // The flag makes a callback still in flight skip showing the ad. bannerContent is kept, so
        // a later fetch of the same unit is served from the cache.
        isAttemptRemove = true;
        if (f_task != null && (f_task.getStatus() == AdRequestJob.RUNNING || f_task.getStatus() == AdRequestJob.PENDING))
            f_task.cancel();
        show(false);
    }

    public void removeFloatAd() {
        isAttemptRemove = true;
        if (f_task != null && (f_task.getStatus() == AdRequestJob.RUNNING || f_task.getStatus() == AdRequestJob.PENDING))
            f_task.cancel();
        show(false);
    }

    public void setGreedyAnimation(AnimationOptions option) {
        animation = option;
    }

    public AnimationOptions getGreedyAnimationOption() {
        return animation;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden banner takes no space. Visibility is only set when
     * it changes.
     */
    public void show(boolean _show) {
        if (_show) {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        } else {
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        }
    }

    // ANIMATION OPTIONS
    public enum AnimationOptions {
        /**
         * Only SLIDEFROMLEFT and FADEIN change AdHeadActivity's transitions.
         */
        DEFAULT, SLIDEFROMLEFT, SLIDEFROMTOP, FADEIN;
    }

}
