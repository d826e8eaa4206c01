/*
 * Shows a web page in a WebView with JavaScript on. The URL comes from stateConfig, either as a
 * String or as the first element of an Object[] whose optional second Integer element picks the
 * state to go to on Back. The window title is taken from the query's title parameter or, for
 * maps.google.com, from its q or daddr value. Back always transitions to transitionToState, which
 * defaults to 5 and maps -1 to 5.
 */
package com.vallaria.mobile.android.ui;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.R;

import java.net.MalformedURLException;
import java.net.URL;

public class WebUI extends UIActivityState {
	protected WebView webView;
	protected String sURL;
	
	protected int transitionToState;

    public WebUI () {
        super();
        
        transitionToState = 5;
    }
	
	public void initState(IApplication app, int displayType, Object stateConfig) {
		// sURL is reset on each init, but transitionToState is not, so it keeps the constructor
		// value or a value set by an earlier call.
		sURL = null;

		if (stateConfig == null)
			throw new IllegalArgumentException("stateConfig is null");
		
		if (stateConfig instanceof String)
		{
			sURL = (String)stateConfig;
		}
		else if (stateConfig instanceof Object[])
		{
			Object[] stateConfigArray = (Object[])stateConfig;
			// An empty array or a non-String first element leaves sURL null, which later shows the
			// empty-URL error page.
			if (stateConfigArray.length > 0) {
				Object oURL = stateConfigArray[0];
				if (oURL instanceof String)
					sURL = (String)oURL;
			}
			if (stateConfigArray.length > 1) {
				Object oContinue = stateConfigArray[1];
				if (oContinue instanceof Integer)
					transitionToState = ((Integer) oContinue).intValue();
			}
		}
		else
		{
			throw new IllegalArgumentException("stateConfig is not a String or an Object[]");
		}

		if (transitionToState == -1) {
			// default
			transitionToState = 5;
		}
		
		// do this AFTER we set sURL
		super.initState(app, displayType, stateConfig);
	}

	@Override
	protected void createUI() {
		createUI(R.layout.webui);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void createUI(int layout) {

		setContentView(layout);
		webView = (WebView) findViewById(R.id.webview); 
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
			// keep links inside this WebView
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url)  
		    {     
		        view.loadUrl(url);  
		        return true;
		    }  
		}); //webView.setWebViewClient

		// A null or empty URL loads an inline error page in place of any request.
		if (EcUtil.isNullEmpty(sURL)) {
			webView.loadData("<html><body>Error: URL is empty!</body></html>", "text/html", null);
		}
		else {
			
			try {
				URL url = new URL(sURL);
				
				// use the supplied URL to append title
				String query = url.getQuery();
				if (query != null) {
					// Prefixing "&" lets a title at the start of the query match too. For
					// "a=1&title=Hi", "&title=" is found at 4 and adding 6 gives index 10 in
					// query, where "Hi" starts.
					int i = ("&" + query).indexOf("&title=");
					if (i >= 0)
						i += "title=".length();
					String title = null;
					// An empty value at the very end, as in "title=", leaves i at query.length()
					// and sets no title.
					if (i >= 0 && i < query.length()) {
						int j = query.indexOf("&", i);
						
						if (j == -1)
							title = query.substring(i);
						else
							title = query.substring(i, j);
					}
					if (EcUtil.isNullEmpty(title) && url.getHost().equals("maps.google.com")) {
						i = query.indexOf("q=");
						if (i >= 0)
							i += "q=".length();
						else {
							i = query.indexOf("daddr=");
							if (i >= 0)
								i += "daddr=".length();
						}
						if (i >= 0 && i < query.length()) {
							int j = query.indexOf("&", i);
							
							if (j == -1)
								title = query.substring(i);
							else
								title = query.substring(i, j);
						}
					} //use Q or daddr as title
					if (title != null) {
						// The raw query value is unescaped before it becomes the window title.
						title = EcUtil.unescapeURI(title);
						setTitle(title);
					} //found title
				} //found query

				
				webView.loadUrl(sURL);
			}
			catch (MalformedURLException e) {
				// The URL is HTML-escaped so it shows as text inside the error page.
				String safeURL = sURL.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				String errorHTML = "<html><body>Malformed URL: \n" + safeURL + "</body></html>";
				webView.loadDataWithBaseURL(null, errorHTML, "text/html", "utf-8", null);
			}
			catch (Exception e) {
				// Any other failure is only printed, leaving the WebView without a page.
				e.printStackTrace();
			}
		}
	}
	
	@Override 
    public void onBackPressed() {
    	if (transitionToState == -1) {
    		// default state
    		app.transitionState(5);
    	}
    	else {
    		app.transitionState(transitionToState);
    	}
    }       
}
