/*
 * Shows the activity_sc_wifisend layout under a visible custom action bar whose back button calls
 * the default onBackPressed. cancelNotifications runs once in onCreate.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;

public class WebCompleteActivity extends TopActivityGuard
{
    /**
     * Unlike the web screens, this action bar stays visible, and its title view is left unchanged.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // the embedded layout which includes the back button
        LayoutInflater mInflator = LayoutInflater.from(this);
        View customActionBarView = mInflator.inflate(R.layout.actionbar_sc_title, null);
        ImageButton nextBtn = (ImageButton) customActionBarView.findViewById(R.id.imgBtnBack);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebCompleteActivity.this.onBackPressed();
            }
        });

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_wifisend);
        setupActionBar();
        cancelNotifications();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private  void cancelNotifications() {
    }
}
