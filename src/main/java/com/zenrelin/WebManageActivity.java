/*
 * Account management screen for the web account. In the signed-out layout it offers sign-in,
 * create and forgot-password; in the signed-in layout it offers sign-out, the device list and the
 * account screen. The layout is chosen on every resume by whether the shared controller has a
 * token. Login goes through the shared controller, and its result returns via the WebCallback
 * methods. On success the account is saved, enrollment starts, and the device list opens at once
 * without waiting for the enrollment result, whose callbacks here are empty. Sign-out clears the
 * controller and blanks the stored account.
 */
package com.zenrelin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.TopActivityGuard;

public class WebManageActivity extends TopActivityGuard implements WebCallback {
	
	private EditText passwordField;
	private EditText mailField;
	private ImageButton signinButton;
	private ImageButton manageButton;
	private ImageButton accountButton;
	private Button createButton;
	private Button forgetButton;
	private Button signoutButton;
	private JswOmgWebController accountManager;

	/**
	 * Non-null only between showProgress and dismissProgressDialog.
	 */
	ProgressDialog progressDialog = null;
    
    /**
     * 액션 바를 customizing 한다.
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
			}
		});
	    // 문장을 달리한다.
	    TextView textView = (TextView) mActionBarView.findViewById(R.id.textTitle);
	    textView.setText(R.string.sc_title_storage);
		// 상단 바를 적용한다.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(mActionBarView, params);
		bar.setDisplayShowCustomEnabled(true);
    }

    /**
     * progress dialog를 닫는다.
     */
    private void dismissProgressDialog() {
        if (progressDialog == null) return;	// a result for a login this screen did not start
        progressDialog.dismiss();
        // Cleared so that a second result callback finds nothing to dismiss.
        progressDialog = null;
    }
    

	/**
	 * UI를 초기화한다.
	 */
	private void bindViews() {
		// EditText를 초기화한다.
		passwordField = (EditText) findViewById(R.id.editPassword);
		mailField = (EditText) findViewById(R.id.editMail);
		// SignIn 버튼을 처리한다.
		signinButton = (ImageButton) findViewById(R.id.btnSignin);
		signinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail = mailField.getText().toString();
				String password = passwordField.getText().toString();
				// If either field is empty, the tap does nothing.
				if (mail.length() > 0 && password.length() > 0) {
					Log.d("JswZenreLinTst", "Login mail=" + mail);
					showProgress();
					accountManager.login(mail, password);
				}
			}
		});
		// Create 버튼을 처리한다.
		createButton = (Button) findViewById(R.id.btnCreate);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 계정 생성 화면으로 이동한다.
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebCreateActivity.class);
				startActivity(intent);
			}
		});
		// Forget 버튼을 처리한다.
		forgetButton = (Button) findViewById(R.id.btnForget);
		forgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 패스워드를 잊었을 때 화면으로 이동한다.
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebForgetActivity.class);
				startActivity(intent);
			}
		});
		// Sign out 버튼을 처리한다.
		signoutButton = (Button) findViewById(R.id.btnSignout);
		signoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 계정 정보를 삭제한다.
				accountManager.clear();
				// The empty mail makes saveWebAccount skip its login call, so this only blanks
				// both stored preferences.
				WebCredentials.saveWebAccount(WebManageActivity.this, "", "");
				// 상태를 업데이트한다.
				updateViewState();
			}
		});
		// Manage 버튼을 처리한다.
		manageButton = (ImageButton) findViewById(R.id.btnManage);
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device id is reset before the list opens. WebCredentials.getSessionToken
				// reports this same value.
				accountManager.setDeviceId("");
				// 장치 리스트 화면으로 이동한다.
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebDevListActivity.class);
				startActivity(intent);
			}
		});
		// Account 버튼을 처리한다.
		accountButton = (ImageButton) findViewById(R.id.btnAccount);
		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 계정 화면으로 이동한다.
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebAccountActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 로그인 정보에 따라 UI를 업데이트한다.
	 */
	@SuppressLint("NewApi")
	private void updateViewState() {
		// 로그인이 되어 있는지 조사한다.
		if(accountManager.hasToken()) {
			// 컨트롤의 값을 변경한다.
			String password = accountManager.getWebPassword();
			passwordField.setText(password);
			passwordField.setBackgroundColor(getResources().getColor(R.color.sc_light_gray));
			passwordField.setTextColor(getResources().getColor(R.color.sc_dark_gray));
			String mail = accountManager.getWebAccount();
			mailField.setText(mail);
			mailField.setBackgroundColor(getResources().getColor(R.color.sc_light_gray));
			mailField.setTextColor(getResources().getColor(R.color.sc_dark_gray));
			passwordField.setEnabled(false);
			mailField.setEnabled(false);
			// 컨트롤의 활성화를 설정한다.
			signinButton.setVisibility(View.GONE);
			manageButton.setVisibility(View.VISIBLE);
			signoutButton.setVisibility(View.VISIBLE);
			createButton.setVisibility(View.GONE);
			forgetButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.VISIBLE);
		} else{
			// 입력 창과 버튼을 클리어 한다.
			passwordField.setText("");
			mailField.setText("");
			signoutButton.setVisibility(View.GONE);
			// setBackground needs API 16. The method's NewApi suppression covers these calls.
			passwordField.setBackground(getResources().getDrawable(R.drawable.edittext_layer_gray));
			passwordField.setTextColor(getResources().getColor(R.color.black));
			mailField.setBackground(getResources().getDrawable(R.drawable.edittext_layer_gray));
			mailField.setTextColor(getResources().getColor(R.color.black));
			passwordField.setEnabled(true);
			mailField.setEnabled(true);
			// 컨트롤의 활성화를 설정한다.
			signinButton.setVisibility(View.VISIBLE);
			manageButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.GONE);
			createButton.setVisibility(View.VISIBLE);
			forgetButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 컨텐츠에 대한 레이아웃을 설정한다.
		setContentView(R.layout.activity_sc_webmanage);
		// 웹 로그인 정보를 관리한다.
		accountManager = WebCredentials.getInstance(this);
		// This registers on the controller shared with the other web screens, not on a private
		// copy.
		accountManager.setCallback(this);
		// 사용자 정의 title을 override 한다.
		setupActionBar();
		// 사용자 정의 screen 설정으로 변경한다.
		bindViews();
	}
	
	@Override
	public void onResume() {
		// Re-checked on every resume, so returning from the account or device screens reflects a
		// sign-out or a new login.
		super.onResume();
		// 화면 상태를 업데이트 한다.
		updateViewState();
	}

	/**
	 * 백 버튼을 누를 경우에 메인 화면으로 이동한다.
	 */
	@Override
	public void onBackPressed() {
		// 메인 화면 모드로 이동한다.
		Intent home = new Intent();
		home.setClass(this, ActivityMain.class);
		// With no extras, unlike the back handler on the login screen. CLEAR_TOP finishes the
		// activities above an existing ActivityMain.
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(home);
	}
	
	
	private void showSignInFailDialog() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		String message = this.getResources().getString(R.string.sc_skip_setup);
		SpannableString skipSetup = new SpannableString(message);
		skipSetup.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), 0);
		builder.append(skipSetup);
		
		AlertDialog mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(R.string.sc_signin_fail)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		int mProgressColor = this.getResources().getColor(R.color.light_blue);
		Button yes = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yes != null) {
			yes.setTextColor(mProgressColor);
			yes.invalidate();
		}
	}
	
	/**
	 * progress dialog를 표시한다.
	 */
    private void showProgress() {
        progressDialog = ProgressDialog.show(this, "", "Waiting", true);
        progressDialog.setProgressStyle(R.style.AlertDialogCustom);
    }

	/**
	 * The enrollment outcome is ignored here: onLoginSuccess opens the device list without waiting
	 * for it.
	 */
	@Override
	public void onEnrollFailure(ResultCode result) {
	}

	@Override
	public void onEnrollSuccess() {
	}
	
	@Override
	public void onLoginFailure(ResultCode result) {
    	// The dialog work is posted to the UI thread. The log line below can run before that work
    	// does.
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				// 로그인 실패 메시지 처리를 한다.
				showSignInFailDialog();
			}}
		);
    	Log.d("JswZenreLinTst", "Login Fail  " + result.toString());
	}

	@Override
	public void onLoginSuccess() {
		Log.d("JswZenreLinTst", "Login Success");
		// 등록된 계정의 정보를 저장한다.
		WebCredentials.saveWebAccount(this, accountManager.getWebAccount(), accountManager.getWebPassword());
		accountManager.startEnroll();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 로그인 정보에 따라 화면을 업데이트 한다.
				updateViewState();
				// This call is already on the UI thread, so runOnUiThread runs the inner block at
				// once, right after updateViewState. The device id is reset, the progress dialog
				// is closed, and the list opens.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						accountManager.setDeviceId("");
						dismissProgressDialog();
						// 서버에서 카메라를 쿼리하는 화면으로 이동한다.
						Intent intent = new Intent();
						intent.setClass(WebManageActivity.this, WebDevListActivity.class);
						startActivity(intent);
					}
				});
			}}
		);
	}
}
