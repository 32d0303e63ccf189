/*
 * Shows the account sign-in page in a WebView under a custom action bar. Its back arrow, like the
 * system back key, opens GuideGoogleActivity. onCreate sets the layout, calls
 * WebCredentials.getInstance with this activity, then builds the action bar and loads the page.
 * The WebView lookup depends on the layout being set first.
 */
package com.zenrelin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;

/**
 * Google 帳號頁面Activity
 *
 */
public class GoogleCreateActivity extends TopActivityGuard{

	/**
	 * Keeps page loads inside the WebView
	 *
	 */
	private class AccountWebViewClient extends WebViewClient {
    }//~ end of AccountWebViewClient
		
	/**
	 *  設置actionBar 
	 */
	private void setupActionBar() {
		//Remove title bar
		android.app.ActionBar actionBar = this.getActionBar(); 
		// getActionBar() returns null when the theme has no action bar, so these calls need a
		// theme that provides one.
		actionBar.setDisplayShowHomeEnabled(false); 
		actionBar.setDisplayShowTitleEnabled(false); 
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
		
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.imgBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	onBackPressed();
            }  
		});
		
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(  
		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)); 
			
		actionBar.setDisplayShowCustomEnabled(true);
	}//~ end of setupActionBar	
	
	
	/**
	 * Load the Google accounts page in the WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		
		//Google url
		String url = System.getProperty("google.accounts.url", "https://accounts.google.com");
		
        final WebView webview = (WebView) findViewById(R.id.webview);  	
        // Installing any WebViewClient, even an empty one, makes the WebView load navigated links
        // itself instead of passing them to another app.
        webview.setWebViewClient(new AccountWebViewClient());
        
        WebSettings webSettings = webview.getSettings();
        // Scripts may also open windows on their own. The WebChromeClient set below receives the
        // browser UI callbacks such as new-window requests.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);        

        webview.setWebChromeClient(new WebChromeClient());
        
        Log.d("ZenreLinTst", "URL:" + url);  
        // The address comes from the google.accounts.url system property when it is set, and
        // otherwise from the built-in default.
        webview.loadUrl(url);
	}//~ end of setupWebView	
	
	
	
	@Override
	public void onBackPressed() {
		//To GuideGoogleActivity
		 Intent intentMain   = new Intent();
		 intentMain.setClass(GoogleCreateActivity.this, GuideGoogleActivity.class);
	 
		 // This activity is not finished, so it stays on the back stack beneath
		 // GuideGoogleActivity.
		 startActivity(intentMain);		 
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);
		
		// Called only for its side effect, with this activity as context; the returned instance is
		// not kept.
		WebCredentials.getInstance(GoogleCreateActivity.this);
		
		//Remove title bar
		setupActionBar();		
		
		//Load the web page
		setupWebView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	
}
