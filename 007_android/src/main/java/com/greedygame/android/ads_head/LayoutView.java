/*
 * Shows a fetched banner as a floating overlay window and switches it between a small positioned
 * window and a full-screen web view. showBanner adds an empty LinearLayout to the WindowManager.
 * When that layout is attached, a CustomWebView loads the banner's web URL. After the page loads,
 * the banner's own layout is moved into the overlay. openWebView and closeWebView swap the window
 * parameters and add or remove the web view. isLayoutAttached, kept by the attach listener, gates
 * hideBanner, openWebView and closeWebView.
 */
package com.greedygame.android.ads_head;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.IAgentListner;
import com.greedygame.android.ads_head.webview.CustomWebView;
import com.greedygame.android.helper.Utilities;

@SuppressLint({ "NewApi", "JavascriptInterface",
	"SetJavaScriptEnabled" })
public class LayoutView {
	
	// Set only in the page-load callback; open and close read its position and call
	// setOpen/setClose on it.
	private BannerView bannerView;
	private WindowManager windowManager;
	private DisplayMetrics metrics;
	private LinearLayout linearLayout;
	private WebView webView;
	private IAgentListner  agentListner = null;
	private Activity currentActivity;

	public LayoutView(Activity context,IAgentListner listener) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		agentListner = listener;
		metrics = new DisplayMetrics();
		Display display = context.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
	}
	
	
	// Written only by the attach listener, so it follows the real window state rather than the
	// calls made here.
	boolean isLayoutAttached = false;
	boolean isAttemptRemove=false;
	public void setRemoveAttempt(boolean removeAttempt) {
		isAttemptRemove = removeAttempt;
	}
	
	View.OnAttachStateChangeListener statelistner = null;
	public void showBanner(final BannerView  banner){
		Utilities.LogD("showBanners");
		currentActivity = GreedyGlobals.getInstance().getCurrentActivity();
		statelistner = new View.OnAttachStateChangeListener() {
			@Override
			public void onViewDetachedFromWindow(View view) {
				if (linearLayout == view){
					Utilities.LogD("Layout deattached");
					isLayoutAttached = false;
				}
				
			}
			
			@Override
			public void onViewAttachedToWindow(View view) {
				if (linearLayout == view){
					Utilities.LogD("Layout attached");
					isLayoutAttached = true;
					
					// Each attach builds a fresh web view, and the old one is destroyed first so
					// only one is alive.
					if (webView != null) {
						webView.destroy();
					}
					webView = new CustomWebView(currentActivity,
							new CustomWebView.WebViewInterface() {
								@Override
								public void onPageLoad(WebView view, String url) {

									// Skipped if the overlay was detached while the page loaded,
									// or if the banner layout already sits in a window.
									if (isLayoutAttached  && !isViewAttached(banner.getLayout())) {
										bannerView =banner;
										// A view can have only one parent, and addView throws if
										// the banner layout is still inside another group.
										if (banner.getLayout().getParent() != null) {
											((ViewGroup) banner.getLayout().getParent()).removeView(banner.getLayout());
										}
										linearLayout.addView(banner.getLayout());
										// Reapplies the banner position now that the window has
										// content to size around.
										windowManager.updateViewLayout(linearLayout, getInactiveLayoutParams(banner.getUnitX(), banner.getUnitY()));
									}

								}
								
								@Override
								public void onBackKeyPressed() {
									
									closeWebView();
								}
								
							});
					webView.loadUrl(banner.getWebUrl());
				}
				
			}
		};
		
		
		// An overlay that is still showing is removed before a new one is created, so each call
		// leaves a single window.
		if (linearLayout != null && isViewAttached(linearLayout)) {
			linearLayout.removeOnAttachStateChangeListener(statelistner);
			windowManager.removeView(linearLayout);
		}
		
		
		
		linearLayout =  new LinearLayout(currentActivity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addOnAttachStateChangeListener(statelistner);
		// Adding to the WindowManager triggers onViewAttachedToWindow, which starts the web load.
		windowManager.addView(linearLayout, getInactiveLayoutParams(banner.getUnitX() , banner.getUnitY()));
	}

	public void hideBanner(){
		Utilities.LogD("hideBanner isLayoutAttached="+isLayoutAttached);
		
		if (!isLayoutAttached){
			return;
		}
		if (linearLayout !=null && currentActivity != null ) {
			if (isViewAttached(linearLayout)) {
				// The removal is posted to the UI thread because views must be changed on the
				// thread that owns them.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						windowManager.removeView(linearLayout);
					}
				});
			}
		}
		
	}
	
	public void moveBanner(int x,int y){
		WindowManager.LayoutParams params = getInactiveLayoutParams(x, y);
		windowManager.updateViewLayout(linearLayout, params);
	}
	
	public void openWebView(){
		
		if (!isLayoutAttached){
			return;
			}
		
		agentListner.onUnitClicked(true);
		bannerView.setClose();
		// The window goes full-screen and focusable before the web view is added, so the web view
		// can take focus and back-key events.
		WindowManager.LayoutParams active_params = getActiveLayoutParams();
		windowManager.updateViewLayout(linearLayout, active_params);
		linearLayout.addView(webView);
		webView.requestFocus();
		// Calls the page's own gg_open script once the web view is showing.
		webView.loadUrl("javascript:gg_open()");
		linearLayout.bringToFront();
	}
	
	public void closeWebView(){
		
		if (!isLayoutAttached){
			return;
		}
		
		agentListner.onUnitClicked(false);
		int x,y;
		int w = metrics.widthPixels;
		
		// A fixed banner returns to its fetched position; otherwise x is the screen width, for
		// example 1080, and y is 0.
		if (bannerView.isXYFixed()){
			 x =  bannerView.getUnitX();
			 y =  bannerView.getUnitY();
		   }
		else {
			   y = 0;
			   x = w;
		}
		
		bannerView.setOpen();
		linearLayout.bringToFront();
		
		WindowManager.LayoutParams inactive_params=getInactiveLayoutParams(x, y);
		windowManager.updateViewLayout(linearLayout,inactive_params);
		// The web view is detached but kept, so the next openWebView can add the same instance
		// again.
		linearLayout.removeView(webView);
		webView.loadUrl("javascript:gg_close()");
	}

	private boolean isViewAttached(View v) {
		// A view has a window token only while it is attached to a window.
		if (v.getWindowToken() == null) {
			return false;
		}
		return true;
	}

	private WindowManager.LayoutParams getInactiveLayoutParams(int x,int y){
		// Wraps its content and is not focusable, so key input stays with the app beneath; with
		// TOP|LEFT gravity, x and y are offsets from the top-left corner.
		final WindowManager.LayoutParams banner_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , PixelFormat.TRANSLUCENT);	

	        banner_params.gravity = Gravity.TOP | Gravity.LEFT;
		    banner_params.x = x;        // Initial Position of window
	        banner_params.y  = y;
	        
		      return  banner_params;
	 }
	
	private WindowManager.LayoutParams getActiveLayoutParams(){
		// Fills the screen and leaves out FLAG_NOT_FOCUSABLE so the web view can receive input,
		// and keeps the screen on while it is open.
		final WindowManager.LayoutParams banner_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                , PixelFormat.TRANSLUCENT);	

	        banner_params.gravity = Gravity.TOP | Gravity.RIGHT;
		    banner_params.x = 0;        // Initial Position of window
	        banner_params.y  = 0;
	        
		      return  banner_params;
	 }
	 

}
