/*
 * Shows an observation page from the "observation_url" extra in a WebView and can open the
 * observation's coordinates in a maps app. Links clicked inside the page load in the same WebView
 * rather than being handed to another app.
 */
package org.briletia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.views.MyActivity;

public class ShowObservationActivity extends MyActivity  {

	private WebView webView;
	private double lat, lon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.show_environment_observation);

		ctx = this;
		settings = new Settings(this);

	   	// The coordinates default to 0.0 when the extras are missing.
	   	lon = bundle.getDouble("longitude_dest", 0.0);
		lat = bundle.getDouble("latitude_dest", 0.0);

		webView = findViewById(R.id.webview_component);
		MyWebViewClient webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setAllowFileAccess(true);

		String url = bundle.getString("observation_url");
		webView.loadUrl(url);
	}

	/* Opens the observation location in Google Maps */
	public void onClick(View view) {
		if (view.getId() == R.id.btGoogleMaps) {
			try {
				// Locale.ENGLISH forces a dot as the decimal separator, so the geo URI stays valid
				// where the locale writes commas. For example, 52.1 and 5.3 give
				// "52.100000,5.300000".
				String s = String.format(Locale.ENGLISH, "%f,%f", lat, lon);

				Uri gmmIntentUri = Uri.parse("geo:" + s + "?q=" + s + "(X)");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			} catch (Exception e) {
				// Reached when startActivity throws, for example when no app with that package is
				// installed.
				ToastCompat.makeText(ctx, R.string.NO_GOOGLE_MAPS, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			webView.loadUrl(url);
			return true;
		}
	}
}
