package com.greedygame.android.ads_head.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;

import com.greedygame.android.ads_head.Java2JSAgent;
import com.greedygame.android.helper.Utilities;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
@SuppressWarnings("deprecation")
public class EngageWebView extends WebView {
	public static enum STATE {
		NOT_STARTED, LOADING, LOADED
	};

	public static interface WebViewInterface {
		public void onPageLoad(WebView w, String URL);
	}

	private static EngageWebView mInstance = null;
	private Java2JSAgent javaJsAgent;

	public static EngageWebView getInstanceWithContext(Context context) {

		if (mInstance == null) {
			mInstance = new EngageWebView(context);
		}
		return mInstance;
	}

	private GGWebClient gg_client = null;
	private STATE running_state = STATE.NOT_STARTED;

	private EngageWebView(Context context) {
		super(context);
		running_state = STATE.NOT_STARTED;
		javaJsAgent = new Java2JSAgent(context);
		requestFocus(View.FOCUS_DOWN);
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setAppCacheEnabled(true);
		setWebChromeClient(new VideoChromeClient());
		addJavascriptInterface(javaJsAgent, "AndroidFunction");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setPluginState(PluginState.ON);
		final int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT > 16) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		// To get loading error
		gg_client = new GGWebClient(getContext()) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url != null && url.contains("gg_init")) {
					Utilities.LogI("[4.8.1x] AdHead page load from javascript:gg_init()");
				} else {
					Utilities.LogI("[4.8.1x] AdHead page load from " + url);
				}
				// Invoke javascript only once.
				if (running_state != STATE.LOADED) {
					running_state = STATE.LOADED;
					view.loadUrl("javascript:gg_init("
							+ javaJsAgent.onInitData() + ")");
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Utilities.LogE("[4.8.1x] error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		};
		setWebViewClient(gg_client);

	}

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

		if (url.contains("gg_init")) {
			Utilities.LogI("[4.11] Loading URI javascript:gg_init()");
		} else {
			Utilities.LogI("[4.11] Loading URI " + url);
		}
		// if called first time, starts onLoad cycle. other times, simply calls
		// JS
		if (running_state == STATE.NOT_STARTED)
			running_state = STATE.LOADING;

		super.loadUrl(url);
	}

	public void setListner(final WebViewInterface weblistner) {
		if (weblistner == null)
			setWebViewClient(gg_client);
		else {
			setWebViewClient(new GGWebClient(getContext()) {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (url.contains("gg_init")) {
						Utilities.LogI("[4.8.1] AdHead page load from javascript:gg_init()");
					} else {
						Utilities.LogI("[4.8.1] AdHead page load from " + url);
					}
					// Invoke javascript only once.
					if (running_state != STATE.LOADED) {
						running_state = STATE.LOADED;
						view.loadUrl("javascript:gg_init("
								+ javaJsAgent.onInitData() + ")");
					}
					weblistner.onPageLoad(view, url);

				}
			});
		}
	}

	public STATE getState() {
		return running_state;
	}

	public void setState(STATE state) {
		this.running_state = state;
	}
}
