/*
 * Shows an optional title above a WebView that displays an HTML string, a local file or a web
 * address, depending on what the html_data extra holds.
 */
package org.briletia.multimedia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.views.MyActivity;

public class ShowHtmlActivity extends MyActivity  {
	private WebView webView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_html);

		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle) ;
		String title = this.getIntent().getStringExtra("title");

		// Only a missing title hides the view; an empty title still leaves it shown.
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
		}
		else {
			tvTitle.setText(title);
		}
		
		webView = (WebView) findViewById(R.id.webview_component);
	    webView.setWebViewClient(new MyWebViewClient());
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setDefaultTextEncodingName("utf-8");
	    webSettings.setAllowFileAccess(true);


		// Read from the bundle field of the base activity; without this extra the WebView stays
		// empty.
		String html_data = this.bundle.getString("html_data");
		if (html_data != null) {
			openHtml(html_data);
		}

	}

	private void openHtml(String file) {
		if (file.startsWith("<")) {
			webView.loadDataWithBaseURL(null,file, "text/html", "utf-8", null);
		}
		else {
			if (!file.startsWith("http")) {
				file = "file://" + file;
			}
			webView.loadUrl(file);
		}
	}
	

	//The WebViewClient class is meant to respond to rendering-related events
	private static class MyWebViewClient extends WebViewClient {
		//Load the URLs that are clicked on the page inside the WebView
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps clicked links inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

}
