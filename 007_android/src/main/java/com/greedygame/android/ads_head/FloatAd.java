/*
 * Shows a floating ad: a FrameLayout that holds a BannerView, fetches an ad unit through
 * AdRequestTask, places itself in the current activity and, on tap, hides the banner and opens
 * AdHeadActivity with a web view already loading. Static fields share the banner, web view, URL,
 * agent listener and the single instance with the ad-head screen. The constructor must run before
 * fetch, remove or webViewListener, because it sets floatAd, bannerView and bannerOpenListener.
 * fetch either reuses the banner or cancels a running request and starts a new one. On success the
 * new request stores size and position and preloads the web UI, and the banner's onLoad callback
 * then sizes and attaches the float.
 */
package com.greedygame.android.ads_head;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.greedygame.android.AdHeadActivity;
import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.IAgentListner;
import com.greedygame.android.ads_head.webview.CustomWebView;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.ReportEventTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class FloatAd extends FrameLayout{
	
	// static fields shared with other classes of the ad head
	public static BannerView bannerView = null;
	public static CustomWebView webView = null;
	static String webUrl = null;
	static IAgentListner agentListner = null;
	static FloatAd floatAd = null;
	static BannerView.BannerViewListener bannerOpenListener = null;
	/**
	 * When the ad-head web view is torn down, this tells the agent the unit is no longer open,
	 * closes the banner, reinstalls the banner listener and puts the banner back into floatAd. It
	 * expects the constructor and a successful fetch to have set the statics it reads.
	 */
	public static WebViewListener webViewListener = new WebViewListener() {
		@Override
		public void onDestroy() {
			agentListner.onUnitClicked(false);
			bannerView.setClose();
			bannerView.setViewListner(bannerOpenListener);
			// The banner was removed from floatAd on click, but it may have been attached
			// elsewhere since, so forceAddView detaches it before adding.
			forceAddView(floatAd,bannerView);
			Utilities.LogD("state " + webView.getState());
			// The page has never started loading, so the load is queued on the web view's thread
			// to have the ad page ready for the next tap.
			if(webView.getState() == CustomWebView.STATE.NOT_STARTED){
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(webUrl);
					}
				});
			}
		}
	};
	public interface WebViewListener{
		public void onDestroy();
	}
	
	// private fields
	private String unitId = null;
	private Activity currentActivity = null;
	/**
	 * unitX, unitY, width and height are filled only by a successful fetch callback and are
	 * applied in onLoad.
	 */
	private int unitX;
	private int unitY;
	private int width;
	private int height;
	/**
	 * The orientation seen at the last fetch; a different orientation forces a new request even
	 * for the same unit.
	 */
	private int orientation;
	private LayoutParams params;
	
	public FloatAd(Context context,IAgentListner _agentListner) {
		super(context);
		// hold external reference to static variables
		agentListner = _agentListner;
		floatAd = this;
		
		// get current activity & orientation
		currentActivity = GreedyGlobals.getInstance().getCurrentActivity();
		orientation = currentActivity.getResources().getConfiguration().orientation;
				
		// default layout params
		params = new LayoutParams(width,height);
		
		// define callbacks & invoke
		bannerOpenListener = new BannerView.BannerViewListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onLoad() {
				// view setup
				params.width = width;
				params.height = height;
				params.gravity = Gravity.TOP | Gravity.LEFT;
				floatAd.setX(unitX);
				floatAd.setY(unitY);
				
				// add floatAd to current activity
				if(floatAd.getWindowToken() == null){
					addFloat2Activity();
					
					// attach bannerView
					forceAddView(floatAd,bannerView);
				} else
					floatAd.setLayoutParams(params);
				
			}
			
			@Override
			public void onClick() {
				// report click
				reportClickEvent();
				
				// call agent listener
				agentListner.onUnitClicked(true);
				
				// code to start new activity
				bannerView.setOpen();
				// The banner leaves floatAd while AdHeadActivity is shown;
				// webViewListener.onDestroy puts it back.
				floatAd.removeView(bannerView);
				Intent i = new Intent(currentActivity,AdHeadActivity.class);
				currentActivity.startActivity(i);
			}
		};
		
		// add default container
		bannerView = new BannerView(context);
		bannerView.setViewListner(bannerOpenListener);
		addView(bannerView);
	}
	
	private AdRequestTask f_task = null;
	public void fetch(String _unitId){
		// get current activity & orientation
		Activity newActivity = GreedyGlobals.getInstance().getCurrentActivity();
		int newOrientation = newActivity.getResources().getConfiguration().orientation;
		
		Utilities.LogD("[4.1] fetch with unitId=" + _unitId+",previous unitId=" + unitId);
		
		// same unit and orientation already fetched, try showing the old unit
		if(_unitId.equals(bannerView.getUnitId()) && newOrientation == orientation){
			if(bannerView.getWindowToken() == null){
				addFloat2Activity();
				forceAddView(floatAd,bannerView);
			}
			
		} else {
			// cache last unit_id and current orientation
			unitId = _unitId;
			orientation = newOrientation;
		
			// if a previous request task is running, cancel it
			AdRequestTask previousTask = f_task;
			// Only a RUNNING task is cancelled; a task still PENDING is left to run.
			if (previousTask != null && previousTask.getStatus() == AsyncTask.Status.RUNNING)
				previousTask.cancel(true);
			
			// set f_task with current async task
			f_task = new AdRequestTask(_unitId,new AdRequestTask.onUnitTaskDone() {
				
				@Override
				public void onDone(AdRequestTask fetchTask, Boolean success,String creativeUrl,String _webUrl,int w , int h, int x, int y) {
					// On failure nothing is changed, so the previous banner and web view stay as
					// they were.
					if(success){
						// save view information
						width = w;
						height = h;
						unitX = x;
						unitY = y;
						webUrl = _webUrl;
						
						// display creative in bannerView
						bannerView.showContent(_unitId, creativeUrl);
						
						// initialize webview and load actual webui
						webView = new CustomWebView(currentActivity);
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(_webUrl);
							}
						});
					}
				}
			});
			f_task.execute();
		}
	}
	
	/**
	 * Acts only when unit_id matches the banner's unit; null or other ids are ignored. The banner
	 * keeps its unit, so a later fetch of the same unit and orientation re-attaches it without a
	 * new request.
	 */
	public void remove(String unit_id) {
		// validate unitId
		if(bannerView != null && unit_id != null && unit_id.equals(bannerView.getUnitId())){
			// cancel existing async job
			if (f_task != null && f_task.getStatus() == AsyncTask.Status.RUNNING)
				f_task.cancel(true);
			
			// remove view from current activity 
			if(bannerView.getWindowToken() != null)
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						floatAd.removeView(bannerView);
					}
				});
		}
	}
	
	
	/**
	 * Counts clicks reported by this instance; the value is sent before it is incremented, so the
	 * first click sends 0.
	 */
	int times = 0;
	
	@SuppressWarnings("deprecation")
	private void reportClickEvent() {
		GreedyGlobals ggGlobals = GreedyGlobals.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_id", ggGlobals.getGameId()));
		params.add(new BasicNameValuePair("theme_id", ggGlobals.getTheme()));
		params.add(new BasicNameValuePair("random", ggGlobals.getRandom()));
		params.add(new BasicNameValuePair("times", Integer.toString(times)));
		params.add(new BasicNameValuePair("unit", unitId));
		GreedyAPI.API sync_api = GreedyAPI.apiEvent("adhead_click", params);
		
		// send ASYNC event request
		ReportEventTask task = new ReportEventTask(currentActivity);
		task.execute(sync_api);
		times++;
	}
	
	/**
	 * A View may have only one parent and addView throws if it already has one, hence the detach
	 * first.
	 */
	static void forceAddView(ViewGroup container,View view){
		// remove existing view from current parent if exits
		ViewGroup parent = (ViewGroup)view.getParent();
		if(parent != null){
			Utilities.LogD("view has parent");
			parent.removeView(view);
		}
		
		// add view to container
		container.addView(view);
	}
	
	/**
	 * Refreshes currentActivity before attaching, because the activity may have changed since
	 * construction. The move is posted with runOnUiThread, so when called off the UI thread it can
	 * complete after this method returns.
	 */
	void addFloat2Activity(){
		// removed floatAd from its parent and attached it to the activity
		currentActivity = GreedyGlobals.getInstance().getCurrentActivity();
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup)floatAd.getParent();
				if(parent != null){
					Utilities.LogD("floatAd has parent");
					parent.removeView(floatAd);
				}
				currentActivity.addContentView(floatAd,params);
			}
		});
	}
}
