/*
 * Shows the first sensor-setup guide screen and sends its Next button to one of two steps,
 * depending on the Wi-Fi network the phone is on. useAlcStyle, fixed at true, selects the layout
 * with the action bar hidden. When it is false, the other layout is used together with the custom
 * action bar built in setupActionBar.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.WifiChecker;
import com.zenrelin.WebCredentials;

import app.camera.P2PDevice;

public class FirstGuideOnActivity extends Activity {
	
	private boolean useAlcStyle = true;

	/**
	 * Replaces the stock title with an inflated view whose back button calls onBackPressed, and
	 * sizes that view to fill the bar.
	 */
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
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);	
		
	}
	
	private void setupButtons() {
		Button btnNext = (Button)findViewById(R.id.btnNext);
    	btnNext.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent();
    			// The expected SSID is the session token passed through
    			// P2PDevice.normalizeDeviceId; if the phone is already joined to it, the
    			// SSID-selection step is skipped.
    			String ssid = P2PDevice.normalizeDeviceId(WebCredentials.getSessionToken());
    			if (WifiChecker.isConnectedTo(FirstGuideOnActivity.this , ssid )) {
    				intent.setClass(FirstGuideOnActivity.this, NewSetupCameraActivity.class);    				
    			} else {
        			intent.setClass(FirstGuideOnActivity.this, SelectCameraSsidActivity.class);    				
    			}	        			
	    		startActivity(intent);
    		} 
    		
    	});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (useAlcStyle) {
			getActionBar().hide();			
			setContentView(R.layout.activity_sc_first_guide_on_alc_style);
		} else {
			setContentView(R.layout.activity_sc_first_guide_on);
			setupActionBar();			
		}
		// Must follow setContentView, since it looks up btnNext in the inflated layout.
		setupButtons();
	}
}
