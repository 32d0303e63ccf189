/*
 * Edits the on and off times and the weekday repeats of a lighting schedule. Values arrive as
 * intent extras and are shown in two time labels and two rows of toggle buttons. A single shared
 * TimePicker edits whichever label was tapped last, tracked by editingOffTime, and its changes
 * flow through timeChangedListener to onTimeEdited and setTimeValue. Save turns the toggle rows
 * back into bit masks and returns all eight values, passing the enabled flags through unchanged;
 * the back button returns Activity.RESULT_CANCELED.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.atomslabs.camsees.gcm.R;

public class ActivityLightingSchedule extends Activity {

    private boolean onEnabled, offEnabled;
    private int onHour, onMinute, onWeekMask;
    private int offHour, offMinute, offWeekMask;

    /**
     * False means the picker edits the on time, true means it edits the off time.
     */
    private boolean editingOffTime;
    private boolean ignoreNextTimeChange;

    private Button backButton;
    private Button saveButton;

    private LinearLayout onWeekdayLayout;
    private LinearLayout offWeekdayLayout;

    private TextView onTimeText;
    private TextView offTimeText;

    private TimePicker timePicker;
    private String tag = "LightingSchedule";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();
        loadSettings();
    }

    private View.OnClickListener timeFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Loading the selected field's stored time into the picker may raise a callback that
            // pairs its hour with the other field's minute; that one is ignored, and the flag is
            // cleared afterwards so the user's next edit counts.
            editingOffTime = view.getId() == R.id.tvScheduleOffTime;
            ignoreNextTimeChange = true;
            refreshTimeViews();
            ignoreNextTimeChange = false;
        }
    };

    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker timePicker, int h24Hour, int minute) {
            if (ignoreNextTimeChange) {
                ignoreNextTimeChange = false;
                return;
            }
            onTimeEdited(h24Hour, minute);
        }
    };

    private void refreshTimeViews() {
        // Dims the inactive label and raises the active one, so the user can see which time the
        // picker is editing.
        onTimeText.setAlpha(editingOffTime ? 0.3f : 1f);
        onTimeText.setElevation(editingOffTime ? 0f : 4f);
        onTimeText.setTranslationZ(editingOffTime ? 0f : 12f);
        offTimeText.setAlpha(editingOffTime ? 1f : 0.3f);
        offTimeText.setElevation(editingOffTime ? 4f : 0f);
        offTimeText.setTranslationZ(editingOffTime ? 12f : 0f);
        timePicker.setCurrentHour(editingOffTime ? offHour : onHour);
        timePicker.setCurrentMinute(editingOffTime ? offMinute : onMinute);
    }

    private void bindViews() {
        // The layout must be set here, before any findViewById call below.
        setContentView(R.layout.modify_lighting_schedular);

        //Back button *****************************************
        backButton = (Button) findViewById(R.id.btn_back);

        onWeekdayLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOn);
        offWeekdayLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOff);
        onTimeText = (TextView) findViewById(R.id.tvScheduleOnTime);
        offTimeText = (TextView) findViewById(R.id.tvScheduleOffTime);
        timePicker = (TimePicker) findViewById(R.id.repeatWeekdayTimePicker);

        //save button *****************************************
        saveButton = (Button) findViewById(R.id.advtimeScheduleBtnSave);
    }

    private void loadSettings() {
        Intent intent = getIntent();
        onEnabled = intent.getBooleanExtra("onenabled", false);
        onHour = intent.getIntExtra("onHour", 0);
        onMinute = intent.getIntExtra("onMin", 0);
        onWeekMask = intent.getIntExtra("onWeek", 0);

        offEnabled = intent.getBooleanExtra("offenabled", false);
        offHour = intent.getIntExtra("offHour", 0);
        offMinute = intent.getIntExtra("offMin", 0);
        offWeekMask = intent.getIntExtra("offWeek", 0);

        Log.i(tag, "Get settings, weekOn:" + onWeekMask + " on time:" + formatTime(onHour, onMinute) + " weekOff:" + offWeekMask + " off time:" + formatTime(offHour, offMinute));

        // Bit n of each mask checks the n-th toggle of its row.
        applyWeekMask(onWeekMask, onWeekdayLayout);
        applyWeekMask(offWeekMask, offWeekdayLayout);

        // Fills both labels and the hour and minute fields from the extras.
        setTimeValue(false, onHour, onMinute);
        setTimeValue(true, offHour, offMinute);

        // editingOffTime starts false, so the picker first shows the on time; the change listener
        // is attached afterwards, so this initial load never reaches onTimeEdited.
        refreshTimeViews();
        // The picker shows 12-hour time, but its callback still delivers a 24-hour hour, which is
        // what the fields store.
        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener(timeChangedListener);
        onTimeText.setOnClickListener(timeFieldClickListener);
        offTimeText.setOnClickListener(timeFieldClickListener);
        backButton.setOnClickListener(cancelClickListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    private void onTimeEdited(int h24Hour, int minute) {
        setTimeValue(editingOffTime, h24Hour, minute);
    }

    // Bit n is set when the n-th toggle button of the layout is checked
    private int readWeekMask(LinearLayout layout) {
        int weekMask = 0;
        int counter = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Children that are not ToggleButtons raise ClassCastException and are skipped without
            // advancing counter, so bits count only toggles; with the first and third toggles
            // checked the mask is 1 + 4 = 5.
            try {
                ToggleButton toggleButton = (ToggleButton) layout.getChildAt(i);
                if (toggleButton == null) {
                    continue;
                }
                if (toggleButton.isChecked()) {
                    weekMask |= (1 << counter);
                }
                counter++;
            } catch (ClassCastException e) {
            }
        }
        return weekMask;
    }

    private void applyWeekMask(int weekMask, LinearLayout layout) {
        int counter = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            try {
                ToggleButton toggleButton = (ToggleButton) layout.getChildAt(i);
                if (toggleButton == null) {
                    continue;
                }
                // Uses the same counting as readWeekMask, so a mask of 5 checks the first and
                // third toggles and clears the rest.
                toggleButton.setChecked(((1 << counter) & weekMask) != 0);
                counter++;
            } catch (ClassCastException e) {
            }
        }
    }

    private void setTimeValue(boolean offTime, int h24Hour, int minute) {
        if (offTime) {
            offHour = h24Hour;
            offMinute = minute;
            offTimeText.setText(formatTime(h24Hour, minute));
        } else {
            onHour = h24Hour;
            onMinute = minute;
            onTimeText.setText(formatTime(h24Hour, minute));
        }
    }

    private String formatTime(int h24Hour, int minute) {
        // Only hours above 12 are reduced: 13:05 gives "01:05" plus the PM string, 12:30 gives
        // "12:30" plus PM, and 0:05 gives "00:05" plus AM.
        String hourText = twoDigits(h24Hour > 12 ? h24Hour - 12 : h24Hour);
        String minuteText = twoDigits(minute);
        return hourText + ":" + minuteText + getString(h24Hour >= 12 ? R.string.timeSchedulePM : R.string.timeScheduleAM);
    }

    private static String twoDigits(int value) {
        // Pads single digits, so 7 becomes "07".
        if (value >= 10) {
            return String.valueOf(value);
        }
        return "0" + String.valueOf(value);
    }

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            ActivityLightingSchedule.this.finish();
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the weekday masks are read at save time; the hours and minutes are already
            // current from the picker edits.
            onWeekMask = readWeekMask(onWeekdayLayout);
            offWeekMask = readWeekMask(offWeekdayLayout);

            Intent data = new Intent();
            data.putExtra("onenabled", onEnabled);
            data.putExtra("onHour", onHour);
            data.putExtra("onMin", onMinute);
            data.putExtra("onWeek", onWeekMask);
            data.putExtra("offenabled", offEnabled);
            data.putExtra("offHour", offHour);
            data.putExtra("offMin", offMinute);
            data.putExtra("offWeek", offWeekMask);
            setResult(Activity.RESULT_OK, data);
            ActivityLightingSchedule.this.finish();
        }
    };
}
