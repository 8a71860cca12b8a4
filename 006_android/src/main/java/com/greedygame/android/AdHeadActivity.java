/*
 * Full-screen dimmed activity that shows the expanded head ad after a FloatAdLayout banner is
 * tapped. It reads the banner's local image path, web URL and unit id from intent extras. On each
 * resume it places the shared EngageWebView in the web layout and either a close image or the
 * banner in the banner layout, then hides a loading panel once the page has loaded. Touches
 * outside or on the close image finish it, and open and close events are reported on resume and
 * pause. On destroy it detaches the web view, tells the page it closed and makes the originating
 * FloatAdLayout visible again.
 */
package com.greedygame.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.ReportEventTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class AdHeadActivity extends Activity {

	/**
	 * The layouts are looked up in onResume, so they are null until the first resume, and
	 * onDestroy uses headWebLayout as set there.
	 */
	private RelativeLayout headWebLayout;
	private FrameLayout headBannerLayout;

	private EngageWebView engageWebView;
	private GifImageView bannerView = null;
	private ImageView closeView = null;
	/**
	 * Both stay null when the intent carries no extras, and the null unit id is then sent as is in
	 * the reported events.
	 */
	private String url = null, unit_id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags and the no-title feature are set before setContentView, because
		// requestWindowFeature must come before content is set or the framework throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.float_main);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFinishOnTouchOutside(true);
		// 0.51 dims the content behind this window to about half brightness, and FLAG_DIM_BEHIND
		// turns that dimming on.
		this.getWindow().setDimAmount(0.51f);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		bannerView = new GifImageView(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			String localPath = extras.getString("localpath");
			bannerView.setFromFile(localPath);
			url = extras.getString("url");
			unit_id = extras.getString("unit_id");
		}

		engageWebView = EngageWebView.getInstanceWithContext(this);
		// Runs the page's gg_open JavaScript function in the shared web view, and onDestroy runs
		// the matching gg_close.
		engageWebView.loadUrl("javascript:gg_open()");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another app reports gg_adopen again, paired with
		// the gg_adclose sent from onPause.
		reportClickEvent("gg_adopen");
		headWebLayout = (RelativeLayout) findViewById(R.id.gg_head_webview);
		headBannerLayout = (FrameLayout) findViewById(R.id.gg_head_bannerview);
		// The views are added only when both exist; otherwise the activity finishes without
		// showing anything.
		if (bannerView != null && engageWebView != null) {
			showLoader();
			showWebView();
			setOutsideFinish();
			Utilities.LogI("AdHeadActivity onResume, FloatAd.webView.getState() = "
					+ engageWebView.getState());
		} else {
			Utilities
					.LogE("Due to low memory on external link, bannerView or engageWebView is null, finishing this activity",
							null);
			this.finish();
		}
	}
	
	private void showWebView() {
		    safeViewAdd(headWebLayout, engageWebView);
			// The close view is built once and reused across resumes, and the banner is shown only
			// when no close drawable could be loaded.
			if (closeView == null)
				closeView = getCloseView();
			if (closeView != null)
				safeViewAdd(headBannerLayout, closeView);
			else {
				
				safeViewAdd(headBannerLayout, bannerView);
			}
	}

	private void showLoader() {
		final RelativeLayout loader_view = (RelativeLayout) findViewById(R.id.loadingPanel);
		// The listener hides the loader when the page finishes. The state check below covers a
		// page that had already loaded before the listener was attached, when no further callback
		// would come.
		engageWebView.setListner(new EngageWebView.WebViewInterface() {
			@Override
			public void onPageLoad(WebView view, String url) {
				loader_view.setVisibility(View.GONE);
			}
		});
		if (engageWebView.getState() == EngageWebView.STATE.LOADED) {
			loader_view.setVisibility(View.GONE);
		}
	}

	private void setOutsideFinish() {
		View outView = findViewById(R.id.gg_head_outside);
		View.OnTouchListener touchListner = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utilities.LogI("Clicked outside View");
				finish();
				// Returning true consumes the event, and since any event type triggers finish, the
				// first ACTION_DOWN closes the activity.
				return true;
			}
		};
		outView.setOnTouchListener(touchListner);
		headBannerLayout.setOnTouchListener(touchListner);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is detached so that it is not left inside this destroyed activity's layout
		// and can be added to a new parent later.
		headWebLayout.removeView(engageWebView);

		engageWebView.setListner(null);
		engageWebView.loadUrl("javascript:gg_close()");
		engageWebView.loadIfneeded(url);
		// Shows again the layout that show(false) hid when its banner was clicked.
		FloatAdLayout.openedFloatAdLayout.show(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		reportClickEvent("gg_adclose");
	}

	private Bitmap closeBitMap() {
		Bitmap bitmap = null;
		try {
			// getIdentifier returns 0 when no drawable named greedy_close exists, and
			// getDrawable(0) then throws NotFoundException, so the method returns null. A drawable
			// that is not a bitmap fails the cast and is caught by the general handler.
			Drawable drawable = getResources().getDrawable(
					getResources().getIdentifier("greedy_close", "drawable",
							getPackageName()));
			BitmapDrawable d = (BitmapDrawable) drawable;
			bitmap = d.getBitmap();
		} catch (Resources.NotFoundException e) {
			Utilities
					.LogI("onCloseBmp not found! To use custom close button. Place gg_close.png in drawable");
		} catch (Exception e) {
			Utilities.LogE("onCloseBmp", e);
		}
		return bitmap;
	}

	private ImageView getCloseView() {
		ImageView iv = null;
		Bitmap b = closeBitMap();
		if (b != null) {
			iv = new ImageView(this);
			iv.setImageBitmap(b);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Utilities.LogI("Clicked outside View");
					finish();
					return true;
				}
			});
		}
		return iv;
	}

	private void safeViewAdd(ViewGroup l, View v) {
		// A view can have only one parent, and addView throws IllegalStateException if it still
		// has one, so it is detached first.
		ViewGroup p = (ViewGroup) v.getParent();
		if (p != null)
			p.removeView(v);
		l.addView(v);
	}

	private void reportClickEvent(String event) {
		GlobalSingleton ggGlobals = GlobalSingleton.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// theme_id comes from the incoming theme held in GlobalSingleton, not from the active
		// theme.
		params.add(new BasicNameValuePair("theme_id", ggGlobals
				.getIncomingTheme()));
		params.add(new BasicNameValuePair("unit", unit_id));
		GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, params);
		ReportEventTask task = new ReportEventTask(getApplicationContext(),
				event);
		task.execute(sync_api);
	}
}
