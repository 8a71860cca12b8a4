/*
 * A transparent, JavaScript-enabled WebView for an engagement page that tracks a three-step load
 * state and hands the page its start data once per load cycle. The first loadUrl moves NOT_STARTED
 * to LOADING. The first onPageFinished after that moves to LOADED and calls the page's gg_init
 * with the Java2JSAgent's init data. loadIfneeded resets to NOT_STARTED, so the next finished load
 * runs gg_init again. Page-finish and close events go to listeners set by the owner, and link taps
 * are handled by GGWebClient.
 */
package com.greedygame.android.engagement_window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.greedygame.android.logger.Logger;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
@SuppressWarnings("deprecation")
public class EngageWebView extends WebView {
	public static enum STATE {
		NOT_STARTED, LOADING, LOADED
	};

	// Bridge object exposed to the page as AndroidFunction; it also supplies the data passed to
	// gg_init.
	private Java2JSAgent javaJsAgent;
	private String mUnitID;
	private WebViewInterface mPageLoadListener;
	private OnEngagementCloseListener mCloseListener;

	private GGWebClient gg_client = null;
	// Changed by loadUrl, the page-finish callback and loadIfneeded; setState lets the owner force
	// a value, e.g. NOT_STARTED to get gg_init run on the next page finish.
	private STATE running_state = STATE.NOT_STARTED;

	public EngageWebView(Context context) {
		super(context);
		running_state = STATE.NOT_STARTED;
		javaJsAgent = new Java2JSAgent(this);
		requestFocus(View.FOCUS_DOWN);
		setBackgroundColor(Color.TRANSPARENT);
		setWebChromeClient(new WebChromeClient());
		// Below API 17 a page could reach any public method of the bridge by reflection.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			addJavascriptInterface(javaJsAgent, "AndroidFunction");
		}
		getSettings().setJavaScriptEnabled(true);
		// Lets the page load files from device storage.
		getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		// To get loading error
		gg_client = new GGWebClient(getContext()) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url != null && url.contains("gg_init")) {
					Logger.getLogger().i("[4.8.1x] AdHead page load from javascript:gg_init()");
				} else {
					Logger.getLogger().i("[4.8.1x] AdHead page load from " + url);
				}
				// Invoke javascript only once.
				if (running_state != STATE.LOADED) {
					running_state = STATE.LOADED;
					view.loadUrl("javascript:gg_init("
							+ javaJsAgent.onInitData() + ")");
				}
				// Runs on every finished load, not only the first.
				if (mPageLoadListener != null) {
					mPageLoadListener.onPageLoad();
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.getLogger().e("[4.8.1x] error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		};
		setWebViewClient(gg_client);

	}

	// Does nothing unless the current page has finished loading; the load is posted to the view's
	// message queue instead of running inside the caller.
	public void loadIfneeded(final String url) {
		if (running_state == STATE.LOADED) {
			running_state = STATE.NOT_STARTED;
			this.post(new Runnable() {

				@Override
				public void run() {
					loadUrl(url);
				}
			});
		}
	}

	@Override
	public void loadUrl(String url) {

		// url must not be null here.
		if (url.contains("gg_init")) {
			Logger.getLogger().i("[4.11] Loading URI javascript:gg_init()");
		} else {
			Logger.getLogger().i("[4.11] Loading URI " + url);
		}
		// if called first time, starts onLoad cycle. other times, simply calls
		// JS
		if (running_state == STATE.NOT_STARTED)
			running_state = STATE.LOADING;

		super.loadUrl(url);
	}

	/**
	 * The listener is called each time a page finishes loading; null removes it.
	 */
	public void setPageLoadListener(WebViewInterface pageLoadListener) {
		mPageLoadListener = pageLoadListener;
	}

	public void setOnEngagementCloseListener(OnEngagementCloseListener closeListener) {
		mCloseListener = closeListener;
	}

	/**
	 * Called by the page through the bridge; the listener runs on the main thread.
	 */
	void close() {
		post(new Runnable() {

			@Override
			public void run() {
				if (mCloseListener != null) {
					mCloseListener.onCloseCalled();
				}
			}
		});
	}

	public void setUnitID(String unitID) {
		mUnitID = unitID;
	}

	public String getUnitID() {
		return mUnitID;
	}

	public STATE getState() {
		return running_state;
	}

	public void setState(STATE state) {
		this.running_state = state;
	}
}
