/*
 * Shows the phone's current Wi-Fi SSID in an edit field and sends the user to system Wi-Fi
 * settings when the field is tapped. onResume refreshes the field on every return, so a network
 * picked in settings appears at once. Next opens WifiSendActivity and back opens
 * HomeWifiSelActivity.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class SensorWifiSelActivity extends Activity
{


    /**
     * Set in initViews, which runs in onCreate before onResume writes to it.
     */
    private EditText wifiEdit;
    private ImageButton nextButton;



    /**
     * The custom action bar back button routes to the overridden onBackPressed.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // the embedded layout which includes the title and back button
        LayoutInflater mInflator = LayoutInflater.from(this);
        View customActionBarView = mInflator.inflate(R.layout.actionbar_sc_title, null);
        ImageButton nextBtn = (ImageButton) customActionBarView.findViewById(R.id.imgBtnBack);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SensorWifiSelActivity.this.onBackPressed();
            }
        });

        TextView textTitleView = (TextView)customActionBarView.findViewById(R.id.textTitle);

        textTitleView.setText(R.string.sc_title_sensor);


        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private  void initViews()
    {
        TextView wifiCheckText =(TextView)this.findViewById(R.id.textWifiCheck);
        wifiEdit = (EditText) this.findViewById(R.id.editWifi);

        // Placeholder text, replaced in onResume whenever getConnectionInfo returns non-null.
        wifiEdit.setText("XXX") ;
        nextButton = (ImageButton) this.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                //Start activity
                intent.setClass(SensorWifiSelActivity.this, WifiSendActivity.class);
                startActivity(intent);
            }
        });

        // Tapping the field opens the system Wi-Fi settings instead of editing text; the new SSID
        // is read when this screen resumes.
        wifiEdit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        //Start activity
        intent.setClass(SensorWifiSelActivity.this, HomeWifiSelActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_swificheck);

        setupActionBar();
        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        if( wifiInfo != null) {
            Log.d("JswZenreLinTst", " Current SSID =" + wifiInfo.getSSID());
            // The quotes that getSSID adds are stripped before the SSID is shown.
            wifiEdit.setText(wifiInfo.getSSID().replaceAll("\"",""));
        }
    }
}
