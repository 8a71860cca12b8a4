/*
 * Frame layout that fetches a head ad for a unit id in the background and shows it as a tappable
 * GIF banner. fetchHeadAd needs GreedyGameAgent to have been constructed first. It skips the
 * request when the unit is already loaded and cancels a running request. When the result arrives,
 * the layout sizes and positions itself from the returned BannerContent unless override is set,
 * preloads the ad's web URL into the shared EngageWebView and becomes visible. Tapping the banner
 * hides the layout, stores it in a static field and starts AdHeadActivity, which shows it again on
 * destroy.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.IFloatAdInterface;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.AdRequestTask;

public class FloatAdLayout extends FrameLayout implements IFloatAdInterface {

	/**
	 * Set on banner click and read by AdHeadActivity.onDestroy to make this layout visible again.
	 */
	public static FloatAdLayout openedFloatAdLayout = null;
	private GifImageView bannerView = null;
	private BannerContent bannerContent = null;
	private LayoutParams params;
	/**
	 * Set by removeAllHeadAd so that a result arriving afterwards is dropped; every fetchHeadAd
	 * overload resets it.
	 */
	private boolean isAttemptRemove = false;
	private String unitId = null;
	private Activity activity = null;

	public FloatAdLayout(Context context) {
		super(context);
		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		bannerContent = new BannerContent();
		try {
			// A context that is not an Activity throws ClassCastException, which is caught here.
			// activity then stays null, and setActivity must be called before the banner is
			// clicked.
			activity = (Activity) context;
		} catch (Exception ex) {
			Utilities.LogE("Please use setActivity(activity)", ex);
		}
	}

	public FloatAdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Utilities.LogI("FloatAdLayout(Context context, AttributeSet attrs)");
		bannerContent = new BannerContent();
		// A layout inflated from XML keeps the size and position from its attributes instead of
		// the values from the ad response.
		isOveride = true;
		params = new LayoutParams(context, attrs);
		try {
			activity = (Activity) context;
		} catch (Exception ex) {
			Utilities.LogE("Please use setActivity(activity)", ex);
		}
	}

	@Override
	public void setActivity(Activity act) {
		this.activity = act;
	}

	private AdRequestTask f_task = null;
	/**
	 * When true, the result callback leaves the layout parameters untouched. Field initializers
	 * run before constructor bodies, so the true set by the XML constructor is not overwritten by
	 * this initializer.
	 */
	private boolean isOveride = false;

	@Override
	public void fetchHeadAd(String _unitId) throws AgentInitNotCalledException {
		isAttemptRemove = false;
		// Resets override, so even a layout inflated from XML is repositioned from the ad response
		// after this call.
		isOveride = false;
		unitId = _unitId;
		if (GreedyGameAgent.AppContext == null) {
			Throwable t = new Throwable(
					"call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException(
					"GreedyGameAgent's init is not called", t);

		}
		// -1, -1 means no offset, because the callback applies offsets only when one of them is
		// positive.
		fetchHeadAd(unitId, -1, -1);
	}

	@Override
	public void fetchHeadAd(String _unitId, boolean _isOveride)
			throws AgentInitNotCalledException {
		isAttemptRemove = false;
		isOveride = _isOveride;
		unitId = _unitId;
		if (GreedyGameAgent.AppContext == null) {
			Throwable t = new Throwable(
					"call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException(
					"GreedyGameAgent's init is not called", t);
		}
		fetchHeadAd(unitId, -1, -1);
	}

	@Override
	public void fetchHeadAd(String _unitId, final int diX, final int diY)
			throws AgentInitNotCalledException {
		isAttemptRemove = false;
		this.unitId = _unitId;

		if (GreedyGameAgent.AppContext == null) {
			Throwable t = new Throwable(
					"call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException(
					"GreedyGameAgent's init is not called", t);
		}
		Utilities.LogI("[4.0] FetchHeadAd - " + unitId + " with " + diX + ","
				+ diY + ", previous unitId=" + bannerContent.getUnitId());

		// Compares against the unit id of the last content that arrived, so a repeat call only
		// makes the existing banner visible, with no new request. A null unit id throws here.
		if (unitId.equals(bannerContent.getUnitId())) {
			Utilities.LogI("[4.1] FetchHeadAd - " + unitId + " isCached");
			if (this.getVisibility() != VISIBLE)
				this.setVisibility(VISIBLE);
			return;
		}

		// Only a task in the RUNNING state is cancelled before the new request replaces it.
		if (f_task != null) {
			if (f_task.getStatus() == AsyncTask.Status.RUNNING)
				f_task.cancel(true);
		}

		f_task = new AdRequestTask(unitId,
				new AdRequestTask.onUnitTaskDone() {
					@Override
					public void onDone(BannerContent _bannerContent) {
						if (_bannerContent != null && !isAttemptRemove) {
							bannerContent = _bannerContent;
							if (bannerView == null) {
								bannerView = new GifImageView(getContext());
								addView(bannerView, new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT));
							}
							EngageWebView.getInstanceWithContext(getContext())
									.loadUrl(bannerContent.getWebUrl());

							// With (-1, -1) nothing is applied; with (0, 40) setdiXY is called,
							// since diY is positive.
							if (diX > 0 || diY > 0) {
								bannerContent.setdiXY(diX, diY);
							}
							// Width, height and margins come from the content, and LEFT|TOP
							// gravity makes the margins act as x and y.
							if (!isOveride) {
								params.width = bannerContent.getWidth();
								params.height = bannerContent.getHeight();
								params.gravity = Gravity.LEFT | Gravity.TOP;
								params.leftMargin = bannerContent.getX();
								params.topMargin = bannerContent.getY();
								setLayoutParams(params);
							}
							bannerView.setFromFile(bannerContent.getLocalPath());
							bannerView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									show(false);
									// Must be set before the activity starts, because
									// AdHeadActivity reads it in onDestroy.
									openedFloatAdLayout = FloatAdLayout.this;
									Intent intent = new Intent(getContext(),
											AdHeadActivity.class);
									intent.putExtra("localpath",
											bannerContent.getLocalPath());
									intent.putExtra("url",
											bannerContent.getWebUrl());
									intent.putExtra("unit_id",
											bannerContent.getUnitId());
									activity.startActivity(intent);
								}
							});
							show(true);
						}
					}
				});
		f_task.execute();

	}

	@Override
	public void removeAllHeadAd() {
		Utilities.LogI("[4.0] removeAllHeadAd - " + unitId);
		isAttemptRemove = true;
		if (f_task != null) {
			if (f_task.getStatus() == AsyncTask.Status.RUNNING)
				f_task.cancel(true);
		}
		// GONE makes the layout take no space, and a later fetch for the same unit shows it again
		// without a new request.
		show(false);
	}

	/**
	 * Visibility is changed only when it differs from the requested state.
	 */
	public void show(boolean visible) {
		if (visible) {
			if (this.getVisibility() != VISIBLE)
				this.setVisibility(VISIBLE);
		} else {
			if (this.getVisibility() != GONE)
				this.setVisibility(GONE);
		}

	}

}
