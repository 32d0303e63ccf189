/*
 * Loads the member-update web page built by the shared credentials object in a JavaScript-enabled
 * WebView. Any navigation the page attempts is intercepted and opens WebManageActivity instead.
 * The custom action bar is built and then hidden.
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

public class WebAccountActivity extends TopActivityGuard
{
    private JswOmgWebController appConfig ;

    /**
     * Returns true for every URL, so the WebView never navigates itself; the URL is only logged
     * before WebManageActivity starts.
     */
    private class ManageUrlClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.d("JswZenreLinTst", "Handle URL=" + url);
            runOnUiThread(new Runnable(){

                @Override
                public void run(){
                    Intent intent = new Intent();
                    //Start activity
                    intent.setClass(WebAccountActivity.this, WebManageActivity.class);
                    startActivity(intent);
                }});
            return true;
        }
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // the embedded layout which includes the back button
        LayoutInflater mInflator = LayoutInflater.from(this);
        View customActionBarView = mInflator.inflate(R.layout.actionbar_sc_title, null);
        ImageButton nextBtn = (ImageButton) customActionBarView.findViewById(R.id.imgBtnBack);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebAccountActivity.this.onBackPressed();
            }
        });

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        // Hidden after setup, so its back button is not shown while hidden.
        actionBar.hide();

    }


    private void setupWebView()
    {
        final WebView webView =(WebView)findViewById(R.id.webview);
        webView.setWebViewClient( new ManageUrlClient() );
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());

        // Needs appConfig, which onCreate assigns before calling setupWebView.
        String urlTxt = appConfig.buildUpdateMemberUrl();

        Log.d("JswZenreLinTst", "URL:" + urlTxt);
        webView.loadUrl( urlTxt );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_web );

        // Must come before setupWebView, which reads appConfig to build the URL.
        appConfig = WebCredentials.getInstance(this);
        setupActionBar();
        setupWebView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
