/*
 * Shows a shop site inside a WebView and signs in by POSTing stored, encoded credentials to its
 * login page when the screen is created. `onCreate` wires four toolbar buttons to one shared click
 * handler, configures the WebView, and installs a client and a progress callback before the POST,
 * so events from the first load reach them. Any load error shows a toast and closes the screen.
 * The Home button ends the screen with RESULT_OK.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sytarix.util.PreferenceUtils;

public class BuyingActivity extends BaseActivity {
	private WebView webView;
	private String loginUrl;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buying);
		progressBar = (ProgressBar) findViewById(R.id.progressLoad);

		ImageButton btnHomePage = (ImageButton) findViewById(R.id.btnHomePage);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		ImageButton btnForward = (ImageButton) findViewById(R.id.btnForward);
		ImageButton btnReload = (ImageButton) findViewById(R.id.btnReload);
		
		btnHomePage.setOnClickListener(createButtonListener());
		btnBack.setOnClickListener(createButtonListener());
		btnForward.setOnClickListener(createButtonListener());
		// Each button gets its own listener instance, but all of them branch on the clicked view's
		// id, so adding a button means adding a case to the switch.
		btnReload.setOnClickListener(createButtonListener());
		
		webView = (WebView) findViewById(R.id.buying_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public final void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				// A load error for any page, not only the login POST, ends the activity, so the
				// user never sees the WebView's own error page.
				Toast.makeText(BuyingActivity.this.getApplicationContext(),
						BuyingActivity.this.getResources().getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
				BuyingActivity.this.finish();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	    webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public final void onProgressChanged(WebView view, int newProgress) {
				// A later navigation starts again below 100 after the bar was hidden (for example
				// 10), so the bar reappears; reaching 100 hides it again.
				if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				if(newProgress == 100){
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
	     });
		
		// Log in to the shop page with the stored credentials, sent encoded in a POST body
		String encryptedUsername = PreferenceUtils.getString(this,"encrypted_username","");
		String encryptedPassword = PreferenceUtils.getString(this,"encrypted_password","");
		loginUrl = "https://shop.example/site/login";
		// `Uri.encode` keeps an `&` or `=` inside a value from splitting the form fields;
		// `getBytes()` uses the platform default charset.
		webView.postUrl(loginUrl, String.format("user=%s&pwd=%s&dstId=1&target=app",Uri.encode(encryptedUsername),Uri.encode(encryptedPassword)).getBytes());
	}
	
	private View.OnClickListener createButtonListener(){
		return new View.OnClickListener() {
			
			@Override
			public final void onClick(View view) {
				switch (view.getId()) {
					case R.id.btnHomePage:
						Intent intent = new Intent();
						// The result intent carries no extras; the caller only learns that Home
						// was chosen.
						BuyingActivity.this.setResult(Activity.RESULT_OK, intent);
						BuyingActivity.this.finish();
						break;
					case R.id.btnBack:
						// The `canGoBack` check makes Back on the first page do nothing.
						if(webView.canGoBack())
							webView.goBack();
						break;
					case R.id.btnForward:
						if(webView.canGoForward())
							webView.goForward();
						break;
					case R.id.btnReload:
						webView.reload();
						break;
				}
			}
		};
	}
	
}
