/*
 * Drives the store-link intents Market235447 (app page) and Market235448 (developer page) under
 * each ExternalIntents.store setting. Each test then checks the URL of the activity started, or
 * the toast shown when nothing can be opened. The static store field is shared across tests, so
 * tests that change it rely on the @After reset. Until browserOnly turns on activity checking,
 * Robolectric records started intents without checking that anything handles them.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and an empty
     * queue of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void backToGooglePlay() {
        // store is static, so without this reset a later test would inherit AMAZON or CUSTOM.
        ExternalIntents.store = ExternalIntents.Store.GOOGLE_PLAY;
    }

    private String nextUrl() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // null means no activity was started, so the code gave up or showed its toast.
        return sent == null ? null : sent.getDataString();
    }

    /** Only web links open: no store app is installed. */
    private void browserOnly() {
        // Once checking is on, starting an intent that no registered activity handles fails. This
        // forces the code under test onto its fallbacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only http is registered, so market:, amzn: and https links find no handler here.
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void googlePlayFallsBackToItsWebPageThenToAToast() {
        browserOnly();
        new Market235447().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.dorrazo.nissa.sabyan.cengdev", nextUrl());
        new Market235448().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/developer?id=Dorrazo", nextUrl());

        // With the browser gone, neither the store link nor its web page resolves, so the chain
        // must end in the toast.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.example.browser", "Browser"));
        new Market235447().runIntent(activity);
        assertNull(nextUrl());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensThePackageOrShowsAToast() {
        // Checking is still off here, so the amzn: link is simply recorded.
        ExternalIntents.store = ExternalIntents.Store.AMAZON;
        new Market235447().runIntent(activity);
        assertEquals("amzn://apps/com.dorrazo.nissa.sabyan.cengdev", nextUrl());

        browserOnly();
        new Market235447().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.dorrazo.nissa.sabyan.cengdev", nextUrl());

        // Even with the browser registered, the developer link under Amazon starts nothing and
        // ends in the toast.
        new Market235448().runIntent(activity);
        assertNull(nextUrl());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreOpensItsUrlOnlyWhenOneIsSet() {
        ExternalIntents.store = ExternalIntents.Store.CUSTOM;
        // With no custom URL in the real resources, CUSTOM starts nothing.
        new Market235447().runIntent(activity);
        assertNull(nextUrl());

        Resources base = activity.getResources();
        Resources custom = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.custom_store_url ? "https://store.example.com/%1$s" : super.getString(id);
            }
        };
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return custom;
            }

            @Override
            public Context getApplicationContext() {
                // Returning this keeps the overridden resources in use even if the code under test
                // reads from the application context. startActivity still reaches the activity
                // through the wrapper, so nextUrl sees the intent.
                return this;
            }
        };
        new Market235448().runIntent(context);
        assertEquals("https://store.example.com/developer?id=Dorrazo", nextUrl());
    }
}
