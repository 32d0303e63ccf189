/*
 * Shows the SSID remembered in WebCredentials and asks for its password. Next stores the password
 * with WebCredentials.setWifiPassword and opens SensorSetupActivity. The back arrow on the custom
 * action bar calls the inherited onBackPressed.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.atomslabs.camsees.gcm.R;

/**
 * 輸入WiFi密碼
 *
 */
public class ResetPasswordActivity extends Activity{


	private ImageButton nextButton;
	/**
	 * Filled once in setupViews. Edits to it are never read back, because Next stores only the
	 * password.
	 */
	private EditText ssidEdit;
	private EditText passwordEdit;
	
	
	
	/**
	 * 設置actionBar 標題 
	 */
	private void setupActionBar() {
		//Remove title bar
		android.app.ActionBar actionBar = this.getActionBar(); 
		// getActionBar() returns null when the theme has no action bar, so this screen relies on a
		// theme that provides one.
		actionBar.setDisplayShowHomeEnabled(false); 
		actionBar.setDisplayShowTitleEnabled(false); 
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
		
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.imgBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	onBackPressed();
            }  
		});		
		
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(  
		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)); 
			
		actionBar.setDisplayShowCustomEnabled(true);
	}	
	
		
	/**
	 * 設置views 
	 */
    private void setupViews() {

  		//Password
  		passwordEdit = (EditText) findViewById(R.id.editPassword);  		
  		
  		//SSID
  		ssidEdit = (EditText) findViewById(R.id.editWifi);   		
  		
  		//Set SSID
  		ssidEdit.setText(WebCredentials.getWifiSsid());  
    	
    	// Fields are looked up here, which works only because onCreate sets the layout beforehand.
    	nextButton = (ImageButton)findViewById(R.id.btnNext); 
    	nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				//Set password
				WebCredentials.setWifiPassword(passwordEdit.getText().toString());
				
		        //To SensorSetupActivity
		        Intent intentMain   = new Intent();
		        intentMain.setClass(ResetPasswordActivity.this, SensorSetupActivity.class);
		 
		        // No flags are set and this activity is not finished, so it stays beneath
		        // SensorSetupActivity.
		        startActivity(intentMain);				
			}     		
    	});
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sc_wifisend);
		
		//Remove title bar
		setupActionBar();		
		
		//Setup views 
		setupViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	
}
