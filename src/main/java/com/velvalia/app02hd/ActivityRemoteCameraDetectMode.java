/*
 * Shows a single-choice list of detection mode names passed in by the caller, with a check on the
 * selected row. Some labels are replaced or hidden depending on the device model prefix. Choosing
 * a row sets the activity result to the channel, the row index and the day sensitivity. It then
 * finishes, unless the row is the one at pirIndex, in which case a 0–100 day slider appears. Each
 * slider move sets the result again with pirIndex.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class ActivityRemoteCameraDetectMode extends Activity
{
	public String tag = ActivityRemoteCameraDetectMode.class.getSimpleName();

	private Context appContext = null;
	private String title;
	private String[] functionItems;	
	private int channel;
	private DetectModeAdapter adapter;
	/**
	 * selectedIndex is the checked row; dayProgress is the day sensitivity returned with every
	 * result.
	 */
	private int selectedIndex, dayProgress;
	private String devModelName = "";
	/**
	 * -1 matches no list position, so the slider stays hidden when the caller gives no pirIndex.
	 */
	private int pirIndex = -1;

	TextView titleText;
	ImageView backButton;
	LinearLayout dayLayout;
	ListView contentList;
	SeekBar daySeekBar;

	private void updateDayLayoutVisibility()
	{
		// The slider is shown only while the checked row is the pirIndex row.
		dayLayout.setVisibility((selectedIndex == pirIndex) ? View.VISIBLE : View.GONE);
	}

	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			setDayProgress(progress);
			// Sent with pirIndex, because the slider is only visible while that row is selected.
			sendBackResult(pirIndex);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (view.findViewById(R.id.checkstatus) instanceof CheckBox)
				((CheckBox)view.findViewById(R.id.checkstatus)).setChecked(true);

			selectedIndex = position;
			// Redraws rows so the previously checked row loses its check, since getView derives
			// checks from selectedIndex.
			adapter.notifyDataSetChanged();

			// The result is set before finishing, so leaving through finish delivers this choice.
			sendBackResult(position);

			Log.d(tag, "OnItemClickListener pos="+selectedIndex+" sw index:"+pirIndex);
			// The pirIndex row keeps the screen open for the slider; any other row closes it at
			// once.
			if (selectedIndex == pirIndex)
				updateDayLayoutVisibility();
			else
				finish();
		}
	};

	private View.OnClickListener backClickListener = view -> finish();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		appContext = this.getApplicationContext();

		setContentView(R.layout.advancedsetting_detectmode);

		bindViews();
		// Extras are read after the views are bound and before setupViews, which needs title and
		// dayProgress.
		readIntentExtras();
		setupViews();

		adapter = new DetectModeAdapter();
		contentList.setAdapter(adapter);
	}

	private void bindViews()
	{
		contentList = (ListView)findViewById(R.id.lvContent);

		findViewById(R.id.linearLayoutMotionDetectLevel).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayoutMotionDetectLevelNight).setVisibility(View.GONE);
		findViewById(R.id.linearLayoutIpdSensitivityLevel).setVisibility(View.GONE);
		dayLayout = (LinearLayout) findViewById(R.id.linearLayoutMotionDetectLevelDay);
		titleText = (TextView) findViewById(R.id.actionBarTitle);
		backButton = (ImageView) findViewById(R.id.actionBarBtnBack);
		daySeekBar = (SeekBar) findViewById(R.id.sBarMotionDetectionDay);

		// Day sensitivity ranges from 0 to 100.
		daySeekBar.setMax(100);
	}

	private void setDayProgress(int progress)
	{
		dayProgress = progress;

		// The bar is only moved when its value differs, so storing the bar's own progress does not
		// set it again.
		if (daySeekBar.getProgress() != progress)
			daySeekBar.setProgress(progress);
	}

	private void setupViews()
	{
		titleText.setText(title);

		// Applied before the listener is attached, so the initial value does not produce a result.
		setDayProgress(dayProgress);
		daySeekBar.setOnSeekBarChangeListener(progressListener);
		contentList.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(backClickListener);

		updateDayLayoutVisibility();
	}

	private void readIntentExtras()
	{
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			functionItems = extras.getStringArray("FunctionItems");
			channel = extras.getInt("channel");
			devModelName = extras.getString("devModelName");
			title = extras.getString("title");

			// Missing keys give 0 for the selection and the day value, and -1 for pirIndex.
			selectedIndex = extras.getInt("SelectedItem");
			pirIndex = extras.getInt("pirIndex", -1);
			dayProgress = extras.getInt("para_sBarMotionDetectDay", 0);

			Log.v(tag, "81/getDataFromOriginalActivity, SelectedItem="+selectedIndex);
		}
		else Log.e(tag, "getDataFromOriginalActivity, get bundle is null");
	}

	class DetectModeAdapter extends BaseAdapter
	{
		@Override
		public int getCount() { return functionItems == null ? 0 : functionItems.length; }

		@Override
		public Object getItem(int position)	{ return position; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
			}

			TextView tvInfo = (TextView) convertView.findViewById(R.id.info);
			CheckBox cbStatus = (CheckBox) convertView.findViewById(R.id.checkstatus);

			// Set explicitly for every row because convertView may be a recycled row with another
			// state.
			if (position == selectedIndex)
				cbStatus.setChecked(true);
			else
				cbStatus.setChecked(false);

			tvInfo.setText(functionItems[position]);

			LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);

			// For "DP-D1" models the row already labelled as the IPD mode is hidden. This check
			// runs on the passed label before the relabelling below, so a software row renamed to
			// IPD stays visible.
			if (devModelName.startsWith("DP-D1") && getString(R.string.detect_mode_ipd).equals(tvInfo.getText().toString()))
				linearLayout.setVisibility(View.GONE);
			else
				linearLayout.setVisibility(View.VISIBLE);

			// Relabels by model prefix: the software mode becomes IPD on "DP-D1" and object
			// detection on "DC-X1"/"DC-X2", and PIR becomes smart PIR on "WAPP-RAS".
			if (devModelName.startsWith("DP-D1") && getString(R.string.detect_mode_software).equals(tvInfo.getText().toString()))
				tvInfo.setText(getString(R.string.detect_mode_ipd));
			else if ((devModelName.startsWith("DC-X1") || devModelName.startsWith("DC-X2")) && getString(R.string.detect_mode_software).equals(tvInfo.getText().toString()))
				tvInfo.setText(getString(R.string.txtObjectDetectionSetting));
			else if (devModelName.startsWith("WAPP-RAS") && getString(R.string.detect_mode_pir).equals(tvInfo.getText().toString()))
				tvInfo.setText(getString(R.string.detect_mode_smartPir));

			return convertView;
		}
	}

	/**
	 * Only sets the result; it reaches the caller when this activity finishes, and later calls
	 * replace earlier ones.
	 */
	private void sendBackResult(int index)
	{
		Log.v(tag, "sendBackData, index:"+index+" Dat:"+dayProgress);

		Intent intent = new Intent();
		intent.putExtra("channel", channel);
		intent.putExtra("IndexOfFunctionItems", index);
		intent.putExtra("para_sBarMotionDetectDay", dayProgress);
		setResult(Activity.RESULT_OK, intent);
	}
}
