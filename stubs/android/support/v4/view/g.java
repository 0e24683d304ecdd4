/*
 * Stand-in for the support library's shrunk MenuItemCompat helper, which no registry serves under
 * this name. It hands on to support-compat's MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Takes the item out of its loading state. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Puts the item into its loading state: its action layout, a progress bar, shows. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
