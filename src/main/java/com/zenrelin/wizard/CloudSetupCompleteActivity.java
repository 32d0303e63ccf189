/*
 * Final cloud-setup screen showing a drawn circle and a Next button. Back does nothing and the
 * action bar's back image is hidden, so Next is the only way forward. Next opens ActivityMain with
 * device index 0 and a reconnect request, clearing the activities above it in the stack.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.CircleView;
import com.velvalia.app02hd.ActivityMain;

public class CloudSetupCompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_cloud_setup_complete);

        setupActionBar();
        setupButtons();
    }


    private void setupActionBar(){
        //Get Reference to ActionBar
        ActionBar bar = getActionBar();

        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        //inflate custom view
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);

        ImageButton backButton = (ImageButton)mCustomView.findViewById(R.id.imgBtnBack);
        // INVISIBLE keeps the button's space, so the title stays in the same position as on the
        // other screens.
        backButton.setVisibility(View.INVISIBLE);

        TextView titleTextView = (TextView)mCustomView.findViewById(R.id.textTitle);
        titleTextView.setText(R.string.sc_title_sensor);

        //Layout param of such view.
        bar.setCustomView(mCustomView,new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //actionBar enable to display Custom view.
        bar.setDisplayShowCustomEnabled(true);
    }

    private void setupButtons() {
        Button btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(CloudSetupCompleteActivity.this, ActivityMain.class);
                // Index 0, no default-password flag, and reconnect requested tell ActivityMain how
                // to start after setup.
                i.putExtra("P2PDev_index", 0);
                i.putExtra("EqualsDefaultPWD", false);
                i.putExtra("needReconnect", true);
                // CLEAR_TOP returns to an existing ActivityMain and removes the setup screens
                // stacked above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        CircleView circleView = (CircleView) findViewById(R.id.circleView);
        // Colors are ARGB: opaque white background and opaque light blue, with a stroke of 60 and
        // an angle of 360.
        circleView.setBackgroundColor(0xffffffff);
        circleView.setColor(0xff8fd3f5);
        circleView.setStrokeWidth(60);
        circleView.setAngle(360);
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
