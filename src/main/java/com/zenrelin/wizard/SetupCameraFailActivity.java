/*
 * Shows the screen for a failed camera setup with two ways out. Retry and the back key both go to
 * FirstGuideOnActivity, and quit opens ActivityMain. Both use NEW_TASK with CLEAR_TOP, so if the
 * target is already in the task, the screens above it are closed.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.ActivityMain;

public class SetupCameraFailActivity extends Activity
{
	private Button retryButton = null;
	private Button quitButton = null;
	/**
	 * Picks the layout in onCreate. True hides the action bar and uses the alc-style layout; false
	 * uses the plain layout with the custom title bar from setupActionBar.
	 */
	private boolean useAlcStyle = true;
	private void setupActionBar()
	{
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.actionbar_sc_title, null);

		ImageButton backButton = (ImageButton)view.findViewById(R.id.imgBtnBack);
        // Back is hidden here; the screen is left through retry, quit or the system back key.
        backButton.setVisibility(View.INVISIBLE);

		TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(view, layout);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void bindButtons()
	{
		retryButton = (Button)findViewById(R.id.btnRetry);
		retryButton.setVisibility(View.VISIBLE);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Retry reuses onBackPressed, so it restarts the wizard at its first guide screen
                // rather than going back to the setup screen.
                SetupCameraFailActivity.this.onBackPressed();
			}
		});

		quitButton = (Button)findViewById(R.id.btnQuit);
		quitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent();
                // 返回第一頁
                intent.setClass(SetupCameraFailActivity.this, ActivityMain.class);
                intent.putExtra("P2PDev_index", 0);
                intent.putExtra("EqualsDefaultPWD", false);
                intent.putExtra("needReconnect", true);
                // CLEAR_TOP closes the wizard screens above ActivityMain if it is already in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
        // The system back key also leads to the first guide screen instead of finishing this
        // activity.
        Intent intent = new Intent();
        //返回第一頁
        intent.setClass(SetupCameraFailActivity.this, FirstGuideOnActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		if (useAlcStyle) {
			getActionBar().hide();
			setContentView(R.layout.activity_sc_setup_camera_fail_alc_style);
		} else {
			setContentView(R.layout.activity_sc_setup_camera_fail);
			setupActionBar();
		}
		bindButtons();

        getIntent().getIntExtra("errorCode", -1);
        TextView titleText = (TextView)findViewById(R.id.textTitle);
        titleText.setText(getResources().getString(R.string.sc_setup_fail_title_1));
	}
}
