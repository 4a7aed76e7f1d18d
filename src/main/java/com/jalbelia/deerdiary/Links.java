package com.jalbelia.deerdiary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URI;

public class Links extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.links);

    	loadLinks((WebView)this.findViewById(R.id.webView));
	}
	
	// opens the links page built from the uri resources
	// every link clicked there is loaded in a second webview. If the user hits back they
	// will return to the links page
	private void loadLinks(WebView view) {
		try {
			URI uri = new URI(getString(R.string.uri_type),
					getString(R.string.uri_root),
					getString(R.string.links_uri), 
					null, null);
	
	    	view.setWebViewClient(new LinksWebViewClient());
	    	view.loadUrl(uri.toASCIIString());
		} catch (Exception ex) {}		
	}
	
	// webview client - the second webview client that gets loaded when the user clicks on a
	// link. it keeps further navigation inside the same webview
	private class LinksExtWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      view.loadUrl(url);
	      return true;
	    }
	}
	
	// webview client - the first webview client that gets loaded when the activity initially
	// starts. it intercepts every link and opens it in a second webview with javascript
	// enabled, along with a back button that returns to the links page
	private class LinksWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			setContentView(R.layout.links_webview); 
			WebView v = (WebView)Links.this.findViewById(R.id.webViewExt);
			v.setWebViewClient(new LinksExtWebViewClient());
			v.getSettings().setJavaScriptEnabled(true);
			v.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);			  
			v.loadUrl(url);			 
			  
			Button back = (Button)Links.this.findViewById(R.id.buttonBack);
		    back.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		setContentView(R.layout.links);
		    		loadLinks((WebView)Links.this.findViewById(R.id.webView));			    		
		    	}		    		   
		    });	      
		    return true;
		}
	}
}
