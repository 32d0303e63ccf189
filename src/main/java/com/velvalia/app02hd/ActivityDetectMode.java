/*
 * Shows a list of detection modes passed in by the launching intent and, for some modes, sliders
 * for motion-detection day and night levels or for IPD sensitivity. onCreate binds the views,
 * reads the extras, pushes the starting values into the sliders and labels, and then attaches the
 * list adapter. Every list click and every finished slider drag calls sendBackData, which replaces
 * the pending result with the current index, day, night and sensitivity values. The fields
 * selectedIndex, softwareMotionIndex, pirIndex, ipdIndex, smartPir and externalChimeSetting
 * together decide which slider panel is visible and which index is reported.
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

public class ActivityDetectMode extends Activity {
    public String tag = ActivityDetectMode.class.getSimpleName();
    private Context context = null;
    private ListView contentList;
    private TextView actionBarTitle;
    private ImageView backButton;
    private LinearLayout motionLevelLayout;
    private LinearLayout ipdLevelLayout;
    private TextView dayValueText;
    private TextView nightValueText;
    private TextView sensitivityText;
    private TextView ipdLowText;
    private TextView ipdHighText;
    private SeekBar daySeekBar;
    private SeekBar nightSeekBar;
    private SeekBar sensitivitySeekBar;
    private DetectModeAdapter adapter;
    private String title;
    private String[] functionItems;
    private String deviceModelName = "";
    private int selectedIndex;
    /**
     * A value of -1 means the caller did not supply that mode; list positions start at 0, so a
     * clicked row never matches it.
     */
    private int softwareMotionIndex = -1;
    private int pirIndex = -1;
    private int ipdIndex = -1;
    private int dayProgress;
    private int nightProgress;
    private int sensitivity;
    private boolean externalChimeSetting = false;
    private boolean smartPir = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter later uses this context to get the layout inflater.
        context = this.getApplicationContext();
        setContentView(R.layout.advancedsetting_detectmode);
        // Order matters: the views must exist before applyInitialState writes into them, and the
        // extras must be read before the values are applied and before the adapter asks for
        // functionItems.
        bindViews();

        readIntentExtras();
        applyInitialState();

        adapter = new DetectModeAdapter();
        contentList.setAdapter(adapter);
    }

    private void bindViews() {
        contentList = findViewById(R.id.lvContent);
        motionLevelLayout = findViewById(R.id.linearLayoutMotionDetectLevel);
        ipdLevelLayout = findViewById(R.id.linearLayoutIpdSensitivityLevel);
        actionBarTitle = findViewById(R.id.actionBarTitle);
        backButton = findViewById(R.id.actionBarBtnBack);
        dayValueText = findViewById(R.id.txtMotionDetectDay);
        nightValueText = findViewById(R.id.txtMotionDetectNight);
        sensitivityText = findViewById(R.id.txtIpdSensitivity);
        ipdLowText = findViewById(R.id.txtIpdLow);
        ipdHighText = findViewById(R.id.txtIpdHigh);
        daySeekBar = findViewById(R.id.sBarMotionDetectionDay);
        nightSeekBar = findViewById(R.id.sBarMotionDetectionNight);
        sensitivitySeekBar = findViewById(R.id.sBarSensitivity);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras the fields keep their field defaults: the mode indices stay -1,
        // functionItems stays null so the list is empty, and day and night stay 0 rather than 10.
        if (bundle != null) {
            functionItems = bundle.getStringArray("FunctionItems");
            title = bundle.getString("title");
            deviceModelName = bundle.getString("devModelName");
            selectedIndex = bundle.getInt("SelectedItem");
            softwareMotionIndex = bundle.getInt("SoftwareMotionIndex", -1);
            pirIndex = bundle.getInt("PirIndex", -1);
            ipdIndex = bundle.getInt("IpdIndex", -1);
            // Missing keys default the day and night levels to 10 and the sensitivity to 0.
            dayProgress = bundle.getInt("para_sBarMotionDetectDay", 10);
            nightProgress = bundle.getInt("para_sBarMotionDetectNight", 10);
            sensitivity = bundle.getInt("para_sBarIpdSensitivity", 0);
            externalChimeSetting = bundle.getBoolean("ExternalChimeSetting");
            smartPir = bundle.getBoolean("smart_pir");
            Log.v(tag, "81/getDataFromOriginalActivity, SelectedItem=" + selectedIndex);
        } else {
            Log.e(tag, "getDataFromOriginalActivity, get bundle is null");
        }
    }

    private void applyInitialState() {
        // With an external chime the bar runs 0 to 14, shown as 1 to 15 seconds, and a stored
        // sensitivity of 0 becomes 10 seconds.
        if (externalChimeSetting) {
            sensitivitySeekBar.setMax(14);
            ipdLowText.setText("1 " + getString(R.string.txt_seconds));
            ipdHighText.setText("15 " + getString(R.string.txt_seconds));
            if (sensitivity == 0) {
                sensitivity = 10;
            }
        }
        actionBarTitle.setText(title);
        setDayProgress(dayProgress);
        setNightProgress(nightProgress);
        // Sensitivity is stored one higher than the bar position: a stored 10 becomes progress 9,
        // and setSensitivityProgress turns it back into 10 and shows 10 seconds.
        setSensitivityProgress(sensitivity - 1);

        daySeekBar.setOnSeekBarChangeListener(dayProgressListener);
        nightSeekBar.setOnSeekBarChangeListener(nightProgressListener);
        sensitivitySeekBar.setOnSeekBarChangeListener(sensitivityListener);
        contentList.setOnItemClickListener(itemClickListener);
        backButton.setOnClickListener(backClickListener);
        // The panels start out matching the selection received from the caller.
        updateLayoutVisibility();
    }


    /**
     * Each label and field updates live while dragging, but the result is refreshed only when the
     * drag ends.
     */
    private SeekBar.OnSeekBarChangeListener dayProgressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setDayProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports the motion index that matches the current selection, or -1 when the selected
            // row is not a motion mode.
            sendBackData(getMotionIndexForSelection());
        }
    };
    private SeekBar.OnSeekBarChangeListener nightProgressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setNightProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sendBackData(getMotionIndexForSelection());
        }
    };
    SeekBar.OnSeekBarChangeListener sensitivityListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setSensitivityProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The sensitivity value is always reported under ipdIndex, whatever row is selected.
            sendBackData(ipdIndex);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Checks the tapped row at once; notifyDataSetChanged then redraws every row from
            // selectedIndex, which clears the old check.
            if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
                CheckBox local = (CheckBox) view.findViewById(R.id.checkstatus);
                local.setChecked(true);
            }

            selectedIndex = position;
            adapter.notifyDataSetChanged();
            // The result is stored before any finish call, so the caller receives this position.
            sendBackData(position);
            Log.d(tag, "OnItemClickListener pos=" + selectedIndex + " sw index:" + softwareMotionIndex);

            // Modes with a slider panel keep the screen open so the user can tune them; any other
            // pick closes it.
            if (!isMotionModeSelected() && !isIpdModeSelected()) {
                finish();
            } else {
                updateLayoutVisibility();
            }

        }
    };

    private void updateLayoutVisibility() {
        motionLevelLayout.setVisibility(isMotionModeSelected() ? View.VISIBLE : View.GONE);
        ipdLevelLayout.setVisibility(isIpdModeSelected() ? View.VISIBLE : View.GONE);
    }

    private void setDayProgress(int progress) {
        dayProgress = progress;
        // The guard skips setProgress when this call comes from the bar's own change callback,
        // where the bar already holds the value.
        if (daySeekBar.getProgress() != progress) {
            daySeekBar.setProgress(progress);
        }

        // The label is written only when the resource flag is true, as the day string followed by
        // ":35%" for progress 35.
        if (getResources().getBoolean(R.bool.setting_advanced_motion_detect_value_visible)) {
            String text = getText(R.string.motion_detection_day) + ":" + progress + "%";
            dayValueText.setText(text);
        }
    }

    private void setNightProgress(int progress) {
        nightProgress = progress;
        if (nightSeekBar.getProgress() != progress) {
            nightSeekBar.setProgress(progress);
        }

        if (getResources().getBoolean(R.bool.setting_advanced_motion_detect_value_visible)) {
            String text = getText(R.string.motion_detection_night) + ":" + progress + "%";
            nightValueText.setText(text);
        }
    }

    // With an external chime the bar sets seconds (1-15), otherwise a low/medium/high level
    private void setSensitivityProgress(int progress) {
        // For example, bar position 4 gives a sensitivity of 5, shown as 5 seconds in chime mode.
        sensitivity = progress + 1;
        if (externalChimeSetting) {
            if (sensitivitySeekBar.getProgress() != progress) {
                sensitivitySeekBar.setProgress(progress);
            }
            sensitivityText.setText(sensitivity + " " + getString(R.string.txt_seconds));
        } else {
            if (sensitivitySeekBar.getProgress() != progress) {
                sensitivitySeekBar.setProgress(progress);
            }
            // Without a chime, positions 0, 1 and 2 show low, medium and high; any other value
            // also shows high.
            switch (progress) {
                case 0:
                    sensitivityText.setText(getText(R.string.txtLow));
                    break;
                case 1:
                    sensitivityText.setText(getText(R.string.txtMedium));
                    break;
                case 2:
                    sensitivityText.setText(getText(R.string.txtHigh));
                    break;
                default:
                    sensitivityText.setText(getText(R.string.txtHigh));
                    break;
            }
        }
    }

    private boolean isIpdModeSelected() {
        // The IPD panel can be shown only in external-chime mode.
        return externalChimeSetting && selectedIndex == ipdIndex;
    }

    private boolean isMotionModeSelected() {
        // The PIR row counts as a motion mode only when the smart_pir flag was passed in.
        return selectedIndex == softwareMotionIndex
                || (smartPir && selectedIndex == pirIndex);
    }

    private int getMotionIndexForSelection() {
        // This repeats the tests of isMotionModeSelected in the same order, so if both indices are
        // equal the software index wins.
        if (selectedIndex == softwareMotionIndex) {
            return softwareMotionIndex;
        }
        if (smartPir && selectedIndex == pirIndex) {
            return pirIndex;
        }
        return -1;
    }

    /**
     * setResult only stores the result, and each call overwrites the previous one, so the caller
     * sees the values from the last call before the screen finishes.
     */
    private void sendBackData(int index) {
        Log.v(tag, "sendBackData, index:" + index + " Dat:" + dayProgress + " Night:" + nightProgress);
        Intent intent = new Intent();
        intent.putExtra("IndexOfFunctionItems", index);
        intent.putExtra("para_sBarMotionDetectDay", dayProgress);
        intent.putExtra("para_sBarMotionDetectNight", nightProgress);
        intent.putExtra("para_sBarIpdSensitivity", sensitivity);
        setResult(Activity.RESULT_OK, intent);
    }

    class DetectModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null item array gives an empty list instead of a failure.
            return functionItems == null ? 0 : functionItems.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is the position itself, not the string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
            }
            TextView info = (TextView) convertView.findViewById(R.id.info);
            CheckBox checkStatus = (CheckBox) convertView.findViewById(R.id.checkstatus);

            // Recycled rows keep the old check state, so it is set on every bind.
            if (position == selectedIndex) {
                checkStatus.setChecked(true);
            } else {
                checkStatus.setChecked(false);
            }

            info.setText(functionItems[position]);
            
            // Renames the displayed text for some model-name prefixes by comparing it with the
            // resource strings; the index sent back is still the list position.
            if((deviceModelName.startsWith("DC-X1")||deviceModelName.startsWith("DC-X2"))&&getString(R.string.detect_mode_software).equals(info.getText().toString())) {
                info.setText(getString(R.string.txtChannelMotionDetection));
            } else if(deviceModelName.startsWith("WAPP-RAS")&&getString(R.string.detect_mode_pir).equals(info.getText().toString())) {
                info.setText(getString(R.string.detect_mode_smartPir));
            }
            
            return convertView;
        }

    }

}
