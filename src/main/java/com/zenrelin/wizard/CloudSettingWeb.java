/*
 * Shows a cloud portal in a WebView, starting from the intent's "loadUrl", and reacts to certain
 * portal pages as they load. Depending on the page it saves the account parsed from the URL, moves
 * to the setup-complete or storage screen, or closes. When the page heads to a Dropbox or Google
 * OAuth endpoint, the app runs an AppAuth authorization in a browser tab instead. The state and
 * redirect_uri are taken from the portal's URL. The service configuration and client id are then
 * resolved on a two-thread executor, a request is built, and the browser is warmed up and
 * launched. The result URI, or an access_denied redirect on cancel, is loaded back into the
 * WebView so the portal finishes the exchange. Shared fields carry values between these steps, so
 * they must run in order.
 */
package com.zenrelin.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.AesEncryptor;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

public class CloudSettingWeb extends Activity {

    private WebView webView;
    private ProgressDialog progressDialog = null;
    /**
     * Set false by onReceivedError; back only closes the activity after a load error.
     */
    private Boolean loadOk = true;

    /**
     * The WebView's default agent, saved so it can be restored after the desktop agent is used for
     * google.com pages.
     */
    private String userAgent;

    @Override
    public void finish() {
        // Every exit, including redirects and back, reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("hsc", "onActivityResult, resultCode = " + resultCode);

        // A cancel, for any request code, is turned into the redirect a provider sends on denial.
        // It carries error=access_denied and the saved state, so the portal page handles it as a
        // refusal.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("hsc", "onActivityResult - RESULT_CANCELED");

            Log.i("hsc", "CANCELE URL = " + redirectUri.toString() + "?error=access_denied&state=" + state);

            webView.loadUrl(redirectUri.toString() + "?error_description=The+user+chose+not+to+give+your+app+access+to+their+Dropbox+account." + "&error=access_denied&state=" + state);
        } else if (requestCode == REQUESTCODE_DROPBOX) {
            Log.v("hsc", "data = " + data.getData().toString());
            webView.loadUrl(data.getData().toString());
        }

    }

    @Override
    public void onBackPressed() {

        // Back steps through WebView history only while the current page is on the portal host.
        // Any exception while reading history finishes the activity. Otherwise back closes the
        // screen only after a load error, and is ignored in every other case.
        try {
            WebBackForwardList history = webView.copyBackForwardList();

            WebHistoryItem currentItem = history.getItemAtIndex(history.getCurrentIndex());

            if (isCloudPortalUrl(currentItem.getOriginalUrl()) && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        } catch (Exception e){
            finish();
        }

        if(false == loadOk){
            finish();
        }
    }

    @Override
    @JavascriptInterface
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must be called before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web);

        findWebView();
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through onBackPressed so the same rules apply, and the key is
        // always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used for every OAuth launch, whether the provider is Google or Dropbox.
     */
    private static final int REQUESTCODE_DROPBOX = 100;

    private void showProgressDialog() {
        // A non-cancelable spinner; onPageFinished dismisses it once a page that was not ignored
        // finishes.
        progressDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    private void findWebView() {
        webView = (WebView) findViewById(R.id.webview);
    }

    private void initWebView() {
        configureWebView();
        showProgressDialog();
    }

    private void configureWebView() {
        String loadUrl = getIntent().getExtras().getString("loadUrl");

        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setInitialScale(100);
        webView.setDrawingCacheEnabled(true);
        // The cache is cleared so portal pages are fetched fresh each time the screen opens.
        webView.clearCache(true);

        // Captured before any override, so it is the WebView's default agent.
        userAgent = webView.getSettings().getUserAgentString();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);


        Log.v("hsc", "loadURL = " + loadUrl);
        webView.loadUrl(loadUrl);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        private Boolean clearHistoryPending = false;
        private Boolean pageLoaded = false;
        // Set when a new URL is intercepted before the previous page finished. The next
        // onPageFinished, which belongs to the aborted page, then skips dismissing the dialog and
        // only clears this flag.
        private Boolean ignoreFinish = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!ignoreFinish) {
                pageLoaded = true;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Example: a redirect during load sets ignoreFinish. The first finish event clears it,
            // and the second marks the page loaded and dismisses the spinner.
            if (pageLoaded && !ignoreFinish) {
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                }
            } else {
                ignoreFinish = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The page is marked as failed, so back will close the activity.
            loadOk = false;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v("hsc", "url = " + url);
            if (startsWithIgnoreCase(url, JswOmgWebController.portalHost() + "/Portal/PortalCloudSetUpDone.aspx")) {
                saveAccountFromUrl(url);

                Intent i = new Intent();
                i.setClass(CloudSettingWeb.this, CloudSetupCompleteActivity.class);
                startActivity(i);
                finish();
                return true;
            } else if (startsWithIgnoreCase(url, JswOmgWebController.portalHost() + "/Portal/PortalUserDIDList.aspx") || startsWithIgnoreCase(url, JswOmgWebController.portalHost() + "/WAPP/WAPPUserDIDList.aspx")) {
                saveAccountFromUrl(url);
            } else if (startsWithIgnoreCase(url, JswOmgWebController.portalHost() + "/SetUpLater.aspx")) {
                saveAccountFromUrl(url);

                Intent i = new Intent();
                i.setClass(CloudSettingWeb.this, AdvGuideStorageActivity.class);
                i.putExtra("add_camera", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                finish();
                return true;
            } else if (startsWithIgnoreCase(url, JswOmgWebController.portalHost() + "/CloseWebView.aspx")) {
                finish();
                return true;
            }
            else if(isOAuthUrl(url)){
                startOAuthFlow(url);

                return true;
            }

            if(!pageLoaded)
                ignoreFinish = true;

            pageLoaded = false;

            // Any URL containing google.com gets a fixed desktop Chrome agent; every other URL
            // gets the saved default back.
            if(url.contains("google.com")){
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36");
            }else{
                webView.getSettings().setUserAgentString(userAgent);
            }

            // Loading manually and returning true makes the agent chosen above apply to this
            // navigation.
            view.loadUrl(url);
            return true;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CloudSettingWeb.this);
            builder.setCancelable(false).setMessage(message).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CloudSettingWeb.this);
            builder.setCancelable(false).setMessage(message).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNeutralButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).show();
            return true;
        }
    };

    /**
     * Null-safe. Locale.US keeps case mapping independent of the device language, for example the
     * Turkish dotted and dotless i.
     */
    private boolean startsWithIgnoreCase(String url, String prefix) {
        if (url == null || prefix == null) {
            return false;
        }

        return url.toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US));
    }

    private boolean isOAuthUrl(String url) {
        return url.toLowerCase().startsWith("https://www.dropbox.com/oauth2".toLowerCase())
                || url.toLowerCase().startsWith("https://accounts.google.com/o/oauth2".toLowerCase());
    }

    /**
     * Any URL starting with the portal host counts, whatever its path.
     */
    private boolean isCloudPortalUrl(String url) {
        return startsWithIgnoreCase(url, JswOmgWebController.portalHost());
    }

    private ExecutorService executor;
    private AuthorizationService authService;
    private TimeUtil authStore;
    private AuthConfig authConfig;
    /**
     * These hold values that are written on executor threads and read on other threads.
     */
    private final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> browserSession = new AtomicReference<>();
    private final AtomicReference<String> clientId = new AtomicReference<>();
    /**
     * Replaced on every warm-up; performAuth blocks on it until browserSession is set.
     */
    private CountDownLatch warmUpLatch = new CountDownLatch(1);
    private Uri redirectUri;
    private String state;
    /**
     * Lets AppAuth use any installed browser for the authorization tab.
     */
    private BrowserMatcher clock = AnyBrowserMatcher.INSTANCE;

    /**
     * Builds a code-flow request from the stored service configuration, the resolved client id and
     * the redirect URI parsed from the portal. It reuses the portal's state, so the provider's
     * reply is accepted by the portal page.
     */
    private void createAuthRequest(final String loginHint) {
        Log.i("hsc", "Creating auth request for login hint: " + loginHint);

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                authStore.getAuthState().getAuthorizationServiceConfiguration(),
                clientId.get(),
                "code",
                redirectUri);

        builder.setLoginHint(null);
        builder.setState(state);
        builder.setScope(authConfig.getScope());
        builder.setAdditionalParameters(authConfig.getAdditionalParameters());

        authRequest.set(builder.build());
    }


    private Uri parseRedirectUri(String requestURL) {

        String str = "";
        int tag = requestURL.indexOf("&redirect_uri=");
        if (tag>=0) {
            str = requestURL.substring(tag+14);
            tag = str.indexOf("&");
            if (tag != -1) {
                str = str.substring(0, tag);
            }
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.v("hsc", "getRedirectUriFrom = " + str);
        Uri uri = null;
        try {
            uri = Uri.parse(str);
        } catch (Exception e){
            Log.v("hsc", str + " could not be parsed");
        }
        return uri;
    }

    private void startOAuthFlow(String url) {

        state = parseStateParam(url);
        redirectUri = parseRedirectUri(url);

        // The Google prefix selects the Google config; every other OAuth URL, which here is
        // Dropbox, selects the Dropbox config.
        int authConfigRawId = url.toLowerCase().startsWith("https://accounts.google.com/o/oauth2".toLowerCase()) ? R.raw.auth_config_google : R.raw.auth_config_dropbox;

        // Two threads are needed because performAuth blocks on warmUpLatch while the warm-up task
        // runs on the other thread. A new pool is created for each flow.
        executor = Executors.newFixedThreadPool(2);
        authStore = TimeUtil.getInstance(this);
        authConfig = new AuthConfig(this, authConfigRawId);
        // Resets the stored auth state before initAppAuth inspects it.
        authStore.setAuthState(new AuthState());

        executor.submit(new Runnable() {
            @Override
            public void run() {
                initAppAuth();
            }
        });
    }

    /**
     * Same cut as parseRedirectUri, without decoding. Example: "...&state=abc&x=1" gives "abc". If
     * the parameter is absent, an empty string is returned.
     */
    private String parseStateParam(String requestURL) {
        String str = "";
        int tag = requestURL.indexOf("&state=");
        if (tag >= 0) {
            str = requestURL.substring(tag + 7);
            tag = str.indexOf("&");
            if (tag != -1) {
                str = str.substring(0, tag);
            }
        }
        return str;
    }

    private void saveAccountFromUrl(String url) {
        String nuid;
        // Expects "uid=" followed later by "&otp=". Example: "...uid=ENC&otp=123&did=9" gives nuid
        // "ENC" and votp "123". Without "&did=", the OTP runs to the end of the URL.
        nuid = url.substring(url.indexOf("uid=") + 4);
        nuid = nuid.substring(0, nuid.indexOf("&otp="));

        String votp;
        votp = url.substring(url.indexOf("&otp=") + 5);

        int idx = votp.indexOf("&did=");
        if(-1 != idx)   votp = votp.substring(0, idx);

        // The uid value is decrypted into the account name, while the OTP is stored as received.
        AesEncryptor encryptor = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");
        String account = encryptor.decrypt(nuid);

        Log.i("CloudSettingWeb", "saveWebInfo, account:" + account);
        WebCredentials.saveWebAccount(this, account, votp);
    }

    /**
     * The service is recreated first. The stored configuration is reused if one exists. Without a
     * discovery URI, a configuration is built from the static endpoints. Otherwise the discovery
     * document is fetched asynchronously, and resolveClientId is queued on the executor
     * afterwards. A failed fetch only logs, so the flow stops there.
     */
    private void initAppAuth() {

        Log.i("hsc", "Initializing AppAuth");

        recreateAuthService();
        if (authStore.getAuthState().getAuthorizationServiceConfiguration() != null) {
            Log.i("hsc", "auth config already established");
            resolveClientId();
            return;
        }

        // if we are not using discovery, build the authorization service configuration directly
        // from the static configuration values.
        if (authConfig.getDiscoveryUri() == null) {
            Log.i("hsc", "Creating auth config from res/raw/auth_config.json");

            AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                    authConfig.getAuthEndpointUri(),
                    authConfig.getTokenEndpointUri(),
                    authConfig.getRegistrationEndpointUri()
            );

            authStore.setAuthState(new AuthState(config));
            resolveClientId();
            return;
        }

        Log.i("hsc", "Retrieving OpenID discovery doc");
        AuthorizationServiceConfiguration.fetchFromUrl(
                authConfig.getDiscoveryUri(),
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config, AuthorizationException ex) {
                        if (config == null) {
                            Log.i("hsc", "Failed to retrieve discovery document", ex);
                            return;
                        }

                        Log.i("hsc", "Discovery document retrieved");
                        authStore.setAuthState(new AuthState(config));
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                resolveClientId();
                            }
                        });
                    }
                },
                authConfig.getConnectionBuilder());
    }

    /**
     * Client id precedence: static id from config, then the last registration response, then
     * dynamic registration with redirectUri and client_secret_basic. The first two hop to the UI
     * thread before startAuth.
     */
    private void resolveClientId() {
        if (authConfig.getClientId() != null) {
            Log.i("hsc", "Using static client ID: " + authConfig.getClientId());
            clientId.set(authConfig.getClientId());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAuth();
                }
            });
            return;
        }

        RegistrationResponse lastResponse =
                authStore.getAuthState().getLastRegistrationResponse();

        if (lastResponse != null) {
            Log.i("hsc", "Using dynamic client ID: " + lastResponse.clientId);
            // client already registered with the current configuration
            clientId.set(lastResponse.clientId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAuth();
                }
            });
            return;
        }

        Log.i("hsc", "Dynamically registering client");
        RegistrationRequest.Builder builder = new RegistrationRequest.Builder(
                        authStore.getAuthState().getAuthorizationServiceConfiguration(),
                        Collections.singletonList(redirectUri))
                        .setTokenEndpointAuthenticationMethod("client_secret_basic");

        RegistrationRequest request = builder.build();

        authService.performRegistrationRequest(request,
                new AuthorizationService.RegistrationResponseCallback() {
                    @Override
                    public void onRegistrationRequestCompleted(RegistrationResponse response, AuthorizationException ex) {
                        authStore
                                .updateAfterRegistration(response, ex);
                        if (response != null) {
                            Log.i("hsc", "Dynamically registered client: " + response.clientId);
                            clientId.set(response.clientId);
                            startAuth();
                        } else {
                            Log.i("hsc", "Failed to dynamically register client", ex);
                        }
                    }
                });
    }

    /**
     * Order matters: warmUpBrowser reads authRequest, and performAuth waits for the session that
     * the warm-up builds.
     */
    private void startAuth() {
        createAuthRequest("");
        warmUpBrowser();
        startAuthInBackground();
    }

    void startAuthInBackground() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                performAuth();
            }
        });
    }

    private void performAuth() {
        // wait until the browser warm-up has built the auth intent
        try {
            // An interrupt only logs, and the method continues without waiting further.
            warmUpLatch.await();
        } catch (InterruptedException ex) {
            Log.w("hsc", "Interrupted while waiting for auth intent");
        }

        Log.i("hsc", "doAuth, ");

        Intent authIntent = authService.getAuthorizationRequestIntent(
                authRequest.get(),
                browserSession.get());
        // The browser's result arrives in onActivityResult under this request code.
        startActivityForResult(authIntent, REQUESTCODE_DROPBOX);
    }

    /**
     * Disposes any previous service and clears the request and session, so a new flow never reuses
     * stale values.
     */
    private void recreateAuthService() {
        if (authService != null) {
            Log.i("hsc", "Discarding existing AuthService instance");
            authService.dispose();
        }
        authService = createAuthService();
        authRequest.set(null);
        browserSession.set(null);
    }

    private void warmUpBrowser() {
        // The latch is replaced before both tasks are queued, so performAuth awaits the latch this
        // task counts down.
        warmUpLatch = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("hsc", "Warming up browser instance for auth request");
                CustomTabsIntent.Builder intentBuilder =
                        authService.createCustomTabsIntentBuilder(
                                authRequest.get().toUri());
                browserSession.set(intentBuilder.setShowTitle(false).build());
                warmUpLatch.countDown();
            }
        });
    }

    private AuthorizationService createAuthService() {
        Log.i("hsc", "Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // The browser matcher and HTTP connection builder both come from the loaded config.
        builder.setBrowserMatcher(clock);
        builder.setConnectionBuilder(authConfig.getConnectionBuilder());
        return new AuthorizationService(this, builder.build());
    }
}
