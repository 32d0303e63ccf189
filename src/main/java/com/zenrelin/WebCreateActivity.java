/*
 * Loads the registration page from the shared credentials object in a JavaScript-enabled WebView.
 * Any navigation the page attempts is intercepted and opens WebLoginActivity. The custom action
 * bar is built and then hidden.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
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

public class WebCreateActivity extends Activity
{
    private JswOmgWebController appConfig ;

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
                WebCreateActivity.this.onBackPressed();
            }
        });

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.hide();
    }

    /**
     * Every URL is consumed by returning true; the page never navigates itself, and
     * WebLoginActivity opens instead.
     */
    private class LoginUrlClient extends WebViewClient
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
                    intent.setClass(WebCreateActivity.this, WebLoginActivity.class);
                    startActivity(intent);
                }});
            return true;
        }
    }

    /**
     * Reads appConfig, so it must run after onCreate assigns it.
     */
    private  void loadCreatePage()
    {
        final WebView webView =(WebView)findViewById(R.id.webview);
        webView.setWebViewClient( new LoginUrlClient() );

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());

        // The URL comes from getRegisterUrl, so this screen holds no address of its own.
        String urlTxt = appConfig.getRegisterUrl();

        Log.d("JswZenreLinTst", "URL:" + urlTxt);
        webView.loadUrl( urlTxt );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView( R.layout.activity_web );
        // Assigned before loadCreatePage, which needs it to build the URL.
        appConfig = WebCredentials.getInstance(this);

        setupActionBar();
        loadCreatePage();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
