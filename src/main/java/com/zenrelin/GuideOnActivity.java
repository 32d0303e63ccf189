/*
 * A guide screen with the sensor title in a custom action bar and a next button that opens
 * SensorWifiSelActivity. The back arrow calls onBackPressed, which this class does not override,
 * so back handling comes from TopActivityGuard.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;

/**
 * ZenreLin GuideOnActivity class
 *
 */
public class GuideOnActivity extends TopActivityGuard{


	private ImageButton nextButton;
	
	
	/**
	 *  設置actionBar 標題 
	 */
	private void setupActionBar() {
		//Remove title bar
		android.app.ActionBar actionBar = this.getActionBar(); 
		// Needs a theme with an action bar, because getActionBar() would otherwise return null.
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
		
		TextView textTitle = (TextView)mCustomView.findViewById(R.id.textTitle);
		// Unlike GoogleCreateActivity, HomeWifiSelActivity and ResetPasswordActivity, this screen
		// sets its own title on the shared title layout.
		textTitle.setText(R.string.sc_title_sensor);
		
		
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(  
		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)); 
			
		actionBar.setDisplayShowCustomEnabled(true);
	}	
	
	
	/**
	 * Setup the next button
	 */
    private void setupNextButton() {
    	
    	nextButton = (ImageButton)findViewById(R.id.btnNext); 
    	nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
		        //ToSensorWifiSelActivity
		        Intent intentMain   = new Intent();
		        intentMain.setClass(GuideOnActivity.this, SensorWifiSelActivity.class);
		 
		        // No flags are set and this activity is not finished, so it stays beneath the next
		        // screen.
		        startActivity(intentMain);				
			}     		
    	});
    }	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before setupNextButton(), whose findViewById calls need it.
		setContentView(R.layout.activity_sc_guideon);
		
		//Remove title bar
		setupActionBar();		
		
		//Setup views
		setupNextButton();
	}

}
