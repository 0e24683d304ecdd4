/*
 * Boots the app's launcher activity under Robolectric and checks its list. The list must show six
 * fixed titles in order, and each row must start the right thing: the first four open screens in
 * the app's own package, and the last two send market links.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheListOfScreensAndStoreLinks() throws Exception {
        // The start activity is found by resolving the launcher intent, not by naming
        // MainActivity, so the manifest's launcher entry is what gets tested. setPackage keeps
        // resolution inside this app, and asSubclass throws if that entry is not a MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // setup() takes the activity through create, start and resume, so the adapter is filled
        // before the list is read.
        MainActivity main = Robolectric.buildActivity(Class.forName(start.activityInfo.name).asSubclass(MainActivity.class)).setup().get();

        ListView list = main.getListView();
        String[] titles = {"Page 1", "Page 2", "Page 3", "Page 4", "Rate this app", "More apps"};
        // Checking the count first means an adapter with extra rows fails as well.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        String[] screens = {"Html78110", "Html78111", "Html78114", "Html78115"};
        for (int i = 0; i < screens.length; i++) {
            // Each click is paired with one getNextStartedActivity call, which takes the oldest
            // recorded intent, so row i stays matched to screens[i]. For example, row 0 must start
            // the package name plus ".Html78110".
            shadowOf(list).performItemClick(i);
            assertEquals(main.getPackageName() + "." + screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(list).performItemClick(4);
        // The store rows are checked by data URI rather than component, because they open market:
        // links, not screens.
        assertEquals("market://details?id=com.dorrazo.nissa.sabyan.cengdev", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(5);
        assertEquals("market://developer?id=Dorrazo", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
