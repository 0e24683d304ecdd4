/*
 * Runs every check once per HTML screen, Html78110, Html78111, Html78114 and Html78115, by loading
 * the screen class by name and building it through Robolectric's full lifecycle. open() refreshes
 * the activity, its webView1 and the WebViewClient the screen installed. The tests then call the
 * client, chrome client and download listener directly and read started intents, toasts, loaded
 * URLs and menu state off Robolectric shadows. checkActivities(true) turns unresolved intents into
 * ActivityNotFoundException, which drives the failure paths.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The four HTML screens, each through the same checks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreenTest {
    private static final String PACKAGE = "com.dorrazo.nissa.sabyan.cengdev";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Html78110"}, {"Html78111"}, {"Html78114"}, {"Html78115"}});
    }

    private final String screen;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView webView;
    private WebViewClient client;

    public HtmlScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openFromMainScreen() {
        // Opens each screen with no navigation-page extra before every test; tests may reopen with
        // other arguments.
        open(null);
    }

    @SuppressWarnings("unchecked")
    private void open(String navigationPage) {
        try {
            // The unchecked cast holds as long as every listed name is an AndromoActivity
            // subclass; a missing class fails the run as an AssertionError.
            Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(PACKAGE + "." + screen);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            if (navigationPage != null) {
                // The extra name is the package plus .NAVIGATION_PAGE, and its value is a path
                // under the screen's asset folder.
                intent.putExtra(PACKAGE + ".NAVIGATION_PAGE", navigationPage);
            }
            // setup() runs the activity through create, start, resume and visible, so the screen
            // is fully started.
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        // The shadow hands back the WebViewClient the screen installed, so tests can call it
        // directly.
        client = shadowOf(webView).getWebViewClient();
    }

    private String string(String name) {
        // Looks up a string resource by its name; getIdentifier returns 0 for an unknown name,
        // which makes getString throw.
        return activity.getString(activity.getResources().getIdentifier(name, "string", PACKAGE));
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    @Test
    public void opensWithTitleUpArrowAndStartPage() {
        ActionBar actionBar = activity.getActionBar();
        assertEquals(string(screen + "_activity_title"), actionBar.getTitle().toString());
        // DISPLAY_HOME_AS_UP set means AndromoActivity's onCreate found the toolbar on and the
        // parent reachable.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The start page is index.html in the asset folder named after the screen's class.
        assertEquals("file:///android_asset/" + screen + "/index.html", shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadow().clickMenuItem(android.R.id.home));
        // The manifest parent of every HTML screen is expected to be MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void loadsTheNavigationPageElseTheSavedHistory() {
        open("/page2.html");
        // The extra's path is appended to the screen's asset folder.
        assertEquals("file:///android_asset/" + screen + "/page2.html", shadowOf(webView).getLastLoadedUrl());

        open(null);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/page2.html");
        // recreate() passes saved state to a new activity; the restored WebView is expected on
        // page2 with index.html behind it.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + screen + "/page2.html", restored.getUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void handsSpecialLinksToTheirApps() {
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"mailto:info@example.com?subject=Hello", Intent.ACTION_VIEW},
                {"geo:0,0?q=Jakarta", Intent.ACTION_VIEW},
                {"market://details?id=com.example.app", Intent.ACTION_VIEW},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW},
        };
        // Every special scheme is claimed with true and handed on whole: tel: as ACTION_DIAL, the
        // rest as ACTION_VIEW with the original string as data.
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent sent = shadow().getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            assertEquals(link[0], sent.getDataString());
        }
        // A market link keeps all but its fragment.
        client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app#top");
        assertEquals("market://details?id=com.example.app", shadow().getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open#Intent;scheme=demo;package=com.example.app;end"));
        Intent app = shadow().getNextStartedActivity();
        assertEquals("com.example.app", app.getPackage());
        assertEquals("demo://open", app.getDataString());
    }

    @Test
    public void failedHandOffsShowToasts() {
        // From here, startActivity throws ActivityNotFoundException whenever nothing resolves, and
        // no handler is registered for these schemes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:+15550100", "dialer_not_available"},
                {"mailto:info@example.com", "no_email_clients_configured"},
                {"geo:0,0?q=Jakarta", "no_app_found_to_open_map_location"},
                {"market://details?id=com.example.app", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc123", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            // Each scheme has its own message, and the link is still reported as handled.
            assertEquals(string(link[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://host/path/app.apk#Intent;scheme=demo;end"));
        // The fallback message names the link by its last path segment, app.apk.
        assertEquals(activity.getString(R.string.failed_to_open_url, "app.apk"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadsOtherLinksAndReplaysTheLastOneOnAboutBlank() {
        // Web and asset links return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/" + screen + "/page2.html"));
        // about:blank is claimed and replays the last link the client saw, here the asset page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("file:///android_asset/" + screen + "/page2.html", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "tel:+15550100");
        shadow().getNextStartedActivity();
        // After a tel: link, the replay hands that link out again rather than loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("tel:+15550100", shadow().getNextStartedActivity().getDataString());

        // An empty URL is claimed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(shadow().getNextStartedActivity());
    }

    @Test
    public void downloadsGoToAnAppForTheirTypeElseTheBrowser() {
        String url = "https://example.com/song.mp3";
        // With activity checking off, any intent counts as started, so the first choice shows: an
        // intent typed with the download's MIME type and the URL as data.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent typed = shadow().getNextStartedActivity();
        assertEquals("audio/mpeg", typed.getType());
        assertEquals(url, typed.getDataString());

        // Now only a browser with a plain https VIEW filter resolves; that filter declares no MIME
        // type, so the typed intent fails and the untyped one with the same URL is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent viewed = shadow().getNextStartedActivity();
        assertNull(viewed.getType());
        assertEquals(url, viewed.getDataString());
    }

    @Test
    public void answersGeolocationRequests() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // Records only the allow flag of each answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Geolocation starts off, so the prompt is answered false at once.
        assertEquals(Arrays.asList(false), answers);

        Field enabled = activity.getClass().getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        // geolocationEnabled is a field of the screen, set by reflection to reach the permission
        // path.
        enabled.setBoolean(activity, true);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Enabling it makes the prompt request permissions with request code 1 instead of
        // answering.
        assertEquals(1, shadow().getLastRequestedPermission().requestCode);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, shadow().getLastRequestedPermission().requestedPermissions, granted);
        // A repeated result adds no second answer: the callback is answered once per prompt.
        activity.onRequestPermissionsResult(1, shadow().getLastRequestedPermission().requestedPermissions, granted);
        assertEquals(Arrays.asList(false, true), answers);

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Two permissions are requested; one denied is enough to answer false.
        activity.onRequestPermissionsResult(1, shadow().getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false, true, false), answers);
    }

    @Test
    public void refreshReloadsAndShowsTheLoadingState() {
        MenuItem refresh = shadow().getOptionsMenu().findItem(R.id.refresh);
        // While a page loads, the refresh item's action view is expanded as a loading indicator,
        // and it collapses when the page finishes.
        client.onPageStarted(webView, "https://example.com/", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadow().clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backWalksHistoryAndLifecyclePausesTheWebView() throws Exception {
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/page2.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind it, Back is consumed and steps the WebView back one page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("file:///android_asset/" + screen + "/index.html", webView.getUrl());
        // At the first entry Back no longer calls goBack, so the count stays 1; onBackPressed then
        // finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Pause and resume of the activity are forwarded to the WebView.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        long[] quota = new long[1];
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota("https://example.com", "db", 0, 5_000_000, 0, newQuota -> quota[0] = newQuota);
        // The new quota is twice the 5,000,000-byte estimated size, as the expected 10,000,000
        // shows.
        assertEquals(10_000_000, quota[0]);
    }
}
