/*
 * Edits one light configuration held in plain int fields and writes it back into a FrameSettings
 * object. loadSetting stores the object and copies eight of its values into the fields through
 * setValues. show then builds the dialog and seeds every spinner, the timer text and the dimmer
 * bar from those fields, and each control writes its changes straight back into them. The save
 * button copies the fields into the same FrameSettings with setAll and passes it to the listener,
 * so loadSetting has to run before a save while a listener is set.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import app.device.protocol.FrameSettings;

import java.util.Locale;

public class LightSettingDialog {
    /**
     * Single-method form of AdapterView.OnItemSelectedListener so setupSpinner callers can pass a
     * lambda; the platform interface has two abstract methods and cannot be one.
     */
    private interface ItemSelectedListener {
        void onItemSelected(AdapterView<?> adapterView, View view, int i, long j);
    }

    public interface SettingSaveListener {
        void onSettingSaved(FrameSettings frameSettings);
    }

    private AlertDialog dialog;
    private int functionMode = 0;
    private Spinner functionSpinner;

    private TextView luxText;
    private int luxMode = 0;
    private Spinner luxSpinner;
    private Context context;
    private int themeId;

    private Spinner colorSpinner;
    private int colorMode = 0;

    private TextView timeValueText;
    private TextView timeText;
    private int timeHour = 0;
    private int timeMinutes = 0;
    private int timeSeconds = 15;
    private LinearLayout lightTimeLayout;

    private TextView sensitivityText;
    private int sensitivityMode = 0;
    private Spinner sensitivitySpinner;

    /**
     * Dimmer step from 0 to 9, matching the seek bar range; the default 4 means 50 percent.
     */
    private int dimmerLevel = 4;

    private SettingSaveListener saveListener;
    private FrameSettings setting;

    public LightSettingDialog(Context context, int theme) {
        this.context = context;
        this.themeId = theme;
    }

    /**
     * Maps a step to a percentage in tens: step 0 gives 10 and step 9 gives 100.
     */
    private int getDimmerPercent() {
        return (this.dimmerLevel + 1) * 10;
    }

    /**
     * Inverse of getDimmerPercent using integer division: 50 gives step 4, while a value between
     * tens is cut down, so 35 gives step 2, which saves back as 30.
     */
    private void setDimmerFromPercent(int percent) {
        this.dimmerLevel = (percent / 10) - 1;
    }

    public void loadSetting(FrameSettings setting) {
        this.setting = setting;

        // The getters are read by position: type index becomes the function mode, frame rate index
        // the color mode, bitrate index the lux mode, GOP index the sensitivity mode, resolution
        // the dimmer percent, and hue, contrast and sharpness the hour, minutes and seconds.
        setValues(setting.getTypeIndex(), setting.getFrameRateIndex(), setting.getBitrateIndex(), setting.getGopIndex(),
                setting.getResolution(), setting.getHue(), setting.getContrast(), setting.getSharpness());
    }

    /**
     * Only fills the fields; the controls pick the values up when show builds them, so calling
     * this after show does not refresh an open dialog.
     */
    public void setValues(int functionMode, int colorMode, int luxMode, int sensitivityMode,
                          int dimmer, int timeHour, int timeMinutes, int timeSeconds) {
        this.functionMode = functionMode;
        this.colorMode = colorMode;
        this.luxMode = luxMode;
        this.sensitivityMode = sensitivityMode;
        setDimmerFromPercent(dimmer);
        this.timeHour = timeHour;
        this.timeMinutes = timeMinutes;
        this.timeSeconds = timeSeconds;
    }

    public void setSaveListener(SettingSaveListener listener) {
        this.saveListener = listener;
    }

    public AlertDialog show() {
        // AlertDialog installs its own content when shown, so the custom layout is set after
        // show() and every view is looked up only after that.
        this.dialog = new AlertDialog.Builder(this.context, this.themeId).create();
        this.dialog.show();
        this.dialog.setContentView(R.layout.liveview_light_setting);
        if (this.dialog.getWindow() != null) {
            // A ColorDrawable of 0 is fully transparent, leaving only the layout's own background
            // visible.
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        this.lightTimeLayout = this.dialog.findViewById(R.id.linout_light_time);

        this.timeText = this.dialog.findViewById(R.id.txtTime);
        this.timeValueText = this.dialog.findViewById(R.id.tv_light_time);

        this.luxText = this.dialog.findViewById(R.id.txtLux);
        this.sensitivityText = this.dialog.findViewById(R.id.txtSensitivty);

        this.dialog.findViewById(R.id.btn_light_setting_save).setOnClickListener(view -> {

            if (saveListener != null) {
                // The same FrameSettings object passed to loadSetting is overwritten and handed
                // back.
                setting.setAll(functionMode, colorMode, luxMode, sensitivityMode, getDimmerPercent(), timeHour, timeMinutes, timeSeconds);
                saveListener.onSettingSaved(setting);
            }

            // Dismisses even when no listener is set, in which case the edits are dropped.
            this.dialog.dismiss();
        });

        this.functionSpinner = this.dialog.findViewById(R.id.spin_light_function);
        this.colorSpinner = this.dialog.findViewById(R.id.spin_light_color);
        this.luxSpinner = this.dialog.findViewById(R.id.spin_light_lux);
        this.sensitivitySpinner = this.dialog.findViewById(R.id.spin_light_sensitivity);

        // The hour is kept and saved but never shown or edited here; the text shows only minutes
        // and seconds.
        updateTimeText(this.timeHour, this.timeMinutes, this.timeSeconds);
        // Tapping the timer row opens a second dialog whose minute and second pickers write into
        // timeMinutes and timeSeconds as they turn; the row text is refreshed only when that
        // dialog is dismissed.
        this.dialog.findViewById(R.id.linout_light_time).setOnClickListener(v -> {
            //noinspection ConstantConditions
            final AlertDialog timePickerDialog = new AlertDialog.Builder(dialog.getWindow().getContext(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            timePickerDialog.show();
            timePickerDialog.setContentView(R.layout.liveview_light_setting_time_picker);

            NumberPicker minutesPicker = timePickerDialog.findViewById(R.id.light_minutes_picker);
            NumberPicker secondsPicker = timePickerDialog.findViewById(R.id.light_seconds_picker);
            setupPicker(minutesPicker, 0, timeMinutes, (picker, oldVal, newVal) -> {
                timeMinutes = newVal;
                // Zero minutes raise the seconds minimum to 5, so the timer cannot go below five
                // seconds; any other minute count allows 0 seconds. The seconds picker is set up
                // again with the new minimum.
                setupPicker(secondsPicker, timeMinutes == 0 ? 5 : 0, timeSeconds,
                        (picker1, oldVal1, newVal1) -> timeSeconds = newVal1);
                // Reads the seconds back because the picker may have moved its value to fit the
                // new minimum without calling its listener.
                timeSeconds = secondsPicker.getValue();
            });
            // The first setup uses 5 as the minimum whatever the stored minutes are; only a minute
            // change lowers it to 0.
            setupPicker(secondsPicker, 5, timeSeconds, (picker, oldVal, newVal) -> timeSeconds = newVal);
            timePickerDialog.setOnDismissListener(dialog -> updateTimeText(timeHour, timeMinutes, timeSeconds));
        });

        // Function position 1 disables the timer, lux and sensitivity controls and every other
        // position enables them. The spinner reports its selection after layout, so this also
        // applies to the loaded mode when the dialog opens.
        setupSpinner(context, this.functionSpinner, functionMode, R.array.light_function, (parent, view, position, id) -> {
            functionMode = position;

            boolean isEdit = position != 1;
            lightTimeLayout.setEnabled(isEdit);
            timeText.setEnabled(isEdit);
            timeValueText.setEnabled(isEdit);
            luxText.setEnabled(isEdit);
            luxSpinner.setEnabled(isEdit);
            sensitivityText.setEnabled(isEdit);
            sensitivitySpinner.setEnabled(isEdit);
        });

        setupSpinner(context, this.colorSpinner, colorMode, R.array.light_color, (parent, view, position, id) -> colorMode = position);
        setupSpinner(context, this.luxSpinner, luxMode, R.array.light_lux, (parent, view, position, id) -> luxMode = position);

        setupSpinner(context, this.sensitivitySpinner, sensitivityMode, R.array.light_sensitivity, (parent, view, position, id) -> sensitivityMode = position);

        TextView dimmerText = this.dialog.findViewById(R.id.txt_light_dimmer);
        dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerPercent()));

        SeekBar dimmerSeekbar = this.dialog.findViewById(R.id.sbar_pir_sensitivity);
        // Ten steps, one for each 10 percent.
        dimmerSeekbar.setMax(9); // 0~9

        dimmerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dimmerLevel = progress;
                dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerPercent()));
            }
        });

        // Set after the listener is attached, so a non-zero level also refreshes the label through
        // onProgressChanged.
        dimmerSeekbar.setProgress(dimmerLevel);

        return this.dialog;
    }

    /**
     * Shows minutes and seconds as two digits each, so 1 and 5 give 01:05; the hour argument is
     * not used.
     */
    private void updateTimeText(int timeHour, int timeMinutes, int timeSeconds) {
        this.timeValueText.setText(String.format(Locale.getDefault(), "%02d:%02d", timeMinutes, timeSeconds));
    }

    /**
     * Every picker runs up to 59 and shows two digits, so 7 reads as 07. The range is set before
     * the value so the value is applied against the new range.
     */
    private void setupPicker(View pickView, int minValue, int currentValue, NumberPicker.OnValueChangeListener listener) {
        NumberPicker picker = (NumberPicker) pickView;
        picker.setMaxValue(59);
        picker.setMinValue(minValue);
        picker.setValue(currentValue);
        picker.setOnValueChangedListener(listener);
        picker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        picker.invalidate();
    }

    /**
     * Fills the spinner from a string array resource, selects the stored position and forwards
     * each selection to the lambda; a cleared selection does nothing.
     */
    private void setupSpinner(Context context, View spinnerView, int currentPosition, int arrayResId, final ItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayResId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) spinnerView;
        spinner.setAdapter(adapter);
        spinner.setSelection(currentPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                listener.onItemSelected(adapterView, view, position, id);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
}
