/*
 * Shows a cached engagement web page in a full-screen, dimmed activity and closes it on an outside
 * touch, the close button or a close request from the page. onCreate reads the unit ID, activity
 * name and URL from the intent extras and reports the ad-open event. It then takes the page for
 * that URL from EngagementWindowManager, which may already have loaded it. onCreate, onResume and
 * the page-load listener each reveal the page once it is ready, and showWebView moves the page and
 * close image into their containers. onDestroy calls the page's close hook, reports the ad-close
 * event and detaches the shared page so a later launch can show it again.
 */
package com.greedygame.android.adhead;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.greedygame.android.R;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.engagement_window.EngageWebView;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.engagement_window.OnEngagementCloseListener;
import com.greedygame.android.engagement_window.WebViewInterface;
import com.greedygame.android.helper.ReportEventHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.DisplayUtils;

/**
 * <b>GGAdHeadActivity</b><br/>
 * Activity class that shows the EngagementWindow
 * <p>
 */
@SuppressLint("NewApi")
public class GGAdHeadActivity extends Activity {

	// EngageWebView Layout section
	private FrameLayout mHeadWebLayout, mHeadBannerLayout;
	/**
	 * Spinner shown until the page is ready; onCreate, onResume or onPageLoad hides it, whichever
	 * first sees the page loaded.
	 */
	private ProgressBar mLoaderView;
	/**
	 * Shared page held by EngagementWindowManager, which keeps it after this activity ends, so
	 * onDestroy only detaches it and clears its listeners.
	 */
	private EngageWebView mEngageWebView;
	/**
	 * Built once by getCloseView; it stays null when no close bitmap is found, and then no close
	 * button is added.
	 */
	private ImageView mCloseView;
	/**
	 * Taken from the extras unitId, mActivityName and url; the URL is also the key under which the
	 * manager caches the page.
	 */
	private String mUnitID, mActivityName, mBannerUrl;
	// EngagementWindow layout ends here
    private Logger mLogger;
	
	int orientation; //Current orientation of the Activity launched
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mLogger = Logger.getLogger();

		orientation  = DisplayUtils.getCurrentScreenOrientation(GGAdHeadActivity.this);

		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.float_main);
        // The window fills the screen, so outside taps are mostly caught by gg_head_outside
        // instead.
        setFinishOnTouchOutside(true);
        Bundle extras = getIntent().getExtras();
		// Without extras, the unit ID, activity name and URL stay null but are still reported and
		// used.
		if (extras != null) {
			mUnitID = extras.getString("unitId");
			mActivityName = extras.getString("mActivityName");
			mBannerUrl = extras.getString("url");
		}
		// Report the ad open event with the publisher Activity's information
        ReportEventHelper.getInstance().reportFloatAdEvents(RequestConstants.EventType.GG_ADOPEN, mActivityName , mUnitID);
		 // Initiate View Declarations.
		mHeadWebLayout = findViewById(R.id.gg_head_webview);
		mHeadBannerLayout = findViewById(R.id.gg_head_bannerview);
		mLoaderView = findViewById(R.id.loading_panel);

        // Any touch that reaches the outside area or the banner container finishes the activity
        // through the same listener.
        View outView = findViewById(R.id.gg_head_outside);
        outView.setOnTouchListener(mOnTouchListener);
        mHeadBannerLayout.setOnTouchListener(mOnTouchListener);
        Window window = getWindow();
        if (window != null) {
            //Show the window fullscreen over the whole screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Stretching the window to the full screen lets FLAG_DIM_BEHIND darken everything
            // behind it by the dim amount set on the next line.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0.51f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }else{
            mLogger.d("[0.0.0] getWindow method returned null");
        }

		// Every launch with the same URL gets the same view, so it may already be loaded or may
		// still hang in an earlier parent, which safeViewAdd handles.
		mEngageWebView = EngagementWindowManager.getInstance().getEngagementInstance(mBannerUrl);
		// Set on each launch because the cached view is shared by every unit that uses the same
		// URL; Java2JSAgent reads it for the init data and the events.
		mEngageWebView.setUnitID(mUnitID);
		// Both listeners refer to this activity; onDestroy sets them to null on the shared view.
		mEngageWebView.setOnEngagementCloseListener(mOnEngagementCloseListener);
		mEngageWebView.setPageLoadListener(mWebViewInterface);
		mLogger.i("[0.0.1] Engagement Window creation visibility : " + mEngageWebView.getVisibility());
		// If the content already finished loading, it is shown and gg_open is called at once.
		// Otherwise the page load listener reveals it later, and gg_open is not called from this
		// path.
		if(mEngageWebView.getState() == EngageWebView.STATE.LOADED){
			mEngageWebView.setVisibility(View.VISIBLE);
			mLoaderView.setVisibility(View.GONE);
			mEngageWebView.loadUrl("javascript:gg_open()");
            mLogger.i("[0.0.2] Engagement Window gg_open JS hook called");
		}
        mLogger.i("[0.0.3] Engagement Window reported ad open to server");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the reveal from onCreate on every resume, without calling gg_open.
		if(mEngageWebView.getState() == EngageWebView.STATE.LOADED){
			mEngageWebView.setVisibility(View.VISIBLE);
			mLoaderView.setVisibility(View.GONE);
		}
		// Requests the orientation recorded in onCreate, so the launch orientation is kept.
		setRequestedOrientation(orientation);

		// This runs on every resume, so safeViewAdd has to tolerate a view that is already
		// attached.
		showWebView();
	}



    /**
     * Puts the page into gg_head_webview and the close image into gg_head_bannerview, detaching
     * either from an earlier parent first.
     */
    private void showWebView(){

		safeViewAdd(mHeadWebLayout, mEngageWebView);
		// The close view is made once, so a later resume adds the same view again.
		if(mCloseView == null)
			mCloseView = getCloseView();
		if(mCloseView != null){
			safeViewAdd(mHeadBannerLayout, mCloseView);
		}else{
            mLogger.d("[0.0.5] Could not find defined close view. Shrinking the banner view");
		}
	}


    // The Click outside the engagement view listener.
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		// Returning true consumes the touch; the first event that arrives, normally ACTION_DOWN,
		// already finishes the activity.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            mLogger.i("[0.0.6] Click outside engagement area. Terminating view");
			GGAdHeadActivity.this.finish();
			return true;
		}
	};

	//Page Load Listener implementation
	private WebViewInterface mWebViewInterface = new WebViewInterface() {
		@Override
		public void onPageLoad() {
			// mEngageWebView is null once onDestroy has run.
			if(mEngageWebView != null){
				mEngageWebView.setVisibility(View.VISIBLE);
				mLoaderView.setVisibility(View.GONE);
                mLogger.d("[0.0.7] Engagement Window content being displayed. LoaderView has been hidden");
			}
		}
	};


    //On Engagement close listener
    OnEngagementCloseListener mOnEngagementCloseListener = new OnEngagementCloseListener() {
        // Finishing leads to onDestroy, which calls gg_close and reports the close event.
        @Override
        public void onCloseCalled() {
            GGAdHeadActivity.this.finish();
        }
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The close hook runs before the listeners are cleared and the view is detached. Nulling
		// the listeners stops a late close or load callback from reaching this finished activity.
		mEngageWebView.loadUrl("javascript:gg_close()");
        ReportEventHelper.getInstance().reportFloatAdEvents(RequestConstants.EventType.GG_ADCLOSE, mActivityName , mUnitID);
        mLogger.i("[0.0.8] Engagement Window gg_adclose reported and called the JS hook");
		// The view stays cached in EngagementWindowManager, so it is only hidden and detached
		// here; the next launch adds it again and sets its listeners anew.
		mEngageWebView.setVisibility(View.GONE);
		mEngageWebView.setPageLoadListener(null);
		mEngageWebView.setOnEngagementCloseListener(null);
		mHeadWebLayout.removeView(mEngageWebView);
		mEngageWebView = null;
		mBannerUrl = null;
		mHeadWebLayout = null;
		mOnEngagementCloseListener = null;
		mWebViewInterface = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Looks drawables up by name at run time rather than through R ids, so a drawable that the
	 * host app ships can be found; returns null when getDrawable gives null.
	 */
	private Bitmap getCloseBitmap(){

		Bitmap closeBitmap = null;

		// getIdentifier returns 0 when the name is absent. A host-supplied greedy_close takes
		// precedence over default_close.
		int resID = getResources().getIdentifier("greedy_close", "drawable", getPackageName());
		if(resID == 0){
            mLogger.d("[0.0.9] Did not find custom close identifier. Loading up the default.");
			resID = getResources().getIdentifier("default_close", "drawable", getPackageName());
		}
		Drawable drawable;
		// The themed getDrawable overload exists only from Lollipop; older releases use the
		// untheming call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			drawable = getResources().getDrawable(resID, getTheme());
		else
			drawable = getResources().getDrawable(resID);

		if(drawable != null){
			// The cast requires the drawable resource to be a bitmap.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			closeBitmap = bitmapDrawable.getBitmap();
		}

		return closeBitmap;
	}

	/**
	 * Returns a clickable image that finishes the activity, or null when there is no close bitmap;
	 * showWebView then leaves the banner container without a close view.
	 */
	private ImageView getCloseView(){

		ImageView closeView = null;

		Bitmap closeBitmap = getCloseBitmap();
		if(closeBitmap != null){

			closeView = new ImageView(this);
			closeView.setImageBitmap(closeBitmap);
			closeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    mLogger.i("[0.0.10] Clicked on the close button. Engagement window closed.");
					GGAdHeadActivity.this.finish();
				}
			});
		}

		return closeView;
	}

	/**
	 * A view can have only one parent, and addView throws if the child is still attached.
	 * Detaching it first lets the same web view or close view be moved here; the cast assumes that
	 * parent is a ViewGroup.
	 */
	private void safeViewAdd(final ViewGroup parent, final View child){
		final ViewParent viewParent = child.getParent();
		if(viewParent != null)
			((ViewGroup) viewParent).removeView(child);
		parent.addView(child);
	}

}
