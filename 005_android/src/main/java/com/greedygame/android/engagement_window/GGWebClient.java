/*
 * Routes link taps from the engagement page. Ordinary http(s) links load in the same WebView,
 * while links marked external=1 or using any other scheme are turned into intents and sent to
 * other apps, with an app-store fallback when no activity handles them.
 */
package com.greedygame.android.engagement_window;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.greedygame.android.logger.Logger;

import java.net.URISyntaxException;

class GGWebClient extends WebViewClient {
	Context context;

	public GGWebClient(Context act) {
		this.context = act;
	}

	/**
	 * Returns true when the link was handed off, or dropped after a parse error, and false after
	 * loading it in the view.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String params = uri.getEncodedQuery();
		String EXTERNAL = uri.getQueryParameter("external");
		if ((EXTERNAL != null && EXTERNAL.equals("1"))
				|| !(url.startsWith("http") || url.startsWith("https"))) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Clearing the component and selector and requiring BROWSABLE limits the intent to
				// activities that accept links from a browser.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				// The page lives on the application context, which starts activities in a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				String packageName = intent.getPackage();
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Logger.getLogger().e("Could not load url " + url, ex);
					// Fall back to the store page of the target package
					if (packageName != null && !packageName.isEmpty()) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						String marketUri = "market://details?id=" + packageName;
						if (params != null) {
							marketUri += "&" + params;
						}
						marketIntent.setData(Uri.parse(marketUri));
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(marketIntent);
						} catch (ActivityNotFoundException storeEx) {
							Logger.getLogger().e("Could not load url " + marketUri, storeEx);
						}
					}
				}
			} catch (URISyntaxException e) {
				Logger.getLogger().e("URISyntaxException " + url, e);
			}
			return true;
		} else {
			view.loadUrl(url);
			return false;
		}
	}
}
