/*
 * A WebView subclass set up for transparent, JavaScript-enabled pages with a Java2JSAgent bridge,
 * which tracks a three-step load state and calls the page's gg_init with the agent's init data
 * after the first finished page load. The overridden loadUrl moves the state from NOT_STARTED to
 * LOADING. Each page-finished handler sets it to LOADED and injects gg_init only when it was not
 * already LOADED. setListner swaps in a client that does the same and then notifies the listener.
 * Both clients share running_state, which setState can reset so that the next finished page
 * injects again.
 */
package com.greedygame.android.ads_head.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.greedygame.android.ads_head.Java2JSAgent;
import com.greedygame.android.helper.Utilities;

@SuppressLint("NewApi") @SuppressWarnings("deprecation")
public class EngageWebView extends WebView{
	
	public interface WebViewInterface{
		void onPageLoad(WebView view, String url);
	}
	public enum STATE {NOT_STARTED, LOADING, LOADED};
	private GGWebClient gg_client = null;
	/**
	 * Only the page-finished handlers set LOADED, and LOADED is what keeps gg_init from being
	 * injected twice.
	 */
	private STATE running_state = EngageWebView.STATE.NOT_STARTED;
	@SuppressLint("SetJavaScriptEnabled")
	public EngageWebView(Context activity) {
		super(activity);
		running_state = EngageWebView.STATE.NOT_STARTED;
		javaJsAgent = new Java2JSAgent(activity);
		requestFocus(View.FOCUS_DOWN);
		setBackgroundColor(Color.TRANSPARENT);
		
		getSettings().setAppCacheEnabled(true);
		setWebChromeClient(new VideoChromeClient());
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			addJavascriptInterface(javaJsAgent, "AndroidFunction");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		gg_client = new GGWebClient(getContext()) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(url.contains("gg_init")){
					Utilities.LogD("[4.8.1x] AdHead page load from javascript:gg_init()");
				}else{
					Utilities.LogD("[4.8.1x] AdHead page load from " + url );
				}
				// The first finished page injects gg_init once. The injected javascript: URL goes
				// back through the overridden loadUrl, which leaves a LOADED state alone.
				if(running_state != EngageWebView.STATE.LOADED){
					running_state = EngageWebView.STATE.LOADED;					
					view.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() + ")");
				}
			}
		};
		setWebViewClient(gg_client);
	}
	@Override
	public void loadUrl(String url) {
		if(url.contains("gg_init")){
			Utilities.LogD("[4.11] Loading URI javascript:gg_init()");
		}else{
			Utilities.LogD("[4.11] Loading URI " + url );
		}
		// Only the first load moves the state forward; later loads leave LOADING or LOADED
		// unchanged.
		if(running_state == EngageWebView.STATE.NOT_STARTED)
			running_state = EngageWebView.STATE.LOADING;
		super.loadUrl(url);
	}
	/**
	 * Passing null restores the default client built in the constructor.
	 */
	public void setListner(final WebViewInterface weblistner){
		if(weblistner == null){
			setWebViewClient(gg_client);
		}else{
			
			setWebViewClient(new GGWebClient(getContext()) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if(url.contains("gg_init")){
						Utilities.LogD("[4.8.1] AdHead page load from javascript:gg_init()");
					}else{
						Utilities.LogD("[4.8.1] AdHead page load from " + url );
					}
					if(running_state != EngageWebView.STATE.LOADED){
						running_state = EngageWebView.STATE.LOADED;
						view.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() + ")");
					}
					// The listener is called on every finished page, after any gg_init injection.
					weblistner.onPageLoad(view, url);
					
				}
				
			});
		}
	}
	/**
	 * This null initializer runs before the constructor body, so the agent assigned in the
	 * constructor is not overwritten.
	 */
	private Java2JSAgent javaJsAgent = null;
	public EngageWebView.STATE getState(){
		return running_state;
	}
	public void setState(EngageWebView.STATE state){
		running_state= state;
	}
	
	
}
