/*
 * Builds the Lorvefen activity with Robolectric's full setup and keeps its controller, activity
 * and WebView for tests. Bridges and recorded calls are read from the WebView's shadow, and
 * reading calls first idles the main looper, so tests can drive the lifecycle through controller
 * and then check what the page received.
 */
package com.lorvefen.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

// Test helper: starts Lorvefen the way Android does and collects the JavaScript calls its page gets.
public final class Page {
	public final ActivityController<Lorvefen> controller;
	public final Lorvefen activity;
	public final WebView webView;

	private Page(Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the activity is resumed
		// when the constructor returns.
		controller = Robolectric.buildActivity(Lorvefen.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.main_webview);
	}

	public static Page launch() {
		// The package manager's launch intent, so the activity starts as from the launcher.
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lorvefen.demo"));
	}

	public static Page start(Intent intent) {
		return new Page(intent);
	}

	public ShadowWebView shadow() {
		return shadowOf(webView);
	}

	public Object bridge(String name) {
		return shadow().getJavascriptInterface(name);
	}

	// Every call that reached the page, once the main looper has run what is due.
	public List<String> calls() {
		shadowOf(Looper.getMainLooper()).idle();
		// The cast holds only while RecordingWebView is the configured shadow; the list is the
		// live one, so clearing it resets the record.
		return ((RecordingWebView) shadow()).evaluated;
	}

	public List<String> callsAfter(long millis) throws InterruptedException {
		// Sleeping lets background threads post their work before the looper is idled.
		Thread.sleep(millis);
		return calls();
	}
}
