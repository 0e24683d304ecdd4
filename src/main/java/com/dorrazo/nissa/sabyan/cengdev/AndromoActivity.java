/*
 * Shared onCreate for the app's screens: the subclass fills the window through its
 * setContentView() override, then the action bar gets an Up arrow when the subclass allows it. The
 * abstract hooks supply each screen's flags, titles and parent list, and ParentNavigation checks
 * that list for the screen's own class.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: sets the content from setContentView() and shows the Up arrow, which
 * leads to the manifest parent, when the toolbar is on and the parent lists this screen.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar() is null under a theme without an action bar, so Up needs all three: a
        // bar, the toolbar flag and a reachable parent.
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Tells whether the parent screen lists this one, so that Up can lead back to it.
     */
    public static class ParentNavigation {
        public boolean isReachable(AndromoActivity activity, String style) {
            return ActivityIdHelper.getParentIndex(activity) >= 0;
        }
    }
}
