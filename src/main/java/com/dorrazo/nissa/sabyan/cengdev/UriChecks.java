/*
 * Small predicates and formatters for sorting links by scheme and naming them in messages.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.net.Uri;

/**
 * How the screens' link routing sorts and names URIs.
 */
final class UriChecks {
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    /**
     * intent: URIs name another app to start.
     */
    static boolean needsExternalHandler(Uri uri) {
        // Schemes compare exactly as written, and a scheme-less URI gives null, which matches
        // nothing.
        return "intent".equals(uri.getScheme());
    }

    /**
     * The local URIs that the WebView loads itself even when links open externally.
     */
    static boolean opensInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /**
     * The URI's last path segment, or the whole URI when it has none.
     */
    static String displayName(Uri uri) {
        String segment = uri.getLastPathSegment();
        // Opaque URIs have no path segments, so tel:+15550100 gives the whole string, while a
        // hierarchical .../path/app.apk gives app.apk.
        return segment != null ? segment : uri.toString();
    }

    static String shortenForDisplay(String name) {
        if (name.length() <= MAX_DISPLAY_LENGTH) {
            return name;
        }
        // A 45-character name keeps its first 39 characters plus the ellipsis, exactly 40 in all.
        return name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
