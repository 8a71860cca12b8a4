/*
 * A WebView that tracks its load progress in a three-value state and, when the first page
 * finishes, calls the page's gg_init with data from Java2JSAgent. loadUrl moves the state from
 * NOT_STARTED to LOADING, and onPageFinished moves it to LOADED and runs gg_init only once.
 * setListner swaps in a client that does the same and also forwards each page load. FloatAd reads
 * the state to decide whether the page still needs loading.
 */
package com.greedygame.android.ads_head.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.greedygame.android.ads_head.Java2JSAgent;
import com.greedygame.android.helper.Utilities;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class CustomWebView extends WebView{
	
	public enum STATE{
		NOT_STARTED,
		LOADING,
		LOADED
	}
	
	public interface WebViewInterface{
		public void onPageLoad(WebView webView,String url);
	}

	private Activity act = null;
	private GGWebClient gg_client = null;
	private Java2JSAgent javaJsAgent;
	// NOT_STARTED until the first loadUrl, LOADING after it, LOADED after the first finished page;
	// setState can set any value directly.
	private STATE running_state = STATE.NOT_STARTED;
	
	public CustomWebView(Activity activity) {
		super(activity);
		act = activity;
		
		// init state of webview
		running_state = STATE.NOT_STARTED;
		
		// java to javascript bridge
		javaJsAgent = new Java2JSAgent(activity);
		requestFocus(View.FOCUS_DOWN);
		setBackgroundColor(Color.TRANSPARENT);

		// enable app cache
		getSettings().setAppCacheEnabled(true);
		this.setWebChromeClient(new CustomChromeClient());
		
		// set javascriptObject to customize functionality
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			addJavascriptInterface(javaJsAgent, "AndroidFunction");
		}
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		// initialized gg client
		gg_client = new GGWebClient(act) {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				Utilities.LogD("[4.8.1x] AdHead page load from " + url);
				// Guards the injection so gg_init runs once; the javascript: load below passes
				// through the overridden loadUrl but leaves the state LOADED.
				if(running_state != STATE.LOADED){
					running_state = STATE.LOADED;
					webView.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() +")");
				}
			}
		};
		
		// set web view client
		this.setWebViewClient(gg_client);
	}
	
	@Override
	public void loadUrl(String url) {
		Utilities.LogD("Loading URI "+ url);
		// Only NOT_STARTED advances, so later loads, including javascript: calls, never move the
		// state back from LOADED.
		if(running_state == STATE.NOT_STARTED)
			running_state = STATE.LOADING;
	 	super.loadUrl(url);
	}

	public void setListner(final WebViewInterface weblistner){
		// Passing null restores the default client, which still injects gg_init but no longer
		// reports page loads.
		if(weblistner == null)
			this.setWebViewClient(gg_client);
		else{
			this.setWebViewClient(new GGWebClient(act) {
				@Override
				public void onPageFinished(WebView webView, String url) {
					super.onPageFinished(webView, url);
					Utilities.LogD("[4.8.1] AdHead page load from " + url);
					if(running_state != STATE.LOADED){
						running_state = STATE.LOADED;
						webView.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() +")");
					}
					weblistner.onPageLoad(webView, url);
				}
			});
		}
	}
	
	public STATE getState(){
		return running_state;
	}
	
	public void setState(STATE state){
		this.running_state = state;
	}
}
