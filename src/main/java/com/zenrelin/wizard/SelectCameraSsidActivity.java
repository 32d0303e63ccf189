/*
 * Has the user join the camera's own Wi-Fi network and confirms its name before moving on. Tapping
 * the SSID field or the search button opens the system Wi-Fi settings with request code 0. On
 * return, onActivityResult copies the currently connected SSID into the field. Next accepts the
 * field only when it equals the normalized session token, stores it with
 * WebCredentials.setWifiSsid and opens NewSetupCameraActivity; otherwise an error dialog names the
 * problem.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.WebCredentials;

import app.camera.P2PDevice;

public class SelectCameraSsidActivity extends Activity {
	
	private EditText ssidEdit;
	private boolean useAlcStyle = true;

	private void bindViews() {
		ssidEdit = (EditText)findViewById(R.id.editCameraSsid);
		ssidEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The settings screen serves as a round trip only; coming back from it triggers a
				// re-read of the connected network.
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
			}
			
		});
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field and a mismatch get different messages; equals is case-sensitive,
				// so "Cam01" is rejected when "cam01" is expected.
				if (ssidEdit.getText().toString().length() == 0) {
					showErrorDialog(R.string.sc_null_sensor);
				} else if (!ssidEdit.getText().toString().equals(P2PDevice.normalizeDeviceId(WebCredentials.getSessionToken()))) {
					showErrorDialog(R.string.sc_camera_ssid_not_match);
				} else {
					WebCredentials.setWifiSsid(ssidEdit.getText().toString());
					Intent intent = new Intent();
					intent.setClass(SelectCameraSsidActivity.this, NewSetupCameraActivity.class);
					startActivity(intent);
				}
			}
			
		});
		
		ImageButton btnSearchSsid = (ImageButton)findViewById(R.id.btnSearchSsid);
		btnSearchSsid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
			}
			
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// resultCode and data are ignored; if Wi-Fi is off, the field keeps its previous text.
		if (requestCode == 0) {
			WifiManager wifiManager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					// The platform reports a UTF-8 SSID wrapped in double quotes, so they are
					// stripped before the field is compared in Next.
					ssidEdit.setText(wifiInfo.getSSID().replaceAll("\"", ""));
				}			
			}
			
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (useAlcStyle) {
			getActionBar().hide();		
			setContentView(R.layout.activity_sc_select_camera_ssid_alc_style);
		} else {
			setContentView(R.layout.activity_sc_select_camera_ssid);
			setupActionBar();				
		}
		// Runs after setContentView because it looks up views in the chosen layout.
		bindViews();
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.actionbar_sc_title, null);
		ImageButton backButton = (ImageButton)v.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		TextView titleText = (TextView)v.findViewById(R.id.textTitle);
		titleText.setText(R.string.sc_title_sensor);
		
		actionBar.setCustomView(v, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);			
	}
	
	/**
	 * Modal OK-only dialog with the resource text in black and centred; it can't be closed by an
	 * outside touch, and button styling happens after show() because the button doesn't exist
	 * before then.
	 */
	private void showErrorDialog(int resId) {

		SpannableStringBuilder builderMessage = new SpannableStringBuilder();
		String msg = getResources().getString(resId);
		SpannableString m = new SpannableString(msg);
		m.setSpan(new ForegroundColorSpan(Color.BLACK), 0, msg.length(), 0);
		builderMessage.append(m);

		AlertDialog dlg = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AlertDialogCustom))
				.setMessage(m)
				.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();

		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		
		int textColor = getResources().getColor(R.color.light_blue);

        Button button;

        button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(textColor);
            button.invalidate();
        }

        // show message centered
        TextView messageView = (TextView) dlg.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
	}
		
}
