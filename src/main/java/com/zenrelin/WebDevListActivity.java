/*
 * Shows the device list web page. With no stored device id, it loads the plain list URL and lets
 * the WebView navigate normally. Otherwise it runs checkDidBound on a background thread before
 * loading the signed list URL. A result of 0 sends the user to ActivityMain, clearing activities
 * above it; any other result loads the page, and the first such load also shows a cover overlay
 * that a tap hides. Later navigations to URLs containing the user list page repeat that check;
 * other URLs are loaded through loadUrl on the UI thread.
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
import android.widget.RelativeLayout;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;
import com.velvalia.app02hd.ActivityMain;

public class WebDevListActivity extends TopActivityGuard
{
    private JswOmgWebController config ;
    private RelativeLayout coverLayout ;
    /**
     * Ensures the cover overlay is shown only after the first successful check; it is read and
     * written only inside the UI-thread Runnable.
     */
    private boolean firstLoad = true;
    /**
     * Fixed once in onCreate from whether the stored device id is empty.
     */
    private boolean noDevices = false;

    private class DevListUrlClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url)
        {
            Log.d("JswZenreLinTst", "Handle URL=" + url);
            if( noDevices)
            {
                // The base WebViewClient returns false here, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }
            else
            {
                Log.d("JswZenreLinTst", "Find= "+config.getUserDidListPage());
                // Substring match, so any URL containing the list page path, with any query,
                // triggers a new check.
                if( url.contains(config.getUserDidListPage()) )
                {
                    Log.d("JswZenreLinTst", "Go to check ");
                    // checkDidBound runs on this new thread, and its result is applied through
                    // runOnUiThread.
                    Thread checkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runCheckAndLoad( webView, url );
                        }
                    });
                    checkThread.start();
                    return true;
                }
                else
                {
                    // Force to do it on UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(url);
                        }
                    });
                    return true;
                }
            }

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
                WebDevListActivity.this.onBackPressed();
            }
        });

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.hide();

    }


    /**
     * Besides the cover, this sets up the WebView and starts the first load, so onCreate must set
     * config and noDevices before calling it.
     */
    private void setupCoverLayout()
    {
        coverLayout = (RelativeLayout)this.findViewById(R.id.layoutCover);
        coverLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Tapping the cover hides it; it appears again only if firstLoad is still
                        // true.
                        v.setVisibility(View.GONE);;
                    }
                }
        );
        coverLayout.setVisibility(View.GONE);

        final WebView webView =(WebView)findViewById(R.id.webview);
        webView.setWebViewClient( new DevListUrlClient() );
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());

        if( noDevices)
        {
            String urlTxt = config.buildDidListUrl();
            Log.d("JswZenreLinTst", "URL:" + urlTxt);
            webView.loadUrl( urlTxt );
        }
        else
        {
            final String checkUrl = config.buildSignedDidListUrl();
            Log.d("JswZenreLinTst", "URL:" + checkUrl);
            Thread checkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runCheckAndLoad( webView, checkUrl );
                }
            });
            checkThread.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView( R.layout.activity_webdevlist );

        config = WebCredentials.getInstance(this);
        // An empty device id (length 0) selects the unchecked path.
        if( config.getDeviceId().length() <= 0)
        {
            noDevices = true;
        }
        else
        {
            noDevices = false;
        }
        setupActionBar();
        setupCoverLayout();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called from background threads; a checkDidBound result of 0 counts as no bound device and
     * anything else as bound.
     */
    private  void runCheckAndLoad(final WebView webView,final String url)
    {
        boolean doCheck = true;
        Log.d("JswZenreLinTst", "Run check is finish");
        if( config.checkDidBound() == 0)
        {
            doCheck = false;
        }
        else
        {
            doCheck = true;
        }
        final boolean noDevice = !doCheck;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noDevice)
                {
                    //Start activity
                    Intent intent = new Intent();
                    intent.setClass( WebDevListActivity.this, ActivityMain.class);
                    // The extras for ActivityMain are index 0, EqualsDefaultPWD false and
                    // needReconnect true.
                    intent.putExtra("P2PDev_index", 0);
                    intent.putExtra("EqualsDefaultPWD", false);
                    intent.putExtra("needReconnect", true);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ActivityMain in
                    // the task instead of stacking a new copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else
                {
                    // Only the first successful check shows the cover; later checks just load the
                    // URL.
                    if (firstLoad) {
                        firstLoad = false;
                        coverLayout.setVisibility( View.VISIBLE );
                    }
                    webView.loadUrl(url);
                }
            }
        });
    }
}
