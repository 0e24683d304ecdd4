/*
 * Shows bundled or configured HTML content in a WebView inside an activity, and routes each link
 * either into the page or out to another app. PageViewClient decides per URL in handleUrl whether
 * the WebView loads it or an intent is launched, and records the last routed URL in lastUrl so
 * that an about:blank navigation can return to it. PageChromeClient answers geolocation prompts,
 * parking the callback and origin in fields until a dialog answer or onRequestPermissionsResult
 * resolves them. The pageLoading flag and refreshItem are shared between the page callbacks and
 * onCreateOptionsMenu, so the loading indicator appears whichever of the two happens first.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html78115 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Index among parent activities; -1 means onCreate has not assigned it yet.
	 */
	int parentIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, handleUrl sends URLs that UriChecks.opensInWebView rejects to an external app
	 * instead of loading them in place.
	 */
	private boolean openUrlsExternally = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether PageChromeClient can
	 * grant location prompts at all.
	 */
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
	/**
	 * Held between a geolocation prompt and its answer; set together in PageChromeClient and
	 * cleared together in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentNavigation parentHelper = new AndromoActivity.ParentNavigation();

	private final class PageViewClient extends WebViewClient {
		/**
		 * Last URL routed by handleUrl or launchIntent; it is parsed again when the page navigates
		 * to about:blank.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cleared first, so a menu created later does not call showLoadingIndicator for a page
			// that has finished.
			pageLoading = false;
			// Collapsing the action view hides the indicator that showLoadingIndicator expanded;
			// the item is null until the menu exists.
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Pushes cookies set during the page load from memory to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before showLoadingIndicator so a menu created mid-load also gets
			// showLoadingIndicator called (see onCreateOptionsMenu).
			pageLoading = true;
			showLoadingIndicator();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ overload; both overloads funnel into handleUrl, so routing is the same.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled;

			// Null and empty URLs skip handleUrl and report handled, so the WebView does not
			// navigate; lastUrl then takes that value.
			if (url != null && !url.equals(""))
			{
				handled = handleUrl(view, Uri.parse(url));
			} else {
				// Empty URLs are ignored
				handled = true;
				lastUrl = url;
			}
			return handled;
		}

		/**
		 * Starts an activity for the action and URI and reports whether it launched. lastUrl is
		 * set before the attempt, so it records the URI even on failure; any exception shows the
		 * given string resource as a toast unless the id is 0.
		 */
		private boolean launchIntent(final String intentAction, final Uri intentUri, final int notAvailableResId)
		{
			boolean success = false;

			lastUrl = intentUri.toString();

			try {
				Intent intent = new Intent(intentAction, intentUri);
				Html78115.this.startActivity(intent);

				success = true;
			}
			catch (Exception error) {
				if (notAvailableResId != 0) Toast.makeText(getApplicationContext(), notAvailableResId, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in order: URIs
		 * needing an external handler, then the tel, mailto, geo, market and vnd.youtube schemes,
		 * which become intents, then open-externally mode, then two special URLs, and finally an
		 * ordinary in-place load. For example, a tel: link is remapped and sent to ACTION_DIAL,
		 * and handled stays true even if no dialer exists.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean handled = true;

			final String scheme = uri.getScheme();
			final String url = uri.toString();
			Uri overrideUri = null;

			if (UriChecks.needsExternalHandler(uri)) {
				if (!ExternalIntents.openUri(Html78115.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme)) {
				// Each scheme branch rebuilds the URI with its own UriBuilder flag set before
				// launching; launchIntent's result is not used.
				overrideUri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY);
	
				launchIntent(Intent.ACTION_DIAL, overrideUri, R.string.dialer_not_available);
			}
			else if ("mailto".equals(scheme)) {
				overrideUri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY);

				launchIntent(Intent.ACTION_VIEW, overrideUri, R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme)) {
				overrideUri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY);

				launchIntent(Intent.ACTION_VIEW, overrideUri, R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme)) {
				// Market links use FLAGS_MARKET instead of FLAGS_DEFAULT.
				overrideUri = UriBuilder.remap(uri, UriBuilder.FLAGS_MARKET | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY);

				launchIntent(Intent.ACTION_VIEW, overrideUri, R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme)) {
				overrideUri = UriBuilder.remapDefault(uri);

				launchIntent(Intent.ACTION_VIEW, overrideUri, R.string.no_app_found_to_open_url);
			}
			else if (openUrlsExternally) {
				// URIs the WebView can show still load in place; others are remapped and opened
				// with ExternalIntents.openUrl, and a missing handler gives a toast.
				try {
					if (UriChecks.opensInWebView(uri)) {
						handled = false;
						lastUrl = url;
					}
					else {
						overrideUri = UriBuilder.remapDefault(uri);

						String newUrl = overrideUri.toString();

						try {
							ExternalIntents.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = newUrl;
						handled = true;
					}
				}
				catch (Exception error) {
					// Any failure in the block above becomes a toast; the name shown depends on
					// whether the URI is a WebView one and whether remapping already produced
					// overrideUri.
					if (UriChecks.opensInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();

						lastUrl = url;
					}
					else {
						if (overrideUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(overrideUri)), Toast.LENGTH_SHORT).show();

							handled = true;
							lastUrl = overrideUri.toString();
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();

							handled = true;
							lastUrl = url;
						}
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL is left to the WebView without changing lastUrl.
				handled = false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// Browse back to the last location
				final Uri lastUri = Uri.parse(lastUrl);
				// A last URL with an intent scheme goes through handleUrl again so its app
				// relaunches; any other is reloaded in the WebView. handled stays true, so
				// about:blank itself is never shown.
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					boolean lastIsScheme =
								"andromo".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme);
					if (lastIsScheme) {
						 handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
				}
			}
			else {
				// Ordinary URLs load in the WebView and become the new lastUrl.
				handled = false;
				lastUrl = url;
			}

			return handled;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time the quota is exceeded; an estimate of 5 MB
			// is answered with 10 MB.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Grants at once only if both location permissions are already held; retain is
				// false, so the WebView asks again on the next prompt.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html78115.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html78115.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else {
					// The callback waits here until the rationale dialog or the system permission
					// request is answered.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// If a rationale should be shown for either permission, a dialog explains
					// first: OK makes the request, while Cancel or dismissing the dialog denies
					// the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html78115.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html78115.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html78115.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
	
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html78115.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							// handle cancel of dialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							});
	
						Dialog alertDialog = alertBuilder.create();
						alertDialog.show();
					}
					else {
						// request permission
						ActivityCompat.requestPermissions(Html78115.this, locationPermissions, 1);
					}
				}
			}
			else {
				// Let JavaScript handle failed location request
				callback.invoke(origin, false, false);
			}
		}
	}

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared ParentNavigation helper with the
        // given key.
        return parentHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html78115_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps an index that is already set. -1 means not yet assigned.
		if (parentIndex == -1) parentIndex = ActivityIdHelper.getParentIndex(this);

		setToolbarTitle(R.string.Html78115_activity_title);

		// CookieSyncManager.getInstance, called in onPageFinished, onPause and onResume, needs
		// this instance to exist first.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		// Set web view client
		webView.setWebChromeClient(new PageChromeClient());
		// The WebView setting follows the same flag PageChromeClient checks before granting
		// location.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
	
		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// webkit database
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// API 21+: mixed content is allowed in compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One zoomEnabled flag drives built-in pinch zoom, zoom support, overview mode and wide
		// viewport; the on-screen zoom buttons stay hidden regardless.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Provide a listener to monitor download requests
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Downloads go to any app that can view the URL with its MIME type; if none can,
				// ExternalIntents.openUrl receives the URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException activityNotFound)
				{
					// No applications can handle it
					ExternalIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		// Extract the page name and navigate to it directly
		String mainPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			mainPage = intent.getStringExtra("com.dorrazo.nissa.sabyan.cengdev.NAVIGATION_PAGE");
		}
		if (mainPage != null && !mainPage.equals(""))
		{
			String html = "file:///android_asset/Html78115" + mainPage;
			webView.loadUrl(html);
		}
		else {
			// A page extra always wins, even over saved state; without one, saved WebView state is
			// restored on recreation, otherwise the start URL from resources loads.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html78115_webview_content));
			}
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The content ad layout is filled with placement NONE.
		AdBannerHelper.showAd(this, contentAdLayout, AdTypes.AdPlacement.NONE);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// WebView history goes into the same bundle that onCreate passes to restoreState.
		webView.saveState(savedInstanceState);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the location request; if no geolocation callback is pending, the case
		// falls through to the superclass.
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					// An empty result array counts as denied; otherwise every entry must be
					// granted, so fine granted but coarse denied gives false.
					if (grantResults.length > 0) {
						// If request is cancelled, the result arrays are empty.
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
							    granted = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Clearing both fields stops a later result from invoking a stale callback.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; does nothing until the menu
	 * exists.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// Back walks the WebView history first and only reaches the activity when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true; 
		}
		else {
			handled =  super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand or collapse it; if a page is already loading, the
		// indicator is shown straight away.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloads the current page and always reports the item as handled.
					webView.reload();
				}
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The WebView is paused by name through invokeWebViewMethod, and cookie syncing stops
		// until onResume restarts both.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView; a null
	 * webView, a missing method or a failing call does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try  {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException error)
			{
			}
		}
	}
}
