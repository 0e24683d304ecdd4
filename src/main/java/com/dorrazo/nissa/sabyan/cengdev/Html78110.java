/*
 * Shows HTML content in a WebView and decides, link by link, whether the view loads a URL itself
 * or hands it to another app through an intent. PageWebViewClient makes that choice and records
 * each handled URL in lastUrl, which the about:blank case uses later to replay or reload.
 * PageChromeClient grows web storage quotas and answers geolocation prompts. When runtime
 * permission is needed, it parks the WebView's callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it. onCreate configures the WebView and loads a page,
 * and the lifecycle methods pause and resume both the WebView and cookie syncing.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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

public class Html78110 extends AndromoActivity {
	/**
	 * Always requested together under request code 1, which onRequestPermissionsResult matches to
	 * complete a pending geolocation prompt.
	 */
	private static final String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	MenuItem refreshItem;
	WebView webView;
	private int lastIndex = -1;
	/**
	 * When true, handleUrl sends URLs that UriChecks says do not open in the WebView to an
	 * external app instead of loading them.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built while a page is still
	 * loading can show the indicator at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether prompts in
	 * PageChromeClient can be granted at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	private static AndromoActivity.ParentNavigation helper = new AndromoActivity.ParentNavigation();
	/**
	 * Holds the WebView's geolocation answer while a permission dialog is open; it is cleared
	 * after onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or launched; it starts empty and is read back when
		 * about:blank is requested.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer-API overload: the request URI goes straight to handleUrl with no empty check.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is stored and consumed with true, so the WebView loads nothing
			// for it.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			lastUrl = url;
			return true;
		}

		/**
		 * Records the URI as lastUrl before trying, so a later about:blank can replay it even if
		 * no app took it. The method returns true only when startActivity succeeded, and
		 * errorMsgResId 0 suppresses the toast on failure.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsgResId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e1) {
				if (errorMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		/**
		 * A true result means the app dealt with the URL and the WebView must not load it; false
		 * lets the WebView load it. Branches are tested in order and the first match wins, so
		 * needsExternalHandler beats the scheme checks, and openExternally beats the asset and
		 * about:blank checks.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			boolean result = true;
			String scheme = uri.getScheme();
			String uriStr = uri.toString();
			// Always consumed, whether or not an app opened it; the toast only reports that no app
			// was found.
			if (UriChecks.needsExternalHandler(uri)) {
				boolean hasApp = ExternalIntents.openUri(Html78110.this, uri);
				if (!hasApp) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				result = true;
			} else if ("tel".equals(scheme)) {
				// Phone links are rebuilt by UriBuilder.remap and opened in the dialer with
				// ACTION_DIAL, so nothing is called without the user confirming.
				uri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				uri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				uri = UriBuilder.remap(uri, UriBuilder.FLAGS_DEFAULT | UriBuilder.AUTHORITY | UriBuilder.QUERY);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// Market links use FLAGS_MARKET where the other schemes use FLAGS_DEFAULT.
				uri = UriBuilder.remap(uri, UriBuilder.FLAGS_MARKET | UriBuilder.AUTHORITY | UriBuilder.PATH | UriBuilder.QUERY);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				uri = UriBuilder.remapDefault(uri);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				Uri remappedUri = null;
				try {
					if (!UriChecks.opensInWebView(uri)) {
						remappedUri = UriBuilder.remapDefault(uri);
						lastUrl = remappedUri.toString();
						try {
							ExternalIntents.openUrl(webView.getContext(), lastUrl);
						} catch (ActivityNotFoundException ante) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					} else {
						// URLs that belong in the WebView are still loaded there even when opening
						// externally is on.
						lastUrl = uriStr;
						result = false;
					}
				} catch (Exception e) {
					if (UriChecks.opensInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriStr;
						result = true;
					} else {
						// A non-null remappedUri means the failure came after remapping, so
						// lastUrl already holds the remapped string; otherwise lastUrl is reset to
						// the original.
						if (remappedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(remappedUri)), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriStr;
						}
						result = true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriStr)) {
				// This asset URL is left for the WebView to load itself.
				result = false;
			} else if ("about:blank".equalsIgnoreCase(uriStr)) {
				// Instead of showing a blank page, the last handled URL is used. For example,
				// after a mailto link lastScheme is "mailto", so handleUrl runs again on that URI
				// and reopens the email app. After an http page, lastUrl is reloaded in the view.
				// Each listed scheme is caught by an earlier branch of handleUrl or by
				// needsExternalHandler, so the replay does not come back here.
				Uri lastUri = Uri.parse(lastUrl);
				boolean loadInView = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					loadInView = ("andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme));
				}

				if (loadInView) {
					// Handle the previous special-scheme link again instead of showing the blank page
					handleUrl(webView, lastUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				result = true;
			} else {
				// Ordinary URLs are remembered and loaded by the WebView.
				lastUrl = uriStr;
				result = false;
			}
			return result;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh action view and flushes cookies to
			// storage.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

		@Override
		public final void onLoadResource(WebView view, String url) { }

		@SuppressWarnings("deprecation")
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Always grants double the estimated size, so an estimate of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If both location permissions are already held, the prompt is answered at once.
			// Otherwise the callback is stored and the answer arrives later, from the rationale
			// dialog or from onRequestPermissionsResult. The last argument to invoke is false, so
			// the WebView does not remember the decision.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html78110.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html78110.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Allow the geo-location request automatically
					callback.invoke(origin, true, false);
				} else {
					// We need to ask for permissions
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html78110.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html78110.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Need to show a reason why we need these permissions
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Positive defers the answer to the system permission result,
								// while negative denies at once; dismissing the dialog also
								// denies, through the cancel listener.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for permissions
										ActivityCompat.requestPermissions(Html78110.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Don't request
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						new AlertDialog.Builder(Html78110.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create().show();
					} else {
						// Ask for permissions
						ActivityCompat.requestPermissions(Html78110.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, every prompt is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html78110_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	int parentIndex = -1;

	@SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup the toolbar with the title
		super.onCreate(savedInstanceState);

		// -1 marks the index as not yet computed, so ActivityIdHelper is asked only once.
		if (parentIndex==-1)
			parentIndex = ActivityIdHelper.getParentIndex(this);
		setToolbarTitle(R.string.Html78110_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which throw IllegalStateException if no instance was created.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies exist only from API 21, so older devices skip
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With display controls off, pinch zoom still works when zoomEnabled is true, but no
		// on-screen buttons appear.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that handles its MIME type; if none exists, the
                // URL is handed to ExternalIntents.openUrl instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e1) {
					ExternalIntents.openUrl(webView.getContext(), url);
				}

            }
        });

        String link = "";
        Intent intent = getIntent();
        if (intent != null) link = intent.getStringExtra("com.dorrazo.nissa.sabyan.cengdev.NAVIGATION_PAGE");

        if (link != null && !link.equals("")) {
            webView.loadUrl("file:///android_asset/Html78110" + link);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html78110_webview_content));
            }
        }

        // Show the content ad
        AdBannerHelper.showAd(this, findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.NONE);
    }

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Pairs with restoreState in onCreate, so back/forward history survives recreation when no
		// navigation extra is present.
		webView.saveState(bundle);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 is the geolocation request. An empty grantResults counts as denied, and
		// any single refusal denies, so [GRANTED, DENIED] gives false. Without a pending callback,
		// the result goes on to the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean isPermitted = false;
					if (grantResults.length > 0) {
						// The user responded to the request
						isPermitted = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								// The user has refused to give permission
								isPermitted = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, isPermitted, false);
					// Cleared so a later result cannot invoke the same callback twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when there is none.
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand or collapse it; the pageLoading check covers a
		// menu created after loading began.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Calls a no-argument WebView method by name through reflection. A missing method or a failed
	 * call is ignored, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			Method method;
			try {
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the WebView is paired with stopping cookie sync, and onResume restarts both in
		// the same order.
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
		// Mirrors onPause: the WebView resumes first, then cookie syncing restarts.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
