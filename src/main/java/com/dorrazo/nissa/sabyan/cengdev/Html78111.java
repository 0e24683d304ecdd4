/*
 * Hosts a WebView that shows one bundled HTML page set, either the asset path named by an intent
 * extra, a saved state or a default URL from resources. The nested WebChromeClient answers storage
 * quota and geolocation prompts: a geolocation callback waits in two fields until
 * onRequestPermissionsResult answers it. The nested WebViewClient sends each navigation through
 * handleUrl, which passes some schemes to other apps and lets the rest load in the page. The
 * pageLoading flag and refreshItem tie page events to the toolbar's refresh action view, whether
 * the menu or the first page load comes first. Lifecycle callbacks pause and resume the WebView
 * and cookie syncing.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html78111 extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();
    /**
     * -1 means not yet resolved; onCreate fills it in only while it still holds -1.
     */
    int parentIndex = -1;
    WebView webView;
    private int spareIndex = -1;
    /**
     * When true, handleUrl opens ordinary links outside the app unless UriChecks.opensInWebView
     * accepts them; when false they load in the page.
     */
    private boolean openExternally = false;
    /**
     * Set and cleared by PageViewClient and read by onCreateOptionsMenu, so a load that starts
     * before the menu exists still shows the indicator.
     */
    private boolean pageLoading = false;
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * request for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are always requested together, with request code 1.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Set with pendingLocationOrigin when a page asks for location before the permissions are
     * held, and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html78111_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.parentIndex == -1) {
            this.parentIndex = ActivityIdHelper.getParentIndex(this);
        }
        setToolbarTitle(R.string.Html78111_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads become a view intent carrying the URL and MIME type; if no activity accepts
        // it, the URL goes to ExternalIntents.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openUrl(webView.getContext(), url);
                }

            }
        });
        String openPage = "";
        Intent thisIntent = this.getIntent();
        if (thisIntent != null) {
            openPage = thisIntent.getStringExtra("com.dorrazo.nissa.sabyan.cengdev.NAVIGATION_PAGE");
        }

        if (openPage != null && !openPage.equals("")) {
            String contentUrl = "file:///android_asset/Html78111" + openPage;
            webView.loadUrl(contentUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html78111_webview_content));
        }

        AdBannerHelper.showAd(this, findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.NONE);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView state into the same bundle that onCreate restores when no page extra
        // is given.
        webView.saveState(outState);
    }

    /**
     * Request code 1 is the code the geolocation prompt uses. When no callback is pending, control
     * falls through to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch(requestCode) {
            case 1:
                if (this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
                    // An empty result array leaves granted false, so the page is refused.
                    if (grantResults.length > 0) {
                        int index = 0;

                        // granted only if every requested permission was granted
                        while(true) {
                            // Granted only if the loop passes the end: {GRANTED, GRANTED} ends
                            // with index 2 and true; {GRANTED, DENIED} breaks at index 1 with
                            // false.
                            if(index >= grantResults.length) {
                                granted = true;
                                break;
                            }

                            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                                break;
                            }

                            ++index;
                        }
                    }

                    // The final false asks the WebView not to keep this decision, so the page
                    // prompts again next time.
                    this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);
                    this.pendingLocationCallback = null;
                    this.pendingLocationOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * refreshItem is null until the menu is inflated; onCreateOptionsMenu replays this call if a
     * load is already under way.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }

    }

    /**
     * Back walks the WebView history first and reaches the superclass only when there is no
     * earlier page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any other key, and Back with no history left, is handed to the superclass.
        boolean result = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            result = true;
        }

        if(!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page events can expand or collapse its action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            // Refresh reloads the page and falls into the default branch with result true, so the
            // event is consumed; other items go to the superclass.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }

                result = true;
            default:
                return result ? true : super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView before cookie syncing stops; onResume does the same steps in reverse.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or
     * failed call is swallowed, so the call then does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    private final class PageChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        /**
         * Disabled geolocation refuses at once and held permissions allow at once. Otherwise the
         * callback is parked and the permissions are requested, behind a rationale dialog when the
         * system says one should be shown, and the answer comes back through
         * onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html78111.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html78111.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html78111.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html78111.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        // One listener serves both buttons: the positive one requests the
                        // permissions, and the negative one refuses the page.
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative refuses the page, positive starts the permission
                                // request, and any other button does nothing.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    default:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html78111.this, locationPermissions, 1);
                                }

                            }
                        };
                        // Dismissing the dialog without a button refuses the page, as the negative
                        // button does.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html78111.this).setMessage(msg).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html78111.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * lastUrl holds the last URL this client handled or let load, and is replayed when the page
     * navigates to about:blank.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Marks the load so a menu created during it can show the indicator.
            showLoadingIndicator();
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies gathered during the load to storage.
            CookieSyncManager.getInstance().sync();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = null;
            boolean handled = false;
            // Returning true stops the WebView loading the URL; a null or empty URL is recorded
            // and blocked without reaching handleUrl.
            if (url != null && !url.equals("")) {
                uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                handled = true;
            }

            return handled;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrl(view, uri);
        }

        private boolean launchIntent(String singleViewAction, Uri uri, int errorMessage) {
            boolean success = false;
            // Recorded before the attempt, so lastUrl is set even when no app accepts the intent.
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(singleViewAction, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                // A message id of 0 suppresses the toast; any exception from startActivity counts
                // as failure.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return success;
        }

        /**
         * Returns true when the navigation was dealt with here and false to let the WebView load
         * it. The order matters: needsExternalHandler is checked first, then the special schemes,
         * then openExternally, and only then in-page loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            Uri newUri = null;
            String newUrl = null;
            boolean handled = true;
            String scheme = uri.getScheme();
            String originalUrl = uri.toString();
            if (UriChecks.needsExternalHandler(uri)) {
                if (!ExternalIntents.openUri(Html78111.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The dial intent's URI keeps authority, path and query; the mailto and geo
                // branches below keep authority and query only. These branches ignore
                // launchIntent's result, so handled stays true either way.
                this.launchIntent(Intent.ACTION_DIAL, UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Market links are remapped with FLAGS_MARKET instead of FLAGS_DEFAULT.
                this.launchIntent(Intent.ACTION_VIEW, UriBuilder.remap(uri, UriBuilder.FLAGS_MARKET | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, UriBuilder.remapDefault(uri), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                try {
                    // Links UriChecks.opensInWebView accepts still load in the page; every other
                    // link is remapped and opened outside, and the WebView is told it was handled.
                    if (!UriChecks.opensInWebView(uri)) {
                        newUri = UriBuilder.remapDefault(uri);
                        newUrl = newUri.toString();

                        try {
                            ExternalIntents.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = newUrl;
                    } else {
                        this.lastUrl = originalUrl;
                        handled = false;
                    }
                } catch (Exception e) {
                    // The toast names the URI that was being worked on: the original when it opens
                    // in the WebView, the remapped one if remapping succeeded, otherwise the
                    // original.
                    if (UriChecks.opensInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = originalUrl;
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = originalUrl;
                    }
                }
            } else {
                // This exact asset URL always loads in the page and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(originalUrl)) {
                    handled = false;
                    return handled;
                }

                // A blank page replays lastUrl. If lastUrl is "tel:123", handleUrl runs again on
                // it and dials; for an ordinary page, lastUrl is loaded into the view and true is
                // returned so the blank page is not shown.
                if ("about:blank".equalsIgnoreCase(originalUrl)) {
                    newUri = Uri.parse(this.lastUrl);
                    boolean uriHandled = false;
                    if (newUri != null) {
                        // schemes that are handled by this client instead of loaded in the page
                        String lastScheme = newUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
                            uriHandled = true;
                        }
                    }
                    if (uriHandled) {
                        this.handleUrl(view, newUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                } else {
                    // Ordinary URLs are recorded and left for the WebView to load.
                    this.lastUrl = originalUrl;
                    handled = false;
                }
            }

            return handled;
        }
    }
}
