/*
 * Displays a sighting page in a WebView and offers a button that opens the destination coordinates
 * in a maps app. onCreate reads the HTML and coordinates from the intent extras and passes the
 * HTML to openHtml. Links followed inside the page stay in the WebView.
 */
package org.briletia.environment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.views.MyActivity;

public class ShowEnvironmentSighting extends MyActivity {
	
	// Webview-component
	private WebView webView;
	
	private double lon;
	private double lat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_environment_sighting);
		ctx = this;
		
		settings = new Settings(this);
		
		webView = (WebView) findViewById(R.id.webview_component);
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webSetting = webView.getSettings();
		webSetting.setDefaultTextEncodingName("utf-8");
		//noinspection deprecation
		webSetting.setAllowFileAccess(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			// Missing coordinates default to 0.
			lon = extras.getDouble("longitude_dest",0);
			lat = extras.getDouble("latitude_dest",0);
			String html = getIntent().getExtras().getString("html_data");
			
			if(html!=null) {
				openHtml(html);
			}
		} // extras
	}

	/**
	 * Open de html-data, een url of een file.
	 * @param html html
	 */
	private void openHtml(String html) {
		if(html.startsWith("<")) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			if(!html.startsWith("http")) {
				html = "file://" + html;
			}
			webView.loadUrl(html);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btGoogleMaps) {
            // Locale.ENGLISH forces a dot as the decimal separator. For example, lat 52.1 and lon
            // 5.2 give "52.100000,5.200000", which appears both after "geo:q=" and in the "?q="
            // label.
            String coords = String.format(Locale.ENGLISH,"%f,%f",lat,lon);
            String location = "geo:q=" + coords + "?q=" + coords + "(X)";
			Uri gmmIntentUri = Uri.parse(location);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			startActivity(mapIntent);
		}
	}

	/**
	 * Loads every followed link inside the WebView.
	 */
	private static class MyWebViewClient extends WebViewClient {
		/**
		 * Loading the URL here and returning true keeps followed links inside this WebView instead
		 * of handing them to a browser.
		 */
		@Override 
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			webView.loadUrl(url);
			return true;
		}
	}

}
