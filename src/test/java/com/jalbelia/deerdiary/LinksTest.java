/*
 * Tests the links screen under Robolectric. Its first web view loads the links page. A link tapped
 * there opens in a second web view, which keeps later navigation. Back removes that second view.
 * The link comes from the page as fetched over HTTP, so the test follows whatever the page lists
 * first.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LinksTest extends AppTestCase {

	/** The links page loads; a tapped link opens in the second web view; Back returns. */
	@Test
	public void linkOpensInSecondWebViewAndBackReturns() throws Exception {
		Links links = Robolectric.buildActivity(Links.class).setup().get();
		WebView page = links.findViewById(R.id.webView);
		String url = "http://localhost:8642/links.html";
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The page is fetched separately with the Apache HTTP client because the shadowed web view
		// only records URLs and holds no page content to search for links.
		String html = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(href.find());
		String link = href.group(1);

		// True means the screen's client took over the URL rather than letting the first view
		// navigate to it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		WebView opened = links.findViewById(R.id.webViewExt);
		assertEquals(link, shadowOf(opened).getLastLoadedUrl());
		assertTrue(opened.getSettings().getJavaScriptEnabled());
		// A further URL loaded inside the second view must stay in that view, not return to the
		// first.
		assertTrue(shadowOf(opened).getWebViewClient().shouldOverrideUrlLoading(opened, link + "next"));
		assertEquals(link + "next", shadowOf(opened).getLastLoadedUrl());

		links.findViewById(R.id.buttonBack).performClick();
		// Null shows the second view has left the layout. The first view is then looked up again
		// by id instead of reusing page.
		assertNull(links.findViewById(R.id.webViewExt));
		assertEquals(url, shadowOf((WebView) links.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
