/*
 * Asks whether to set up cloud storage. Yes reconnects the device through WebCredentials and opens
 * CloudStorageWeb with a portal login address built from the session token, the user name and the
 * encrypted session password. No shows a confirmation dialog whose OK also reconnects and then
 * returns to ActivityMain with clear-top flags. The back key is swallowed and the action bar's
 * back arrow is hidden, so neither one leaves this screen.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.AesEncryptor;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.TopActivityGuard;
import com.zenrelin.wizard.CloudStorageWeb;

/**
 * Zenrelin GuideStorageActivity class
 *
 */
public class GuideStorageActivity extends TopActivityGuard{


	private Button yesButton;
	private Button noButton;
	
	
	/**
	 *  設置actionBar 標題 
	 */
	private void setupActionBar() {
		//Remove title bar
		android.app.ActionBar actionBar = this.getActionBar(); 
		actionBar.setDisplayShowHomeEnabled(false); 
		actionBar.setDisplayShowTitleEnabled(false); 
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
		
		//Set invisible(disable button) 
        mCustomView.findViewById(R.id.imgBtnBack).setVisibility(View.GONE);
		
		((TextView)mCustomView.findViewById(R.id.textTitle)).setText(R.string.sc_title_storage);
		
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(  
		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)); 
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
		
	/**
	 * Setup the yes/no buttons
	 */
    private void setupButtons() {
    	
    	yesButton = (Button)findViewById(R.id.btnYes);
    	yesButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		 		// Runs before the intent is built; the dialog's OK path makes the same call before
		 		// going to ActivityMain.
		 		WebCredentials.reconnectDevice(GuideStorageActivity.this);
		 		
		 		//To CloudStorageWeb
		 		 Intent intentMain   = new Intent();
		 		 intentMain.setClass(GuideStorageActivity.this, CloudStorageWeb.class);
		 		 Bundle  bundle = new Bundle();
		 		 
		 		// A fresh encryptor is made on each click. Only the session password is encrypted;
		 		// the token and the user name are appended as they are.
		 		AesEncryptor aes = new AesEncryptor("YOUR_AES_KEY",256,"YOUR_AES_IV" );
		 		// The portal base comes from the cloudportal.url system property when it is set.
		 		// The did, code and name parameters carry the token, the encrypted password and
		 		// the user.
		 		bundle.putString("loadUrl", System.getProperty("cloudportal.url", "https://web.storage.example") + "/portal/PortalLoginNew.aspx?did="
	 		 					+ WebCredentials.getSessionToken() + "&code="+ aes.encrypt(WebCredentials.getSessionPassword())  
	 		 					+"&name="+ WebCredentials.getSessionUser());
		 		
		 		bundle.putString("exitString" , getString(R.string.exit_cloud_setup));
		 		
		 		intentMain.putExtras(bundle); //傳遞物件值
		 		startActivity(intentMain);
			}     		
    	});
    	
    	noButton = (Button)findViewById(R.id.btnNo);
    	noButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showLeaveDialog();
			}     		
    	});
    }
    
    /**
     * GoToMainActivity
     */
	private void goToMainActivity(){
        Intent intentMain   = new Intent();
        intentMain.setClass(GuideStorageActivity.this, ActivityMain.class);

        // Targets device index 0 with needReconnect true. CLEAR_TOP finishes the activities above
        // an existing ActivityMain in its task, and NEW_TASK lets the launch use or start its
        // task.
        intentMain.putExtra("P2PDev_index", 0);
        intentMain.putExtra("EqualsDefaultPWD", false);
        intentMain.putExtra("needReconnect", true);
        
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(intentMain);
	}
	
	/**
	 * Keep staying in this activity
	 */
	@Override
	public void onBackPressed() {
		// Because super is not called, the back key never finishes this activity.
		;
	}	
	
	/**
	 * Leave guide activity dialog
	 */
	private void showLeaveDialog(){	
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		final String sayText =   getResources().getString(R.string.sc_leave_guide_storage);
		SpannableString SpanText = new SpannableString(sayText);
		//Color the message text
		SpanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sayText.length(), 0);
		
		ssb.append(SpanText);
		
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setMessage(SpanText)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
		 		// Reconnects first, then switches to ActivityMain, then closes the dialog.
		 		WebCredentials.reconnectDevice(GuideStorageActivity.this);
		 		
		 		goToMainActivity();					
				
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).create();
		
		// Together with setCancelable(false), only the two buttons can close the dialog; the empty
		// Cancel handler still dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		
		//setCancelable false: Prevent external back key Click cause dialog dis-appear
		dialog.setCancelable(false);
		
	    dialog.show();
	    
		//Buttons color 
		int buttonColor = getResources().getColor(R.color.light_blue);
	
		Button btnPositive;		
		// AlertDialog creates its buttons only once it is shown, so the styling has to follow
		// show(). The null checks cover a layout without a given button.
		btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(btnPositive != null){
			btnPositive.setTextColor(buttonColor);
			btnPositive.invalidate();			
		}
		
		Button btnNegative;
		btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if(btnNegative != null){
			btnNegative.setTextColor(buttonColor);
			btnNegative.invalidate();			
		}		
		
		//Set text style align center
		TextView input_msg = (TextView)dialog.findViewById(android.R.id.message);
		// Looked up after show() for the same reason; the centring applies to the default message
		// view.
		if(input_msg != null)input_msg.setGravity(Gravity.CENTER);
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sc_guidestorage);
		
		//Remove title bar		
		setupActionBar();
		
		//Setup views
		setupButtons();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

}
