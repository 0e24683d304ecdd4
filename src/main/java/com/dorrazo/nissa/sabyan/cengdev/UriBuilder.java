/*
 * Copies a URI into a fresh Uri.Builder, keeping only the parts whose flag bits are set, so
 * callers can strip parts such as the fragment.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.net.Uri;

/**
 * Rebuilds a URI from the parts whose bits are set.
 */
final class UriBuilder {
    private static final int SCHEME = 0x01;
    /** The opaque scheme-specific part, as in tel:, mailto: and geo: URIs. */
    private static final int OPAQUE_PART = 0x02;
    private static final int FRAGMENT = 0x04;
    static final int AUTHORITY = 0x08;
    static final int PATH = 0x10;
    static final int QUERY = 0x20;
    /**
     * All six part bits, 0x01 through 0x20.
     */
    private static final int ALL_PARTS = 0x3f;

    static final int FLAGS_DEFAULT = SCHEME | OPAQUE_PART | FRAGMENT;
    static final int FLAGS_MARKET = SCHEME;

    private UriBuilder() {
    }

    static Uri remap(Uri uri, int flags) {
        Uri.Builder builder = new Uri.Builder();
        if ((flags & SCHEME) != 0) {
            builder.scheme(uri.getScheme());
        }
        // An opaque URI such as tel:+15550100 has no authority, path or query, only the
        // scheme-specific part, so OPAQUE_PART alone decides what follows the colon.
        if (uri.isOpaque()) {
            if ((flags & OPAQUE_PART) != 0) {
                builder.encodedOpaquePart(uri.getEncodedSchemeSpecificPart());
            }
        } else {
            // Setting a hierarchical part makes the builder drop any opaque part, so these are
            // set only for hierarchical URIs.
            if ((flags & AUTHORITY) != 0) {
                builder.encodedAuthority(uri.getEncodedAuthority());
            }
            if ((flags & PATH) != 0) {
                builder.encodedPath(uri.getEncodedPath());
            }
            if ((flags & QUERY) != 0) {
                builder.encodedQuery(uri.getEncodedQuery());
            }
        }
        if ((flags & FRAGMENT) != 0) {
            builder.encodedFragment(uri.getEncodedFragment());
        }
        return builder.build();
    }

    static Uri remapDefault(Uri uri) {
        return remap(uri, ALL_PARTS);
    }
}
