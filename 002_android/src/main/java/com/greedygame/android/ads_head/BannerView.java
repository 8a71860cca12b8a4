package com.greedygame.android.ads_head;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.greedygame.android.helper.Utilities;

/**
 * The Class BannerView.
 */
@SuppressLint("SetJavaScriptEnabled") public class BannerView extends RelativeLayout {

    /**
     * The bannerWebView.
     */
    private BannerWebView webView;

    /** The ad listener. */
    private BannerViewListener adListener = null;

    /**
     * Click listener.
     */
    public interface BannerViewListener {
        /**
         * When the view has been loaded
         *
         * @param loaded true if the view has been loaded and false if not*/
        void onLoad(boolean loaded);

        /**
         * When the view has been clicked
         * */
        public void onClick();
    }

    /**
     * Instantiates a new banner view.
     *
     * @param context the context
     */
    public BannerView(Context context) {

        // The context must be an Activity, because the WebView is created through runOnUiThread
        // and a different context fails the cast.
        super(context);

        ((Activity)getContext()).runOnUiThread(new Runnable() {

            @Override public void run() {

                webView = createBannerWebView(getContext());
                addView(webView);
            }
        });
        // Keeps the layout transparent so only the loaded banner content shows.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Sets a view listener.
     *
     * @param _adListener the new viewListener for the listener
     */
    public void setViewListner(BannerViewListener _adListener) {

        adListener = _adListener;
    }

    /**
     * Sets the open mode for the banner
     */
    public void setOpen() {

        // Runs gg_open in the page currently loaded, so that page must define it.
        webView.loadUrl("javascript:gg_open()");
    }

    /**
     * Sets the close mode for the banner
     */
    public void setClose() {

        webView.loadUrl("javascript:gg_close()");
    }

    /**
     * Show the content via url or image.
     *
     * @param banner_content the banner_content
     */
    public void showContent(String banner_content) {

        String mimeType = getMimeType(banner_content);
        Utilities.LogI("[4.10] showContent with content " + banner_content + ", mine =" + mimeType + "|" +

            webView.getHeight() + ", " + webView.getWidth());
        // Only image MIME types are wrapped in HTML. Anything else, including a null type from an
        // unknown extension, is loaded as a URL.
        if (mimeType != null && mimeType.contains("image")) {

            // For example, "ad.png" gives "image/png" and is shown as an img stretched to fill the
            // whole view.
            banner_content = "<img src='" + banner_content + "' style='display: block; height:100%; width: 100%;' >";
            banner_content = "<html><body style='margin:0;padding:0;'>" + banner_content + "</body></html>";
            webView.loadDataWithBaseURL("about:blank", banner_content, "text/html", "UTF-8", null);
        } else {

            webView.loadUrl(banner_content);
        }

        Utilities.LogI("[4.10] showContent with content " + banner_content + ", mine =" + mimeType);
    }

    /**
     * Gets the mime type.
     *
     * @param url the url
     * @return the mime type
     */
    private String getMimeType(String url) {


        String type = null;
        Uri uri = Uri.parse(url);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

            ContentResolver cr = getContext().getContentResolver();
            type = cr.getType(uri);
        } else {

            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return type;
    }

    /**
     * Customized webview.
     */
    private class BannerWebView extends WebView {

        /**
         * Instantiates a new banner web view.
         *
         * @param context the context
         */
        public BannerWebView(Context context) {

            super(context);
            setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Enable javascript
            WebSettings _webSettings = getSettings();
            _webSettings.setJavaScriptEnabled(true);

            // Allow files access
            _webSettings.setAllowFileAccess(true);

            setBackgroundColor(Color.TRANSPARENT);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            // Starts at 100 percent zoom.
            setInitialScale(100);
        }


        /*
         * (non-Javadoc)
         * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
         */
        @Override public boolean onTouchEvent(android.view.MotionEvent event) {

            Utilities.LogI("[4.8] bannerweb on touch " + event.getAction());
            // Only ACTION_DOWN reports a click, so one gesture gives one onClick. The event still
            // goes to super, so the page also receives it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && adListener != null) {

                adListener.onClick();
            }
            return super.onTouchEvent(event);
        }

    }

    /**
     * Creates the banner web view.
     *
     * @param context the context
     * @return the banner web view
     */
    private BannerWebView createBannerWebView(Context context) {


        final BannerWebView _webView = new BannerWebView(getContext()) {

            // Drawing is skipped until layout has given the view a nonzero width and height.
            @Override public void draw(Canvas canvas) {
                Utilities.LogI("[4.9.1] draw");
                // Skip drawing while the view has no size
                if (getWidth() > 0 && getHeight() > 0)
                    super.draw(canvas);
            }
        };

        _webView.setWebViewClient(new WebViewClient() {

            // Load results before a listener is set are dropped, because the listener is null
            // then.
            @Override public void onPageFinished(WebView view, String url) {

                Utilities.LogI("[4.9] BannerView is loaded");
                if (adListener != null)
                    adListener.onLoad(true);
            }

            // A failed load reports onLoad(false).
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Utilities.LogE("[4.9] error code:" + errorCode);
                if (adListener != null)
                    adListener.onLoad(false);
            }
        });
        return _webView;
    }
}
