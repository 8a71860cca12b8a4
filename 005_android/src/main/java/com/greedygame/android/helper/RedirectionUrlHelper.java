/*
 * Opens a link by choosing an intent from its URI scheme. The fb, twitter and whatsapp schemes try
 * the matching installed app; market and every other scheme use a plain ACTION_VIEW intent. Each
 * intent is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set on
 * all of them.
 */
package com.greedygame.android.helper;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;

public class RedirectionUrlHelper {

    /**
     * Uri.parse does no validation, so an unknown scheme reaches the generic view intent, and
     * startActivity throws ActivityNotFoundException when nothing handles it.
     */
    public static void redirect(final String url) {
        final Uri uri = Uri.parse(url);

        if ("fb".equals(uri.getScheme())) {
            openFacebookIntent(url);

        } else if ("twitter".equals(uri.getScheme())) {
            openTwitterIntent(url);

        } else if ("whatsapp".equals(uri.getScheme())) {
            openWhatsappIntent(url);

        } else if ("market".equals(uri.getScheme())) {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GreedyGameAgent.getAppContext().startActivity(i);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GreedyGameAgent.getAppContext().startActivity(i);
        }
    }

    /**
     * Sends the URL to the app's package when it is installed and enabled. Otherwise it views the
     * URL held in the link's href query parameter, leaving the system to pick a handler.
     */
    private static void openFacebookIntent(String url) {
        PackageManager pm = GreedyGameAgent.getAppContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);

        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                intent.setData(uri);
                intent.setPackage("com.facebook.katana");
            } else {
                intent.setData(Uri.parse(uri.getQueryParameter("href")));
                Logger.getLogger().i("Facebook not installed");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            intent.setData(Uri.parse(uri.getQueryParameter("href")));
            Logger.getLogger().i("Facebook not installed");
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GreedyGameAgent.getAppContext().startActivity(intent);
    }

    /**
     * getPackageInfo throws when the app is absent; the catch then only logs, and nothing is
     * opened.
     */
    private static void openTwitterIntent(final String url) {
        PackageManager packageManager = GreedyGameAgent.getAppContext().getPackageManager();
        try {
            packageManager.getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.twitter.android");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GreedyGameAgent.getAppContext().startActivity(intent);
        } catch (Exception e) {
            Logger.getLogger().e("Twitter not installed", e);
        }
    }

    /**
     * Runs only for URLs containing "send_text", and shares text only when the app is installed.
     */
    private static void openWhatsappIntent(final String url) {
        if (!url.contains("send_text")) {
            Logger.getLogger().d("Engagement whatsapp message not available");
            return;
        }
        PackageManager pm = GreedyGameAgent.getAppContext().getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            int sendPrefixLength = "send_text".length();
            String message = url.substring(url.indexOf("send_text") + sendPrefixLength + 1, url.length());
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("text/plain");
            share.setPackage("com.whatsapp");
            share.putExtra(Intent.EXTRA_TEXT, message);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GreedyGameAgent.getAppContext().startActivity(share);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().e("Whatsapp not installed", e);
        }
    }
}
