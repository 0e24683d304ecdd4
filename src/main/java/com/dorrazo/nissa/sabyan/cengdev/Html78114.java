/*
 * Shows bundled HTML pages or a configured start URL in a WebView, keeps cookies synced across
 * pause and resume, and decides where each link goes. Page loads pass through PageWebViewClient,
 * which toggles the shared loading flag and refresh spinner and decides per URI scheme whether the
 * WebView loads the link or another app gets an intent. GeolocationChromeClient answers location
 * prompts. When runtime permission is missing, it stores the WebView callback and origin in fields
 * that onRequestPermissionsResult later answers for request code 1. Saved WebView state is
 * restored only when no navigation page extra is supplied.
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
import java.lang.reflect.Method;

public class Html78114 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and a prompt is
	 * allowed only when both are granted.
	 */
	private static final String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static AndromoActivity.ParentNavigation navigationHelper = new AndromoActivity.ParentNavigation();

	WebView webView;
	MenuItem refreshItem;
	int parentIndex = -1;
	private int lastRequestCode = -1;
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
	 * spinner in onCreateOptionsMenu.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling; while false, every
	 * geolocation prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Set only while a runtime permission request or rationale dialog is outstanding.
	 * onRequestPermissionsResult answers through them and then clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html78114_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the index as not yet looked up, so the lookup runs at most once per instance.
		if (parentIndex == -1) {
			parentIndex = ActivityIdHelper.getParentIndex(this);
		}

		// Configure the ActionBar
		setToolbarTitle(R.string.Html78114_activity_title);

		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable Database Storage API
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		// Enable DOM Storage API
		webView.getSettings().setDomStorageEnabled(true);

		// On Android 5.0+, allow mixed content and third-party cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Specifies whether the WebView uses plugins or not
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Set zoom defaults
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that can view the MIME type, for example an ACTION_VIEW intent
		// with a PDF URL and type application/pdf. The browser fallback runs only when no such app
		// exists.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url,
										String userAgent,
										String contentDisposition,
										String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No app is configured to handle this file; open the URL instead.
					ExternalIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.dorrazo.nissa.sabyan.cengdev.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String startUrl = "file:///android_asset/Html78114" + navigationPage;
			webView.loadUrl(startUrl);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html78114_webview_content));
		}

		// Initialize the ad banner
		AdBannerHelper.showAd(this, findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.NONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history so onCreate can restore it when no navigation extra overrides
		// the start page.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// With no pending callback, request code 1 falls through to the superclass like
				// any other code.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					// Permission counts as granted only if at least one result came back and every
					// result is granted. An empty array, as from an interrupted request, counts as
					// denied.
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					// Passing false for retain means the WebView asks again on the next
					// geolocation request from this origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending request: fall through to the default handling
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up by checking loading.
	 */
	protected final void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when no earlier page
		// exists.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshSpinner();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the refresh branch reports the item as consumed; other items take the
		// superclass answer.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh: {
				if (this.webView != null) {
					this.webView.reload();
				}
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is ignored, so the call is harmless on platform levels that lack the method.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
				//do nothing;
			} catch (IllegalAccessException iae) {
				//do nothing;
			} catch (InvocationTargetException ite) {
				//do nothing;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView pauses before cookie syncing stops, and onResume reverses this order.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Holds the URL most recently loaded or handed off, which the about:blank branch replays.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshSpinner();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after each finished page so they persist without waiting for the
			// next sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is recorded and reported as handled, so the WebView loads
			// nothing.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			else {
				Uri uri = Uri.parse(urlString);
				return handleUrl(view, uri);
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Records the URI in lastUrl before trying, so an about:blank replay can repeat it even if
		 * the launch fails. Returns true only when startActivity did not throw, and an error id of
		 * 0 suppresses the toast.
		 */
		private boolean launchIntent(String intentAction, Uri intentUri, int errorMessageResourceId) {
			boolean result = false;
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(intentAction, intentUri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		/**
		 * Returns true when this code has dealt with the URI and the WebView must not load it, and
		 * false to let the WebView load it. Checks run in order: external handler, then special
		 * schemes, then the openExternally branch, then the webkit asset URL, then about:blank,
		 * then the default.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean result = true;
			Uri targetUri = null;
			String schemePart = uri.getScheme();
			String urlString = uri.toString();
			// Checked first, so any URI it accepts never reaches the scheme branches below.
			if (UriChecks.needsExternalHandler(uri)) {
				// Hand the URI to another app
				boolean openedExternal = ExternalIntents.openUri(Html78114.this, uri);
				if (!openedExternal) {
					String message = getString(R.string.failed_to_open_url, UriChecks.displayName(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else if ("tel".equals(schemePart)) {
				// Intent.ACTION_DIAL: a dialer may not be available
				int flags = UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY;
				targetUri = UriBuilder.remap(uri, flags);
				launchIntent(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
			}
			else if ("mailto".equals(schemePart)) {
				// Intent.ACTION_VIEW: Not all devices will handle this ...
				int flags = UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY;
				targetUri = UriBuilder.remap(uri, flags);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
			}
			else if ("geo".equals(schemePart)) {
				// Intent.ACTION_VIEW: Not all devices will handle this ...
				int flags = UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY;
				targetUri = UriBuilder.remap(uri, flags);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(schemePart)) {
				// Intent.ACTION_VIEW: the market handler may not be installed
				int flags = UriBuilder.FLAGS_MARKET | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY;
				targetUri = UriBuilder.remap(uri, flags);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(schemePart)) {
				// Intent.ACTION_VIEW: the youtube handler may not be installed
				targetUri = UriBuilder.remapDefault(uri);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
			}
			else if (openExternally) {
				// Launch all other URIs externally
				try {
					// URIs meant for the WebView return false and load in place; all others are
					// remapped and sent to an outside handler.
					if (!UriChecks.opensInWebView(uri)) {
						targetUri = UriBuilder.remapDefault(uri);
						urlString = targetUri.toString();
						try {
							ExternalIntents.openUrl(view.getContext(), urlString);
							lastUrl = urlString;
						} catch (ActivityNotFoundException e) {
							String message = getString(R.string.no_app_found_to_open_url);
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							lastUrl = urlString;
						}
					}
					else {
						result = false;
						lastUrl = urlString;
					}
				} catch (Exception e) {
					// The failure toast names the original URI if it opens in the WebView,
					// otherwise the remapped URI if one was computed, otherwise the original URI.
					if (UriChecks.opensInWebView(uri)) {
						String filenameOnly = UriChecks.displayName(uri);
						String safeName = UriChecks.shortenForDisplay(filenameOnly);
						String message = getString(R.string.failed_to_open_url, safeName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else if (targetUri != null) {
						String displayName = UriChecks.displayName(targetUri);
						String message = getString(R.string.failed_to_open_url, displayName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else {
						String displayName = UriChecks.displayName(uri);
						String message = getString(R.string.failed_to_open_url, displayName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				result = false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Handle the previous URL again instead of loading the blank page
				Uri previousUri = Uri.parse(lastUrl);
				String previousScheme = (previousUri != null) ? previousUri.getScheme() : "http";
				boolean isSpecialScheme = "andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme);
				if (isSpecialScheme) {
					handleUrl(view, previousUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
			}
			else {
				// Default open in WebView ...
				result = false;
				lastUrl = urlString;
			}
			return result;
		}
	}

	private final class GeolocationChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size regardless of the current quota; an estimate of 5 MB
			// yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both permissions already held, the origin is allowed at once without being
				// remembered.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html78114.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html78114.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before any dialog or request so whichever path finishes later can
					// answer the WebView.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// The rationale dialog appears only when the system asks for one. OK leads to
					// the code 1 request, while Cancel or dismissing the dialog denies the origin
					// directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html78114.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html78114.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html78114.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog dialog = new AlertDialog.Builder(Html78114.this)
							.setMessage(rationale)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create();
						dialog.show();
					}
					else {
						// With no rationale needed, permissions are requested directly and the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html78114.this, locationPermissions, 1);
					}
				}
			}
			else {
				// Geolocation is turned off here, so the origin is denied without asking.
				callback.invoke(origin, false, false);
			}
		}
	}
}
