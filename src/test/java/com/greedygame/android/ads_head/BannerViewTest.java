/*
 * Checks that BannerView puts an image URL into an HTML img tag, loads any other URL directly in
 * its WebView, and passes page-load results and taps to the listener. The listener is set before
 * any content is shown, so every callback is recorded in the order it fires.
 */
package com.greedygame.android.ads_head;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** 002's BannerView: an image is wrapped in HTML, a URL is loaded, load and tap reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    @Test
    public void showsContentAndReportsLoadAndClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView banner = new BannerView(activity);
        final List<String> calls = new ArrayList<String>();
        banner.setViewListner(new BannerView.BannerViewListener() {
            @Override
            public void onLoad(boolean loaded) {
                calls.add("load " + loaded);
            }

            @Override
            public void onClick() {
                calls.add("click");
            }
        });
        // The test relies on the WebView being the banner's first child; the shadow gives access
        // to what was loaded and to the WebViewClient the banner installed.
        WebView web = (WebView) banner.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        // Robolectric's MimeTypeMap may lack a png entry, so it is added only when missing; the
        // png URL is then seen as an image, while the html URL below is loaded as a page.
        if (MimeTypeMap.getSingleton().getMimeTypeFromExtension("png") == null) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        }

        banner.showContent("file:///sdcard/ad.png");
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<img src='file:///sdcard/ad.png'"));
        banner.showContent("file:///sdcard/page.html");
        assertEquals("file:///sdcard/page.html", shadow.getLastLoadedUrl());

        // A finished page reports load true and a received error reports load false; the URL
        // passed in is not checked.
        shadow.getWebViewClient().onPageFinished(web, "x");
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "x");
        // A single ACTION_DOWN at (1, 1) is enough to report a click; no ACTION_UP is sent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("[load true, load false, click]", calls.toString());
    }
}
