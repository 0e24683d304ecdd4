/*
 * Sends URLs and intent: URIs to other apps and records which store the build targets. openUri
 * parses and starts in one step and turns failure into false, while openUrl lets
 * ActivityNotFoundException through so that openWithFallback can try the app link, then the web
 * link, then a toast. extractPackageName and getCustomStoreUrl turn a store sublink into a package
 * name or a full custom store URL.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Hands links to other apps, and knows which store this build targets.
 */
final class ExternalIntents {

    enum Store { GOOGLE_PLAY, AMAZON, CUSTOM }

    /** The store that this build targets. */
    static Store store = Store.GOOGLE_PLAY;

    private ExternalIntents() {
    }

    static boolean isAmazonStore() {
        return store == Store.AMAZON;
    }

    static boolean usesCustomStore() {
        return store == Store.CUSTOM;
    }

    /**
     * Starts the app that an intent: URI names; false when it does not parse or no app takes it.
     */
    static boolean openUri(Context context, Uri uri) {
        try {
            context.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Views the URL in a browser. An ActivityNotFoundException reaches the caller.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The package in the id parameter of a details?id=... sublink, "" when there is none.
     */
    static String extractPackageName(String sublink) {
        // Only strings starting with details? are parsed: details?id=com.example.app gives
        // com.example.app, while details?x=1 or search?q=a give "".
        String packageName = sublink.startsWith("details?") ? Uri.parse(sublink).getQueryParameter("id") : null;
        return packageName != null ? packageName : "";
    }

    /**
     * The custom store's URL for the sublink, "" while no custom store URL is set.
     */
    static String getCustomStoreUrl(Context context, String sublink) {
        String pattern = context.getString(R.string.custom_store_url);
        // String.format puts the sublink at the pattern's format specifier; a pattern without one
        // comes back unchanged.
        return pattern.isEmpty() ? "" : String.format(pattern, sublink);
    }

    /**
     * Views the app link, else the web link, else shows a toast.
     */
    static void openWithFallback(Context context, String appUrl, String webUrl) {
        try {
            openUrl(context, appUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
