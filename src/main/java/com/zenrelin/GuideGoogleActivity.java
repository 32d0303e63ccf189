/*
 * Two-button guide screen. Yes finishes it, while no starts GoogleCreateActivity on top without
 * finishing the guide, so backing out of account creation returns here. Both handlers are attached
 * in onCreate, right after the layout that holds the buttons is set.
 */
package com.zenrelin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;

/**
 * Guide page for keeping clips on Google Drive: asks whether the user has a Google account. No
 * opens GoogleCreateActivity to create one, yes closes the guide.
 */
public class GuideGoogleActivity extends TopActivityGuard {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_google);

		findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GuideGoogleActivity.this, GoogleCreateActivity.class);
				startActivity(intent);
			}
		});
	}
}
