/*
 * Robolectric tests of the Lorvefen activity as its page sees it: each goes through Page, which
 * launches the activity, exposes its WebView's shadow and lists the JavaScript sent to the page.
 * They cover loading and bridges, lifecycle messages, app links, offline fallback, NFC, the back
 * key, rotation, the file chooser, geolocation and voice search.
 */
package com.lorvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.ble.HandlerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LorvefenTest {
	/**
	 * Tests compare loaded URLs and geolocation origins against this base.
	 */
	static final String BASE = "https://demo-server.example/";

	@Before
	public void onlineAgain() {
		// cacheMode is a static field, so it outlives an activity; each test starts with it set
		// back to -1.
		Lorvefen.cacheMode = -1;
	}

	@Test
	public void launcherStartsTheWebAppWithItsBridges() {
		Page page = Page.launch();
		// Launch must load the base URL with JavaScript on and all five bridges registered under
		// their page names.
		assertEquals(BASE, page.shadow().getLastLoadedUrl());
		assertTrue(page.webView.getSettings().getJavaScriptEnabled());
		for (String name : new String[] {"AndroidUDPListener", "AndroidBLEListener",
				"AndroidUDPSender", "AndroidBLESender", "AndroidFCMService"})
			assertNotNull(name, page.bridge(name));
		// Coarse location must be the first permission asked for at start.
		ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
		// Debugging must have been turned off explicitly; null would mean
		// setWebContentsDebuggingEnabled was never called.
		assertEquals(Boolean.FALSE, RecordingWebView.debugging);
	}

	@Test
	public void loadedPageShowsAndHearsOfResumeAndAppLink() throws Exception {
		// Started from a VIEW intent for a path under the base URL, as an app link would be.
		Page page = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "room/7")));
		WebViewClient client = page.shadow().getWebViewClient();
		// Finishing the page must hide the progress and error views and show the WebView.
		client.onPageFinished(page.webView, BASE);
		assertEquals(View.GONE, page.activity.findViewById(R.id.progressBarHolder).getVisibility());
		assertEquals(View.GONE, page.activity.findViewById(R.id.text_error_connecting_to_server).getVisibility());
		assertEquals(View.GONE, page.activity.findViewById(R.id.button_try_connecting_again).getVisibility());
		assertEquals(View.VISIBLE, page.webView.getVisibility());

		// Cleared so only calls caused by the commit are counted.
		page.calls().clear();
		client.onPageCommitVisible(page.webView, BASE);
		List<String> calls = page.callsAfter(700);
		assertTrue(calls.contains("hostMessage(\"resumed\")"));
		// The link arrives JSON-quoted, with each slash escaped by a backslash.
		assertTrue(calls.contains("applink(\"https:\\/\\/demo-server.example\\/room\\/7\")"));
		// Waiting longer still finds one applink call, so the link is sent once, not on every
		// later event.
		assertEquals(1, page.callsAfter(2000).stream().filter(call -> call.startsWith("applink(")).count());
	}

	@Test
	public void hostLookupErrorsFallBackToCacheThenOfflinePage() throws Exception {
		Page page = Page.launch();
		WebViewClient client = page.shadow().getWebViewClient();
		// The first host-lookup failure loads the base URL again; the second falls back to the
		// offline page in the assets.
		client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", BASE);
		assertEquals(BASE, page.shadow().getLastLoadedUrl());
		// Read again so the second error goes to whichever client is installed now.
		client = page.shadow().getWebViewClient();
		client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", BASE);
		assertEquals("file:///android_asset/offline/index.html", page.shadow().getLastLoadedUrl());
		// Opening the asset shows the offline page is packaged; open throws when it is missing.
		page.activity.getAssets().open("offline/index.html").close();
	}

	@Test
	public void retryButtonReloadsTheBaseUrl() {
		Page page = Page.launch();
		// Loading another URL first makes sure the click, not launch, loaded the base URL.
		page.webView.loadUrl("about:blank");
		page.activity.findViewById(R.id.button_try_connecting_again).performClick();
		assertEquals(BASE, page.shadow().getLastLoadedUrl());
	}

	@Test
	public void nfcTagIdReachesThePage() {
		// Both are set before launch so the activity finds NFC available when it starts.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		Page page = Page.launch();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(page.activity);
		// Resuming must enable foreground dispatch for this activity, and pausing must disable it.
		assertEquals(page.activity, shadowOf(adapter).getEnabledActivity());

		page.controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x0a, (byte) 0xf3}));
		// The tag id bytes reach the page as lower-case hex.
		assertTrue(page.calls().contains("nfcRead(\"0af3\")"));

		page.controller.pause();
		assertEquals(page.activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void eventsWhilePausedAreDroppedAndFlowAfterResume() {
		Page page = Page.launch();
		Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x01});
		// Pausing then stopping must report background and then stopped.
		page.controller.pause().stop();
		assertTrue(page.calls().contains("hostMessage(\"background\")"));
		assertTrue(page.calls().contains("hostMessage(\"stopped\")"));
		page.calls().clear();
		// A tag delivered while stopped must produce no nfcRead call.
		page.controller.newIntent(tag);
		assertFalse(page.calls().contains("nfcRead(\"01\")"));

		// After restart and resume the page hears resumed, and the same tag now reaches it.
		page.controller.restart().resume();
		page.controller.newIntent(tag);
		assertTrue(page.calls().contains("hostMessage(\"resumed\")"));
		assertTrue(page.calls().contains("nfcRead(\"01\")"));
	}

	@Test
	public void backKeyGoesBackInTheWebView() {
		Page page = Page.launch();
		// With history available, the back key is consumed and goes back once in the WebView.
		page.shadow().setCanGoBack(true);
		assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, page.shadow().getGoBackInvocations());
	}

	@Test
	public void rotationIsToldToThePage() {
		Page page = Page.launch();
		Configuration config = new Configuration(page.activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The new orientation goes to the page as a quoted number; ORIENTATION_LANDSCAPE is 2.
		page.controller.configurationChange(config);
		assertTrue(page.calls().contains("notifyDeviceOrientationChanged('2')"));
	}

	@Test
	public void fileChooserTakesAPhotoOrGivesNullOnCancel() {
		// A resolvable camera activity is registered so the chooser can offer image capture.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Page page = Page.launch();
		// An array cell lets the lambda store the result: a one-element array after a photo, null
		// after cancel.
		final Uri[][] picked = new Uri[1][];
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return true; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
		};

		// True means the activity took the callback and will answer it.
		assertTrue(page.shadow().getWebChromeClient().onShowFileChooser(page.webView, uris -> picked[0] = uris, params));
		ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		// The result must come back under request code 101.
		assertEquals(101, started.requestCode);
		// The camera writes to a file-provider URI, while the page later gets a .jpg file path
		// under the external Pictures folder.
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.example.android.fileprovider", output.getAuthority());
		// A successful result with no data intent still yields the photo, as the camera wrote it
		// to the output URI.
		shadowOf(page.activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
		File photo = new File(picked[0][0].getPath());
		assertTrue(photo.getName().endsWith(".jpg"));
		assertEquals(page.activity.getExternalFilesDir("Pictures"), photo.getParentFile());

		page.shadow().getWebChromeClient().onShowFileChooser(page.webView, uris -> picked[0] = uris, params);
		started = shadowOf(page.activity).getNextStartedActivityForResult();
		// A cancelled result must answer the chooser with null, as WebView needs an answer before
		// it opens another chooser.
		shadowOf(page.activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
		assertNull(picked[0]);
	}

	@Test
	public void locationPromptIsGrantedToTheWebAppOnly() {
		Page page = Page.launch();
		final boolean[] granted = new boolean[1];
		// Geolocation is allowed for the base origin and refused for any other.
		page.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE,
				(origin, allow, retain) -> granted[0] = allow);
		assertTrue(granted[0]);
		page.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/",
				(origin, allow, retain) -> granted[0] = allow);
		assertFalse(granted[0]);
	}

	@Test
	public void voiceSearchReachesThePage() {
		Page page = Page.launch();
		Intent search = new Intent("com.google.android.gms.actions.SEARCH_ACTION");
		// The voice search action must resolve to HandlerActivity through the manifest.
		assertEquals(HandlerActivity.class.getName(), page.activity.getPackageManager()
				.resolveActivity(search, 0).activityInfo.name);

		// HandlerActivity finishes at once with or without a query, but only the one with a query
		// reaches the page, so exactly one voiceCallback is recorded.
		assertTrue(Robolectric.buildActivity(HandlerActivity.class, search).create().get().isFinishing());
		search.putExtra(SearchManager.QUERY, "lights on");
		assertTrue(Robolectric.buildActivity(HandlerActivity.class, search).create().get().isFinishing());
		List<String> calls = page.calls();
		assertEquals(1, calls.stream().filter(call -> call.startsWith("voiceCallback")).count());
		assertTrue(calls.contains("voiceCallback(\"lights on\")"));
	}
}
