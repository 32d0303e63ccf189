/*
 * Shows the selectable time zones from TimeZones.ZONE_NAMES as a single-check list alongside a
 * daylight-saving switch, both seeded from intent extras. A tapped row becomes the selection, and
 * the adapter redraws every check from selectedIndex. finish() is overridden to attach the
 * selection and switch state as the result, so each exit, including the back button, returns them.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.kyleduo.switchbutton.SwitchButton;

import app.camera.TimeZones;

import java.util.ArrayList;

public class ActivityTimeZone extends Activity
{
	Context appContext = null;
	
	ListView timeZoneList;
	TimeZoneAdapter timeZoneAdapter;
	private SwitchButton daylightSwitch;
	
	{
		new ArrayList<>();
	}
	private String[] timeZoneNames = TimeZones.ZONE_NAMES;
	private int selectedIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_items_listview);
		
		appContext = getApplicationContext();
		
		TextView actionBarTV = (TextView)findViewById(R.id.actionBarTitle);
		actionBarTV.setText(R.string.txtTimeZone);
		View daylight = findViewById(R.id.timezone_ll_daylight);
		daylight.setVisibility(View.VISIBLE);
		
		final View actionBarBtn = findViewById(R.id.actionBarBtnBack);
		actionBarBtn.setOnClickListener(backClickListener);
		daylightSwitch = (SwitchButton)findViewById(R.id.chkDaylightSaving);
		timeZoneList = (ListView)findViewById(R.id.lvContent);
		timeZoneList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		/* Read the initial selection from the intent */
		Intent intent = this.getIntent();
		// 29 is the default index when the caller passes none.
		selectedIndex = intent.getIntExtra("index_TimeZone", 29);
		daylightSwitch.setChecked(intent.getBooleanExtra("daylight_saving", false));
		
		timeZoneAdapter = new TimeZoneAdapter();
		timeZoneList.setAdapter(timeZoneAdapter);
		timeZoneList.setOnItemClickListener((parent, view, position, id) -> {
			selectedIndex = position;
			// Redraws all visible rows so the previous row's check clears and only the tapped one
			// shows as checked.
			timeZoneAdapter.notifyDataSetChanged();
		});
	}
	
	@Override
	public void finish()
	{
		// Setting the result before super.finish() ensures the caller receives it on every way of
		// closing.
		saveResult();
		
		super.finish();
	}
	
	private void saveResult()
	{
		Intent intent = new Intent();
		intent.putExtra("index_TimeZone", selectedIndex);
		intent.putExtra("daylight_saving", daylightSwitch.isChecked());
		setResult(RESULT_OK, intent);
	}
	
	class TimeZoneAdapter extends BaseAdapter
	{
		public final class ViewHolder
		{
			public TextView infoText;
			public CheckBox statusCheck;
		}
		
		@Override
		public int getCount()
		{
			return timeZoneNames.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if(convertView == null)
			{
				// Inflates a new row only when no recycled view exists; recycled rows keep their
				// ViewHolder in the tag.
				LayoutInflater layoutInflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
			
				holder = new ViewHolder();
				holder.infoText = (TextView)convertView.findViewById(R.id.info);
				holder.statusCheck = (CheckBox)convertView.findViewById(R.id.checkstatus);
				
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			
			holder.infoText.setText(TimeZones.getDisplayName(timeZoneNames[position], true));
			// The check is derived from selectedIndex on every bind, so recycled rows never keep a
			// stale state.
			holder.statusCheck.setChecked(position == selectedIndex);
			
			return convertView;
		}
	}
	
	private View.OnClickListener backClickListener = (View v) -> {
		finish();
	};
}
