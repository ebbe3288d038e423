/*
 * Launches the app through Page, prints the loaded URL and the class behind each bridge, then
 * signals page finish and commit and prints the calls sent within 700 ms.
 */
package com.lorvefen.demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: launches Lorvefen as the launcher does, on Robolectric, and prints what its WebView got.
// Run it with: mvn -B -q test -Dtest=StartLorvefen
@RunWith(RobolectricTestRunner.class)
public class StartLorvefen {
	@Test
	public void start() throws Exception {
		Page page = Page.launch();
		System.out.println("Lorvefen loaded " + page.shadow().getLastLoadedUrl());
		for (String name : new String[] {"AndroidUDPListener", "AndroidBLEListener",
				"AndroidUDPSender", "AndroidBLESender", "AndroidFCMService"})
			System.out.println("bridge " + name + ": " + page.bridge(name).getClass().getName());
		// Called by hand to make the activity send what it sends once a page is shown.
		page.shadow().getWebViewClient().onPageFinished(page.webView, page.shadow().getLastLoadedUrl());
		page.shadow().getWebViewClient().onPageCommitVisible(page.webView, page.shadow().getLastLoadedUrl());
		for (String call : page.callsAfter(700))
			System.out.println("page got " + call);
	}
}
