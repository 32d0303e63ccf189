/*
 * Asks for the password of a Wi-Fi network whose SSID was stored earlier in WebCredentials, then
 * moves on to sensor setup. Next stores the typed password in WebCredentials' in-memory field and
 * opens SensorSetupActivity, which runs after it. Edits to the SSID field are never written back;
 * only the password is stored. Back opens HomeWifiSelActivity as a new screen instead of
 * finishing.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;

public class WifiSendActivity extends TopActivityGuard {
	
	private EditText passwordField;
	private EditText wifiField;
	private ImageButton nextButton;
 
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
	    // Uses the sensor title, whereas the web screens use the storage title.
	    textView.setText(R.string.sc_title_sensor);
		// 상단 바를 적용한다.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(mActionBarView, params);
		bar.setDisplayShowCustomEnabled(true);
    }

    /**
     * 화면의 컨트롤을 초기화한다.
     */
    private void initControls() {
		// EditText를 초기화한다.
		passwordField = (EditText) findViewById(R.id.editPassword);
		wifiField = (EditText) findViewById(R.id.editWifi);
		// WIFI SSID를 얻는다.
		wifiField.setText(WebCredentials.getWifiSsid());
		// Next 버튼을 처리한다.
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordField.getText().toString();
				// Stored as typed, including an empty string; no check is made before moving on.
				WebCredentials.setWifiPassword(password);
				// 센서 설정 창으로 이동한다.
				Intent intent = new Intent();
				intent.setClass(WifiSendActivity.this, SensorSetupActivity.class);
				startActivity(intent);
			}
		});
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 컨텐츠에 대한 레이아웃을 설정한다.
		setContentView(R.layout.activity_sc_wifisend);
		// 사용자 정의 title을 override 한다.
		setupActionBar();
		// 화면을 초기화한다.
		initControls();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 백 버튼을 누를 경우에 Wifi 선택 화면으로 이동한다.
	 */
	@Override
	public void onBackPressed() {
		// A new HomeWifiSelActivity is started, and this activity is not finished, so it stays on
		// the back stack.
		Intent intent = new Intent();
		intent.setClass(WifiSendActivity.this, HomeWifiSelActivity.class);
		startActivity(intent);
	}
}
