/*
 * Hosts two tabs for one device's event list, one backed by the SD card activity and one by the
 * cloud activity. Both receive the device index from the launching intent, and the cloud tab also
 * receives the account object. Accounts with level 0 open on the cloud tab.
 */
package com.velvalia.app02hd;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.cloud.AccountInfo;

public class ActivityScEventList extends ActivityGroup
{
    /**
     * Builds an icon/text indicator view for the tab. The background is only applied when an icon
     * is given, and the text only when descrip is non-null. Both calls here pass null text, so the
     * tabs show icons only.
     */
    private void addTab(TabHost tabHost, Intent intent, String tag, String descrip, Integer intTabBg, Integer intTabIcon)
    {	
        View tab = LayoutInflater.from(this).inflate(R.layout.sc_eventlist_custom_tab, null);
        
        if (intTabIcon!=null)
        {
        	ImageView icon = (ImageView) tab.findViewById(R.id.icon);
        	
        	if (intTabBg!=null)
        		icon.setBackgroundResource(intTabBg);
        	
        	icon.setImageResource(intTabIcon);
        	icon.setVisibility(View.VISIBLE);
        }
        
        if (descrip!=null)
        {
	        TextView title = (TextView) tab.findViewById(R.id.text);
	        title.setText(descrip);
	        title.setVisibility(View.VISIBLE);
        } 
        
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tab).setContent(intent));
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_eventlist);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intentFromAPI = getIntent();
		int index = intentFromAPI.getIntExtra("P2PDev_index", -1);
		AccountInfo accountInfo = (AccountInfo)intentFromAPI.getSerializableExtra("DriveObject");
		
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// The local activity manager must be attached before tabs whose content is an Intent can
		// be added.
		tabHost.setup(this.getLocalActivityManager());

        // Add tab
		
		addTab(tabHost, new Intent().setClass(this, ActivityScEventListSD.class).putExtra("P2PDev_index", index), "sdcard", null, R.drawable.sc_eventlist_custom_tab_sdcard_background, R.drawable.sc_eventlist_custom_tab_sdcard);
		addTab(tabHost, new Intent().setClass(this, ActivityScCloudEventList.class).putExtra("P2PDev_index", index).putExtra("DriveObject", accountInfo), "cloud", null, R.drawable.sc_eventlist_custom_tab_cloud_background, R.drawable.sc_eventlist_custom_tab_cloud);
		
		// Level 0 selects tab 1, the cloud tab; other levels stay on tab 0, the SD card.
		if (accountInfo.getLevel()==0)
			tabHost.setCurrentTab(1);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v) { finish(); }
		});
	}
}
