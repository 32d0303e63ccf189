/*
 * Shows the account service's forgot-password page in a WebView with JavaScript enabled. Any
 * navigation the page starts is cancelled, and the login screen is opened instead. onCreate must
 * fetch the shared controller before setupWebView, because the page URL comes from it.
 */
package com.zenrelin;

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

public class WebForgetActivity extends TopActivityGuard {
	
    /**
     * Returns true for every URL, so the WebView never follows a link itself. The first link, form
     * post or redirect the page triggers opens WebLoginActivity. The initial loadUrl does not pass
     * through this method.
     */
    private class UrlInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Log.d("JswZenreLinTst", "Handle URL=" + url);
        	// This activity is not finished, so it stays on the back stack beneath the login
        	// screen.
        	WebForgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	// 로그인 화면으로 이동한다.
	        		Intent intent = new Intent();
	        		intent.setClass(WebForgetActivity.this, WebLoginActivity.class);
	        		startActivity(intent);
	        	}
        	});
             return true;
        }
    }
	
	/**
	 * Assigned in onCreate before setupWebView runs. Reading it any earlier would hit null.
	 */
	private JswOmgWebController accountManager;


    /**
     * 액션 바를 설정하고 숨긴다.
     */
    private void setupActionBar() {
		ActionBar bar = this.getActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		// 사용자 title을 적용한다.
		View mActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		// 사용자 버튼에 대한 리스너를 처리한다.
		ImageButton backButton = (ImageButton) mActionBarView.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		// 상단 바를 적용한다.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(mActionBarView, params);
		bar.setDisplayShowCustomEnabled(true);
    	// The custom bar and its back button are built and then hidden, so no bar is shown on this
    	// screen. The system back key still works.
    	bar.hide();
    }

    /**
     * 웹뷰를 설정하고 페이지를 불러온다.
     */
    private void setupWebView() {
        WebView mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new UrlInterceptClient());
        // Webview에 java script 설정을 한다.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets page scripts call window.open. WebChromeClient is set below so that such script
        // features have a handler.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        String url = accountManager.getForgotPasswordUrl();
        Log.d("JswZenreLinTst", "URL:" + url);
        mWebView.loadUrl(url);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 컨텐츠에 대한 레이아웃을 설정한다.
		setContentView(R.layout.activity_web);
		// Must come before setupWebView, which reads the forgot-password URL from this controller.
		accountManager = WebCredentials.getInstance(this);
		// 상단 바를 숨긴다.
		setupActionBar();
		setupWebView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
