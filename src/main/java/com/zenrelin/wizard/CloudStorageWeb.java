/*
 * Hosts a cloud-setup web page in a full-screen WebView and ends the flow when navigation reaches
 * certain portal endpoints. The intent extra "loadUrl" picks the first page, and "exitString" is
 * the text of the back-button prompt. A spinner dialog stays up until a page load finishes.
 * shouldOverrideUrlLoading compares every URL with endpoints built from the system property
 * cloudportal.url, and on some matches registerCloudDevice reads uid and otp from the query and
 * stores them through WebCredentials before another activity opens. The pageFinished and
 * navigatingInApp flags are set in shouldOverrideUrlLoading and read in onPageFinished, and
 * together they decide when the spinner is dismissed.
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
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.AesEncryptor;
import com.velvalia.app02hd.ActivityMain;
import com.zenrelin.WebCredentials;

public class CloudStorageWeb extends Activity {
	
	private WebView webView;
	private String targetUrl;
	private String exitText;
	private Boolean clearHistoryPending = false;
	/**
	 * True once a load has finished with no intercepted navigation pending; reset on every page
	 * start and on every URL this activity loads itself.
	 */
	private Boolean pageFinished = false;
	/**
	 * Set when a URL is intercepted before the current page finished, so the next onPageFinished,
	 * which belongs to the abandoned load, only clears this flag and leaves the spinner up.
	 */
	private Boolean navigatingInApp = false;
	
	/**
	 * Created at the end of onCreate, after loadUrl; WebViewClient callbacks run on the main
	 * thread, so the onPageFinished that reads this field cannot run before onCreate returns.
	 */
	private ProgressDialog loadingDialog = null;
	
	
	@Override
	public void onBackPressed() {
		// Back never leaves directly; it always goes through the Yes/No exit prompt.
		showExitDialog(exitText);
	}
	
	@Override
	@JavascriptInterface
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		// The launching intent must carry extras; "exitString" falls back to "exit" only when the
		// key is absent.
		Bundle extras = getIntent().getExtras();
		targetUrl = extras.getString("loadUrl");		
		exitText = extras.getString("exitString","exit");
		webView = (WebView) findViewById(R.id.webview);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(100);
		webView.setDrawingCacheEnabled(true);
		// Passing true also deletes the cached disk files, so portal pages are fetched fresh on
		// each visit.
		webView.clearCache(true);
		webView.setWebViewClient(new WebViewClient() {			

			@Override
			public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Marks the new load as unfinished so that a link followed before it completes
				// sets navigatingInApp.
				pageFinished = false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!navigatingInApp) {
					pageFinished = true;
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
				// When navigatingInApp was set, this finish event belongs to the interrupted page,
				// so the flag is cleared and the spinner keeps covering the new load.
				if (pageFinished && !navigatingInApp) {
					if (clearHistoryPending) {
						clearHistoryPending = false;
						webView.clearHistory();
					}
				} else {
					navigatingInApp = false;
				}
				
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				String endPointUrl = "";
				String successUrl = "";
				
				// the query carries the account id and a one-time password
				int queryStart = url.indexOf('?');
				// Only the part before '?' is logged, so uid and otp never reach the log.
				Log.v("hsc", "url = " + (queryStart != -1 ? url.substring(0, queryStart) : url));
				
				// Both sides are lowercased and compared as a prefix, so
				// "/cloud/cloudsetupdone.aspx?uid=..." matches regardless of case or query.
				endPointUrl = System.getProperty("cloudportal.url", "https://web.cloudportal.example") + "/Cloud/CloudSetUpDone.aspx";
				if(url.toLowerCase().startsWith(endPointUrl.toLowerCase())) {
					registerCloudDevice(url);		
					Intent intent = new Intent();
					intent.setClass(CloudStorageWeb.this, CloudSetupCompleteActivity.class);
		    		startActivity(intent);
		    		CloudStorageWeb.this.finish();
					// Returning false hands the URL back to the WebView, although this activity is
					// already finishing.
					return false;
				}

				// The device list page stores credentials but falls through, so the page is still
				// loaded below and the user stays in the WebView.
				successUrl = System.getProperty("cloudportal.url", "https://web.cloudportal.example") + "/Cloud/UserDIDList.aspx";
				if(url.toLowerCase().startsWith(successUrl.toLowerCase())) {
					registerCloudDevice(url);
				}

				// "Set up later" stores credentials, then returns to the main activity with
				// reconnect extras, clearing any activities above it.
				successUrl = System.getProperty("cloudportal.url", "https://web.cloudportal.example") + "/SetUpLater.aspx";
				if(url.toLowerCase().startsWith(successUrl.toLowerCase())) {
					registerCloudDevice(url);	
					Intent intent = new Intent();
		    		intent.setClass(CloudStorageWeb.this, ActivityMain.class);
		    		intent.putExtra("P2PDev_index", 0);
		    		intent.putExtra("EqualsDefaultPWD", false);
		    		intent.putExtra("needReconnect", true);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);	    		
		    		CloudStorageWeb.this.finish();
					return false;
				}

				// Closing the web view returns to the main activity without storing credentials.
				successUrl = System.getProperty("cloudportal.url", "https://web.cloudportal.example") + "/CloseWebView.aspx";
				if(url.toLowerCase().startsWith(successUrl.toLowerCase())) {
					Intent intent = new Intent();
		    		intent.setClass(CloudStorageWeb.this, ActivityMain.class);
		    		intent.putExtra("P2PDev_index", 0);
		    		intent.putExtra("EqualsDefaultPWD", false);
		    		intent.putExtra("needReconnect", true);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);	    		
		    		CloudStorageWeb.this.finish();
					return false;
				}
				// Any other URL is loaded here; if the previous page hadn't finished, its pending
				// finish event is marked to be skipped.
				if (!pageFinished) {
					navigatingInApp = true;
				}
				pageFinished = false;
				view.loadUrl(url);			
				// true tells the WebView the URL was already handled by the loadUrl call above.
				return true;				
			}
		});

		webView.setWebChromeClient(new WebChromeClient () {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
			}

			
		});
		
		Log.v("hsc", "loadURL = " + targetUrl);
		
		webView.loadUrl(targetUrl);

		// Not cancelable, so only onPageFinished dismisses it.
		loadingDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		loadingDialog.setCancelable(false);
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed and routed to the exit prompt, so it never steps back through
        // the WebView history.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
    			onBackPressed();
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Modal Yes/No prompt showing msg in black. Yes opens the main activity with CLEAR_TOP, which
	 * removes the activities above an existing instance, this one included. No only closes the
	 * dialog.
	 */
	private void showExitDialog(String msg) {

		SpannableStringBuilder builderMessage = new SpannableStringBuilder();
		SpannableString m = new SpannableString(msg);
		m.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		builderMessage.append(m);

		AlertDialog alertDialog = null;
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
			.setMessage(m)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
             		Intent intent = new Intent();
		    		intent.setClass(CloudStorageWeb.this, ActivityMain.class);
		    		intent.putExtra("P2PDev_index", 0);
		    		intent.putExtra("EqualsDefaultPWD", false);
		    		intent.putExtra("needReconnect", true);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);	    		
			    }
			})
			.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {

			    }
			});
		
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		// With both cancel paths off, the prompt closes only through its buttons.
		alertDialog.setCancelable(false);
		alertDialog.show();
		
		// Buttons and the message view exist only after show(), so colouring and centring must
		// come after it.
		int textColor = getResources().getColor(R.color.light_blue);

        Button button;

        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(textColor);
            button.invalidate();
        }

        button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(textColor);
            button.invalidate();
        }
        
        TextView messageView;
        
        messageView = (TextView)alertDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
	
	}
	
	/**
	 * Splits uid and otp out of the query text. For "...?uid=ABC&otp=123&did=9", uid becomes "ABC"
	 * and otp becomes "123". Without "&did=", otp runs to the end of the URL. "&otp=" must follow
	 * "uid=", or indexOf returns -1 and substring throws.
	 */
	private void registerCloudDevice(String url) {
		
		String uid = url.substring(url.indexOf("uid=") + 4);
		uid = uid.substring(0, uid.indexOf("&otp="));
		String otp = url.substring(url.indexOf("&otp=") + 5);
		int index = otp.indexOf("&did=");
		if (index != -1) {
			otp = otp.substring(0, index);
		} 
		// The uid in the query is decrypted with a 256-bit AesEncryptor before saving, while otp
		// is stored exactly as received.
		AesEncryptor aes = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");
		WebCredentials.saveWebAccount(this, aes.decrypt(uid), otp);
	}
	
	
}
