/*
 * Hosts one WebView page and forwards device events into it. BLE, UDP, NFC, FCM, lifecycle and
 * app-link data are packed into Bundle messages on one shared WebCallbackHandler, which turns each
 * key into a call to a JavaScript function on the page. loadPage installs the WebView clients and
 * JavaScript interfaces, so onCreate must create udpListener before calling it. When the host name
 * cannot be resolved, the page falls back first to the cached copy while a ServerCheckTask polls
 * every 10 seconds for the live site, and then to a bundled offline page. The static
 * isInForeground flag, set by the lifecycle methods, decides which messages reach the page and
 * whether Firebase notifications are shown.
 */
package com.lorvefen.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import app.ble.BleAdvertiser;
import app.ble.BleScanner;
import app.ble.HandlerActivity;
import app.ble.UdpMulticastListener;
import app.ble.UdpSender;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class Lorvefen extends Activity {

	/**
	 * Created in onCreate before loadPage registers it as AndroidUDPListener, and stopped in every
	 * onPause.
	 */
	private UdpMulticastListener udpListener;
	/**
	 * Created while the activity is constructed, so it runs on the main thread's looper; timers
	 * and other threads can post to it and the page is always called from the main thread.
	 */
	private WebCallbackHandler handler = new WebCallbackHandler(this);
	private WebView webView = null;
	AlphaAnimation fadeIn = null;
	AlphaAnimation fadeOut = null;
	protected IntentFilter[] nfcFilters;
	protected String[][] nfcTechLists;
	protected PendingIntent nfcPendingIntent;
	protected NfcAdapter nfcAdapter = null;

	/**
	 * Static, so the fallback stage outlives a recreated activity in the same process.
	 * onReceivedError moves it from LOAD_DEFAULT to LOAD_CACHE_ELSE_NETWORK to LOAD_NO_CACHE, and
	 * a successful server check resets it.
	 */
	static int cacheMode = WebSettings.LOAD_DEFAULT;
	/**
	 * Switched to the bundled offline page once the cached fallback also fails, and restored when
	 * the server answers 200; resetWebview reloads whichever value is current.
	 */
	String baseUrl = "https://demo-server.example/";

	/**
	 * Prepares foreground dispatch so that NfcV or NfcA tags seen while the activity is resumed
	 * arrive in onNewIntent. Without an adapter all NFC fields stay null, and onResume and onPause
	 * skip NFC.
	 */
	private void setupNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		Log.d("THSQ",
				"NFC enabled: " +
				(nfcAdapter == null ? "none" :
					(nfcAdapter.isEnabled() ? "yes" : "no")));
		if (nfcAdapter != null) {
			// SINGLE_TOP sends the tag intent to this running instance's onNewIntent instead of
			// starting a new activity.
			nfcPendingIntent = PendingIntent.getActivity(
					this, 0, new Intent(this, getClass()).
						addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			try {
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			nfcFilters = new IntentFilter[] {
					ndef
			};
			// Each inner array is a separate alternative, so a tag matches if it supports either
			// NfcV or NfcA.
			nfcTechLists = new String[][] {
					new String[] { NfcV.class.getName() },
					new String[] { NfcA.class.getName() } };
		}
	}

	protected File photoFile = null;

	/**
	 * Makes an empty, uniquely named JPEG in the app's external Pictures directory for the camera
	 * to write into. createTempFile puts a random number between the timestamped prefix and
	 * ".jpg", so two captures in the same second still get different files.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		return image;
	}

	/**
	 * Called from onCreate, the error fallback, the server check and resetWebview. Each call
	 * re-registers the interfaces and clients on the same WebView, shows the progress overlay, and
	 * loads defaultUrl. The overlay is hidden again in onPageFinished or onReceivedError.
	 */
	private void loadPage(final String defaultUrl) {
		final FrameLayout fl = findViewById(R.id.progressBarHolder);
		fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(200);
		fl.setAnimation(fadeIn);
		fl.setVisibility(View.VISIBLE);

		webView = findViewById(R.id.main_webview);

		BleAdvertiser.lorvefen = this;
		webView.addJavascriptInterface(udpListener, "AndroidUDPListener");
		webView.addJavascriptInterface(new BleScanner(this, handler), "AndroidBLEListener");
		webView.addJavascriptInterface(new UdpSender(), "AndroidUDPSender");
		webView.addJavascriptInterface(new BleAdvertiser(), "AndroidBLESender");
		webView.addJavascriptInterface(new MyFirebaseMessagingService.FcmBridge(), "AndroidFCMService");
		HandlerActivity.attachHandler(handler);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				super.onConsoleMessage(consoleMessage);
				return false;
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				Uri from = Uri.parse(origin);
				// Grants location only to https pages on demo-server.example and refuses every
				// other origin; passing false for retain means the answer is asked for again next
				// time.
				callback.invoke(origin, "https".equals(from.getScheme())
						&& "demo-server.example".equals(from.getHost()), false);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
											 FileChooserParams fileChooserParams) {
				Log.d("THSQ", "picture: onShowFileChooser");
				// Only one file input can be pending. The earlier callback is answered with null,
				// meaning cancelled, before it is replaced, or that input would never complete.
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}
				filePathCallback = callback;

				// The camera is tried first with request code 101. If no camera app resolves or
				// the file cannot be created, the page's own chooser intent is started with code
				// 100; onActivityResult tells the two apart by these codes.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					try {
						photoFile = createImageFile();
						if (photoFile != null) {
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									FileProvider.getUriForFile(Lorvefen.this,
											"com.example.android.fileprovider",
											photoFile));
							startActivityForResult(takePictureIntent, 101);
							Log.d("THSQ", "picture: camera");
							return true;
						}
					} catch (IOException ioe) {
						// dropped camera, fall back to gallery
					}
				}
				Intent ci = fileChooserParams.createIntent();
				try {
					startActivityForResult(ci, 100);
					Log.d("THSQ", "picture: gallery");
					return true;
				} catch (ActivityNotFoundException ignored) {
					// Returning false reports that no chooser was opened for this input.
					return false;
				}
			}
		});

		webView.getSettings().setGeolocationDatabasePath(getBaseContext().getFilesDir().getPath());
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Applies whichever fallback stage cacheMode is currently in.
		webView.getSettings().setCacheMode(cacheMode);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			// Always false, so every navigation stays inside the WebView.
			private boolean shouldHandleUrl(Uri uri) {
				return false;
			}

			// When the new page is first drawn it receives "resumed". If the activity was launched
			// with a data URI, that URI is also sent as "applink" 500 ms later from a one-shot
			// Timer thread; sendMessage queues it for the main thread.
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);

				// on resume
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("hostMessage", "resumed");
				msg.setData(b);
				handler.sendMessage(msg);

				final Uri applinkUri = getIntent().getData();

				if (applinkUri != null) {
					final Timer timer = new Timer();
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							// Cancelling inside the task ends the Timer's thread after this single
							// run.
							timer.cancel();
							Log.d("THSQ", "applink " + applinkUri);
							Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("applink", "" + applinkUri);
							msg.setData(b);
							handler.sendMessage(msg);
						}
					};
					timer.schedule(timerTask, 500);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				FrameLayout fl = findViewById(R.id.progressBarHolder);
				fadeOut = new AlphaAnimation(1f, 0f);
				fadeOut.setDuration(200);
				fl.setAnimation(fadeOut);
				fl.setVisibility(View.GONE);
				findViewById(R.id.main_webview).setVisibility(View.VISIBLE);
				findViewById(R.id.text_error_connecting_to_server).setVisibility(View.GONE);
				findViewById(R.id.button_try_connecting_again).setVisibility(View.GONE);
			}

			// Only ERROR_HOST_LOOKUP starts a fallback; any other error just hides the overlay.
			// The first lookup failure under LOAD_DEFAULT reloads from cache and starts polling. A
			// second failure while on cache switches to the bundled page with no cache. Under
			// LOAD_NO_CACHE nothing further happens.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
										String failingUrl) {
				FrameLayout fl = findViewById(R.id.progressBarHolder);
				fadeOut = new AlphaAnimation(1f, 0f);
				fadeOut.setDuration(200);
				fl.setAnimation(fadeOut);
				fl.setVisibility(View.GONE);

				// Offline fallback cache lookup
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP &&
						cacheMode == WebSettings.LOAD_DEFAULT) {
					Log.d("THSQ", "fallback to expired cache");
					cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
					webView.getSettings().setCacheMode(cacheMode);
					// Reloads through loadPage so the new cache mode applies to a fresh load of
					// the live URL.
					loadPage(baseUrl);

					// Keep polling the server so the live version
					// is loaded again once it becomes reachable.
					scheduleServerRetry(10000);
					
				} else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP &&
						cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
					Log.d("THSQ", "fallback to offline version");
					cacheMode = WebSettings.LOAD_NO_CACHE;
					webView.getSettings().setCacheMode(cacheMode);
					// baseUrl is changed too, so resetWebview keeps showing the offline page until
					// a server check succeeds.
					baseUrl = "file:///android_asset/offline/index.html";
					loadPage("file:///android_asset/offline/index.html");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return shouldHandleUrl(request.getUrl());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldHandleUrl(Uri.parse(url));
			}
		});

		webView.loadUrl(defaultUrl);
	}

	/**
	 * Polling interval in milliseconds. 0 stops the chain of server checks; it is set by
	 * scheduleServerRetry and cleared when the server answers OK.
	 */
	private int retryDelay = 0;

	/**
	 * Runs a ServerCheckTask after delayMs on the calling thread's looper. onPostExecute calls
	 * this again with retryDelay while that is nonzero, so with 10000 a check runs every 10 s
	 * until one gets 200.
	 */
	private void scheduleServerRetry(final int delayMs) {
		retryDelay = delayMs;
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new ServerCheckTask().execute("https://demo-server.example/");
			}
		}, delayMs);
	}

	/**
	 * Answers the pending file input exactly once. Camera code 101 with RESULT_OK delivers the
	 * photo as a file URI. Code 100 lets parseResult derive URIs from the chooser result. Any
	 * other case, such as a cancelled camera, delivers null. The callback is cleared in every
	 * case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (filePathCallback != null) {
			if (requestCode == 101 && resultCode == RESULT_OK && photoFile.exists()) {
				Uri[] results = new Uri[1];
				results[0] = Uri.fromFile(photoFile);
				filePathCallback.onReceiveValue(results);
			} else if (requestCode == 100) {
				filePathCallback.onReceiveValue(
						WebChromeClient.FileChooserParams
								.parseResult(resultCode, data));
			} else {
				filePathCallback.onReceiveValue(null);
			}
		}
		filePathCallback = null;
	}

	protected ValueCallback<Uri[]> filePathCallback;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Sends the Configuration constant as text, for example '1' for portrait or '2' for
		// landscape.
		webView.evaluateJavascript("notifyDeviceOrientationChanged('"
				+ newConfig.orientation + "')", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lorvefen);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of the WebView is on only in debuggable builds.
			WebView.setWebContentsDebuggingEnabled(
					(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		MyFirebaseInstanceIDService.setHandler(handler);
		MyFirebaseMessagingService.setHandler(handler);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Fine and coarse location are requested with codes 2 and 1; only code 1 is looked
				// at in onRequestPermissionsResult.
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		}

		// Runs after the Firebase handlers are set, so the first token tick can already reach the
		// page.
		MyFirebaseInstanceIDService.scheduleTokenReporting();

		// A launch intent carrying a "thsqid" extra is reported to the page as an FCM message id,
		// together with the current token.
		if (getIntent().getExtras() != null) {
			Object fcmMessageId = getIntent().getExtras().get("thsqid");
			if (fcmMessageId != null)
				MyFirebaseMessagingService.reportMessage((String) fcmMessageId);
		}

		udpListener = new UdpMulticastListener(handler);

		setupNfc();

		// Set before loadPage so the handler does not drop the "resumed" message that follows the
		// first page.
		isInForeground = true;
		loadPage(baseUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when none is left does the default back
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);    
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {


			// Converts the tag id to lowercase hex with two digits per byte. Byte 0x0A gives "a",
			// which is padded to "0a". Masking with 0xff turns byte -1 into "ff" rather than
			// "ffffffff".
			byte [] idarr = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

			String id = "";
			for (int i = 0; i < idarr.length; i++) {
				String d = Integer.toHexString(idarr[i] & 0xff);
				if (d.length() == 1) d = "0" + d;
				id = id + d;
			}

			if (handler != null) {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("nfc", id);
				msg.setData(b);
				handler.sendMessage(msg);
				Log.d("THSQ", "NFC sent to handler: " + id);
			}

		}
	}

	/**
	 * Runs each time the activity leaves the foreground: stops UDP listening, turns off NFC
	 * dispatch, clears isInForeground, and sends "background" to the page.
	 */
	@Override
	public void onPause() {
		super.onPause();
		udpListener.stopListening();

		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
			Log.d("THSQ", "NFC paused");
		}

		isInForeground = false;

		// isInForeground is already false here, but the handler still passes "background" because
		// it drops only "resumed" and messages without a hostMessage.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("hostMessage", "background");
		msg.setData(b);
		handler.sendMessage(msg);

		webView.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
			break;
		}
		}
	}

	/**
	 * isInForeground is set before "resumed" is posted, so the handler, which checks the flag when
	 * the message runs, lets it through.
	 */
	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();

		isInForeground = true;

		if (nfcAdapter != null) {
			Log.d("THSQ", "NFC resumed");
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcFilters, nfcTechLists);
		}

		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("hostMessage", "resumed");
		msg.setData(b);
		handler.sendMessage(msg);

	}

	@Override
	public void onStop() {
		super.onStop();
		isInForeground = false;

		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("hostMessage", "stopped");
		msg.setData(b);
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Reloads the current baseUrl, which is the offline page while that fallback is active.
	 */
	public void resetWebview(View view) {
		loadPage(baseUrl);
	}

	/**
	 * Static, so it reaches the activity only through the explicit reference.
	 */
	public static final class WebCallbackHandler extends Handler {
		final Lorvefen activity;

		public WebCallbackHandler(Lorvefen activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Out of the foreground, only host messages other than "resumed" (background, stopped) go on.
			if (!isInForeground && msg.getData().getString("hostMessage", "resumed").equals("resumed")) {
				Log.d("THSQ", "handleMessage: webview loaded, dropped: " + msg.getData().toString());
				return;
			} else {
				Log.d("THSQ", "handleMessage: webview loaded, sending: " + msg.getData().toString());
			}

			// Values are passed as quoted JavaScript string literals.
			Bundle b = msg.getData();
			String blePayload = b.getString("blePayload");
			if (blePayload != null) {
				String bleRssi = b.getString("bleRssi");
				String bleSender = b.getString("bleSender");
				// String.valueOf turns a missing RSSI or sender into the text "null" rather than a
				// JavaScript null.
				activity.webView.evaluateJavascript("bleCallback(" + JSONObject.quote(blePayload) + "," + JSONObject.quote(String.valueOf(bleRssi)) + "," + JSONObject.quote(String.valueOf(bleSender)) + ")", null);
			}
			String udpMessage = b.getString("udpMessage");
			if (udpMessage != null) {
				activity.webView.evaluateJavascript("udpCallback(" + JSONObject.quote(udpMessage) + ")", null);
			}
			String voiceCommand = b.getString("voiceCommand");
			if (voiceCommand != null) {
				activity.webView.evaluateJavascript("voiceCallback(" + JSONObject.quote(voiceCommand) + ")", null);
			}
			String hostMessage = b.getString("hostMessage");
			if (hostMessage != null) {
				activity.webView.evaluateJavascript("hostMessage(" + JSONObject.quote(hostMessage) + ")", null);
			}
			String fcmToken = b.getString("fcmToken");
			String fcmMessageId = b.getString("fcmMessageId");
			// A token with a message id calls fcmMessage, and a token alone calls fcmToken. A
			// message id without a token is ignored.
			if (fcmToken != null && fcmMessageId != null) {
				activity.webView.evaluateJavascript("fcmMessage(" + JSONObject.quote(fcmToken) + ", " + JSONObject.quote(fcmMessageId) + ")", null);
			} else if (fcmToken != null) {
				activity.webView.evaluateJavascript("fcmToken(" + JSONObject.quote(fcmToken) + ")", null);
			}
			String bleEnabled = b.getString("bleEnabled");
			String locationEnabled = b.getString("locationEnabled");
			// bleEnabled is called only when both flags are in the same bundle.
			if (bleEnabled != null && locationEnabled != null) {
				activity.webView.evaluateJavascript("bleEnabled(" + JSONObject.quote(bleEnabled) + ", " + JSONObject.quote(locationEnabled) + ")", null);
			}
			String nfc = b.getString("nfc");
			if (nfc != null) {
				Log.d("THSQ", "NFC found, calling nfcRead(" + nfc + ")");
				activity.webView.evaluateJavascript("nfcRead(" + JSONObject.quote(nfc) + ")", null);
			}
			String applink = b.getString("applink");
			if (applink != null) {
				Log.d("THSQ", "Applink found, calling applink(" + applink + ")");
				activity.webView.evaluateJavascript("applink(" + JSONObject.quote(applink) + ")", null);
			}
		}
	}

	/**
	 * Static so the Firebase services and their timer threads can read it without a reference to
	 * the activity.
	 */
	public static boolean isInForeground = false;

	/**
	 * Checks reachability off the main thread. The result is "OK" for status 200, "UNKNOWN" for
	 * any other status, and "FAILED" on an I/O error.
	 */
	private class ServerCheckTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			try {
				HttpURLConnection connection = (HttpURLConnection)new URL(urls[0])
						.openConnection();
				connection.connect();
				int code = connection.getResponseCode();
				connection.disconnect();

				// Any other status, for example 503, gives "UNKNOWN", so polling continues.
				return code == 200 ? "OK" : "UNKNOWN";

			} catch (NetworkOnMainThreadException ignored) {
				return "FAILED";
			} catch (IOException e) {
				return "FAILED";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// On OK, retryDelay is cleared first so the check below does not schedule another
			// poll, and the live URL and default cache mode are restored.
			if (result.equals("OK")) {
				retryDelay = 0;
				Log.d("THSQ", "found server: reloading live");
				cacheMode = WebSettings.LOAD_DEFAULT;
				webView.getSettings().setCacheMode(cacheMode);
				baseUrl = "https://demo-server.example/";
				loadPage(baseUrl);
			}
			if (retryDelay > 0) {
				Log.d("THSQ", "still no server: keep polling");
				scheduleServerRetry(retryDelay);
			}
		}
	}
}
