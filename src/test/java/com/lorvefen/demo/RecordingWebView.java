/*
 * Registered as the WebView shadow: the static debugging switch goes into one field shared by all
 * instances, and each evaluated script is appended to a per-WebView list before Robolectric's own
 * handling runs.
 */
package com.lorvefen.demo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

// Test shadow (robolectric.properties): keeps every script that a WebView is asked to evaluate,
// and whether remote debugging was last turned on or off.
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Boxed so null can show the switch was never set.
	 */
	static Boolean debugging;
	final List<String> evaluated = new ArrayList<>();

	@Implementation
	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		debugging = enabled;
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		evaluated.add(script);
		super.evaluateJavascript(script, callback);
	}
}
