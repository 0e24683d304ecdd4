/*
 * Resolves the app's launcher activity, builds it, and prints its title and list entries. With the
 * entry property set, it taps that position and reports the started screen's title and loaded URL,
 * or the implicit intent it sent, or that nothing started.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric (README): prints the main screen and, given -Dentry=N, taps
 * entry N and prints what that started. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        // setPackage limits resolution to this app, so another app's launcher can't be picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity main = Robolectric.buildActivity(Class.forName(start.activityInfo.name).asSubclass(Activity.class)).setup().get();
        // android.R.id.list is the ListView id that ListActivity requires.
        ListView list = main.findViewById(android.R.id.list);
        System.out.println("== " + main.getTitle() + " (" + start.activityInfo.name + ")");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
        }

        String entry = System.getProperty("entry");
        if (entry == null) {
            return;
        }
        // The property must parse as an int; a non-numeric value throws NumberFormatException.
        shadowOf(list).performItemClick(Integer.parseInt(entry));
        Intent sent = shadowOf(main).getNextStartedActivity();
        if (sent == null) {
            System.out.println("tapped " + entry + ": nothing was started");
        } else if (sent.getComponent() != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class), sent).setup().get();
            WebView webView = screen.findViewById(R.id.webView1);
            System.out.println("tapped " + entry + ": started " + sent.getComponent().getShortClassName()
                    + " titled '" + screen.getActionBar().getTitle() + "', its WebView loaded " + webView.getUrl());
        } else {
            // Without a component, only the action and data are shown.
            System.out.println("tapped " + entry + ": sent intent " + sent.getAction() + " " + sent.getDataString());
        }
    }
}
