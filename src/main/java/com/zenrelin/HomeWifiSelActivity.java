/*
 * Asks for the home Wi-Fi network. Each onResume fills the SSID field from the phone's current
 * connection when one is reported, and tapping the field opens the system Wi-Fi settings. Next
 * saves the field text through WebCredentials.setWifiSsid and opens GuideOnActivity. Skip asks for
 * confirmation and then opens GuideStorageActivity, while both the back key and the action bar
 * arrow return to ActivityMain.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * ZenreLin HomeWifiSelActivity class
 *
 */
public class HomeWifiSelActivity extends Activity{

	private ImageButton nextButton;
	private ImageButton skipButton;
	/**
	 * Bound in setupViews during onCreate, before onResume first writes to it.
	 */
	private EditText ssidFiled;	
	
	/**
	 * Go back to the main activity
	 */
	@Override
	public void onBackPressed() {
		 // Targets ActivityMain on device index 0 with needReconnect true. CLEAR_TOP without
		 // NEW_TASK finishes the activities above an existing ActivityMain in this task.
		 Intent intentMain   = new Intent();
		 intentMain.setClass(HomeWifiSelActivity.this, ActivityMain.class);
		 
		 intentMain.putExtra("P2PDev_index", 0);
		 intentMain.putExtra("EqualsDefaultPWD", false);
		 intentMain.putExtra("needReconnect", true);
	        
		 intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intentMain);
		 
	}
	
	private void showSkipDialog(){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		final String sayText =   getResources().getString(R.string.sc_skip_setup);
		SpannableString SpanText = new SpannableString(sayText);
		//Color the message text
		SpanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sayText.length(), 0);
		
		ssb.append(SpanText);
		
		
		
		// Yes opens GuideStorageActivity without finishing this screen, and No only closes the
		// dialog. Only outside touches are disabled, so the back key still dismisses it, unlike
		// the dialog in GuideStorageActivity.
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)) 
		.setMessage(SpanText)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
				 Intent intentMain   = new Intent();
				 intentMain.setClass(HomeWifiSelActivity.this, GuideStorageActivity.class);

				 startActivity(intentMain);					
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
	    dialog.show();
	    
		//Buttons color 
		int buttonColor = getResources().getColor(R.color.light_blue);
	
		Button btnNegative;
		
		// The buttons exist only after show(), so the colours are applied afterwards.
		btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if(btnNegative != null){
			btnNegative.setTextColor(buttonColor);
			btnNegative.invalidate();
			
		}
		
		Button btnPositive;
		btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(btnPositive != null){
			btnPositive.setTextColor(buttonColor);
			btnPositive.invalidate();
			
		}		
		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_hwificheck);

		//Remove title bar
		setupActionBar();		

		//Setup views 
		setupViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		 WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		 if(wifiInfo != null){
			// getSSID returns UTF-8 names wrapped in double quotes, so "Home" becomes Home after
			// the replace below. This overwrites any edit the user made, every time the screen
			// resumes.
			Log.d("ZenreLinTst", " Current SSID =" + wifiInfo.getSSID());
			//To replace SSID to avoid special word with "
			ssidFiled.setText(wifiInfo.getSSID().replaceAll("\"", "")); 
		 }
		
	}
	/**
	 *  設置actionBar 
	 */
	private void setupActionBar() {
		//Remove title bar
		android.app.ActionBar actionBar = this.getActionBar(); 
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
	 * Setup views 
	 */
    private void setupViews() {
    	
  		TextView textWifi = (TextView) findViewById(R.id.textWifiCheck);
  		ssidFiled = (EditText) findViewById(R.id.editWifi);   		
  		// Shown until onResume writes the connected SSID. If no connection info is reported it
  		// stays, and Next would save it as the SSID.
  		ssidFiled.setText("XXX");
    	
    	nextButton = (ImageButton)findViewById(R.id.btnNext); 
    	nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//Remember SSID				
				WebCredentials.setWifiSsid(ssidFiled.getText().toString());
				
		        //To GuideOnActivity
		        Intent intentMain   = new Intent();
		        intentMain.setClass(HomeWifiSelActivity.this, GuideOnActivity.class);
		 
		        startActivity(intentMain);				
			}     		
    	});        
    	
    	//Click to Skip the setup
    	skipButton = (ImageButton) findViewById(R.id.btnSkip);
	    skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSkipDialog();					
			}
		});
	    
  	  
	  //Goto Wifi-setting
	    ssidFiled.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On return from the settings screen, onResume refreshes the field with whatever
				// network is now connected.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});	    
    }
 
}
