/*
 * Shows a privacy policy page bundled in the app's assets inside a WebView, choosing a localized
 * copy by device language. onCreateView inflates the layout and finds the WebView, then configures
 * it. Configuration clears the cache, loads the page for the language, applies text size, zoom and
 * viewport settings, and installs a client that loads the default page on a load error. The
 * listener interface and setListener carry no callbacks and store nothing.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.Locale;

public class PrivacyPolicyFragment extends Fragment {
    WebView webView;

    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    public void onResume() {
        super.onResume();

    }
    private void bindViews(View rootView) {
        this.webView = rootView.findViewById(R.id.webViewGPL);
    }

    /**
     * On API 24 and later, the first entry of the default LocaleList (the top preferred language)
     * is used; older versions use Locale.getDefault. Only the language code is returned, so both
     * es-MX and es-ES give "es". An exception is swallowed and yields a value that matches no case
     * below.
     */
    private String getLanguage2() {
        try {
            String defaultLoc = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                defaultLoc = LocaleList.getDefault().get(0).getLanguage() ;
            } else {
                defaultLoc = Locale.getDefault().getLanguage();
            }
            return defaultLoc;
        } catch (Exception ignored) {

        }
        return "";
    }

    private void initWebView() {
        configureWebView();
    }

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_privacy_policy, container, false);
        bindViews(v);
        initWebView();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public interface PrivacyPolicyListener {
    }

    public void setListener(PrivacyPolicyListener listener) {
    }

    private void configureWebView() {
        // Passing true also clears the disk-cached files, not only the memory cache.
        webView.clearCache(true);


        // Pick the localized policy page, falling back to the default one
        String languageTp = getLanguage2();
        // "es" and "pt" each have their own asset folder. Every other language code, including the
        // exception fallback, loads the default folder's page.
        switch (languageTp) {
            case "es":
                webView.loadUrl("file:///android_asset/jcloud-gdpr-es/gdpr.htm");
                break;
            case "pt":
                webView.loadUrl("file:///android_asset/jcloud-gdpr-pt/gdpr.htm");
                break;
            default:
                webView.loadUrl("file:///android_asset/jcloud-gdpr/gdpr.htm");
                break;
        }


        // JavaScript is enabled for the local page. Pinch zoom works through the built-in
        // controls, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // A wide viewport together with overview mode lays the page out at its declared width,
        // then zooms out so it fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // This overload of onReceivedError is reported per failing resource. Each report loads the
        // default-language page in this same WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                webView.loadUrl("file:///android_asset/jcloud-gdpr/gdpr.htm");
            }
        });
    }
}
