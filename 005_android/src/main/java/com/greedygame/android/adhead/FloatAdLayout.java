package com.greedygame.android.adhead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.sql.DungeonMaster;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * Layout that shows a downloaded float ad as a banner; clicking the
 * banner opens the ad's engagement window in GGAdHeadActivity.
 */

public class FloatAdLayout extends FrameLayout implements IFloatUnit {
    private ImageView bannerView = null;
    private BannerContent bannerContent = null;
    private FrameLayout.LayoutParams params;
    private String unitId = null;
    private Activity activity = null;
    private AnimationOptions animation = AnimationOptions.DEFAULT;

    /**
     * activity stays null when the context is not an Activity. setActivity must then be called
     * before an ad is shown, because the click handler uses it.
     */
    public FloatAdLayout(Context context) {
        super(context);
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bannerContent = new BannerContent();
        try {
            activity = (Activity) context;
        } catch (Exception ex) {
            Logger.getLogger().e("[4.0.0] Please use setActivity(activity)", ex);

        }
    }

    /**
     * The XML constructor keeps the params parsed from attributes instead of the ad's size and
     * position.
     */
    public FloatAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.getLogger().i("[4.0.1] FloatAdLayout(Context context, AttributeSet attrs)");
        bannerContent = new BannerContent();
        isOveride = true;
        params = new FrameLayout.LayoutParams(context, attrs);
        try {
            activity = (Activity) context;
        } catch (Exception ex) {
            Logger.getLogger().e("[4.0.2] Please use setActivity(activity)", ex);
        }

    }

    /**
     * Sets the activity used to open the ad.
     *
     * @param activity the hosting activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the layout keeps its own layout params instead of the ad's size and position.
     */
    private boolean isOveride = false;

    /**
     * Units that were showing when their activity was destroyed by a configuration change, such
     * as a rotation, so that the new activity's fetch with restoreOnlyIfDestroyedByCoD restores
     * them.
     */
    private static final Set<String> shownAtConfigChange = new HashSet<String>();

    @Override
    public void fetchFloatUnit(String _unitId) throws AgentInitNotCalledException {
        fetchFloatUnit(_unitId, false);
    }

    /**
     * Shows the float creative that the download stored for the unit, at the ad's size and place,
     * and loads its engagement page ahead. With restoreOnlyIfDestroyedByCoD, the unit is shown only
     * if it was showing when a configuration change destroyed the previous activity.
     */
    @Override
    public void fetchFloatUnit(String _unitId, boolean restoreOnlyIfDestroyedByCoD) throws AgentInitNotCalledException {
        GreedyGameAgent.getInstance();
        unitId = _unitId;
        if (restoreOnlyIfDestroyedByCoD && !shownAtConfigChange.remove(unitId)) {
            return;
        }
        Logger.getLogger().i("[4.0] fetchFloatUnit - " + unitId);
        final BannerContent content = DungeonMaster.getInstance().getBannerContent(unitId,
                CampaignManager.getInstance().getActiveTheme());
        if (content == null) {
            Logger.getLogger().i("[4.1] No float unit downloaded for " + unitId);
            show(false);
            return;
        }
        bannerContent = content;

        // The banner view is created once and reused for later ads.
        if (bannerView == null) {
            bannerView = new ImageView(getContext());
            addView(bannerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        EngagementWindowManager.getInstance().getEngagementInstance(bannerContent.getWebUrl());

        // Sizes and places the layout from the ad. Width 200, height 100, x 30, y 50 gives a
        // 200x100 box, 30 px from the left and 50 px from the top.
        if (!isOveride) {
            params.width = bannerContent.getWidth();
            params.height = bannerContent.getHeight();
            params.gravity = Gravity.TOP | Gravity.LEFT;

            params.leftMargin = bannerContent.getX();
            params.topMargin = bannerContent.getY();

            setLayoutParams(params);
        }

        bannerView.setImageBitmap(BitmapFactory.decodeFile(bannerContent.getLocalPath()));

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), GGAdHeadActivity.class);
                i.putExtra("unitId", bannerContent.getUnitId());
                i.putExtra("mActivityName", activity.getClass().getSimpleName());
                i.putExtra("url", bannerContent.getWebUrl());
                activity.startActivity(i);
            }
        });

        show(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (activity != null && activity.isChangingConfigurations() && getVisibility() == View.VISIBLE && unitId != null) {
            shownAtConfigChange.add(unitId);
        }
    }

    /**
     * Hides the float ad.
     */
    @Override
    public void removeAllFloatUnits() {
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
