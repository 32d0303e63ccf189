package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.wizard.WizardActionListener;

import app.device.protocol.PtzPoint;

/**
 * Edits FragmentActivitySensorSetup.currentSensor in place. It covers the name, an optional siren
 * or power switch link, pan control, delete and save.
 */
public class SensorEditFragment extends Fragment
{
    private WizardActionListener listener = null;
    private Context hostContext;
    private EditText nameEdit;
    private CheckBox sirenCheck;
    private CheckBox powerSwitchCheck;
    private boolean panSupported;

    // Siren and power switch exclude each other
    private CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            // Only checking a box acts. The setChecked(false) calls below re-enter this listener
            // with false and return here, so the pair cannot loop.
            if (!isChecked)
            {
                return;
            }
            switch (compoundButton.getId())
            {
                case R.id.sensorEditChkPowerSwitch:
                {
                    sirenCheck.setChecked(false);
                    break;
                }
                case R.id.sensorEditChkSiren:
                {
                    powerSwitchCheck.setChecked(false);
                    break;
                }
            }
        }
    };

    private View.OnClickListener panClickListener = view ->
    {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 5);
        listener.dispatch(bundle);
    };

    private View.OnClickListener deleteClickListener = view ->
    {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 6);
        listener.dispatch(bundle);
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FragmentActivitySensorSetup.currentSensor.name = nameEdit.getText().toString();
            // The mutual exclusion keeps at most one box checked, so at most one branch assigns.
            // If neither is checked, linkIndex keeps its old value.
            if (sirenCheck.isChecked())
            {
                // 37 is decimal, which is 0x25, the type the sensor list draws with the siren
                // icon. 38 is 0x26. The byte cast wraps indices above 127, for example 200 becomes
                // -56.
                FragmentActivitySensorSetup.currentSensor.linkIndex = (byte)findSensorValue((byte)37);
            }
            if (powerSwitchCheck.isChecked())
            {
                FragmentActivitySensorSetup.currentSensor.linkIndex = (byte)findSensorValue((byte)38);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("action", 7);
            listener.dispatch(bundle);
        }
    };

    @Override
    public void U()
    {
        super.U();
    }

    @Override
    public void b(Bundle savedInstanceState)
    {
        super.b(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_edit, container, false);
        LinearLayout panControlLayout = view.findViewById(R.id.sensorEditCameraPanControl);
        ImageView sensorType = view.findViewById(R.id.sensorEditType);
        nameEdit = view.findViewById(R.id.sensorEditName);
        sirenCheck = view.findViewById(R.id.sensorEditChkSiren);
        powerSwitchCheck = view.findViewById(R.id.sensorEditChkPowerSwitch);
        sensorType.setImageDrawable(FragmentActivitySensorSetup.getSensorTypeIcon(hostContext));
        nameEdit.setText(FragmentActivitySensorSetup.currentSensor.name);
        // Both boxes are cleared before their listener is attached at the end, so this reset fires
        // no callback.
        sirenCheck.setChecked(false);
        powerSwitchCheck.setChecked(false);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            panSupported = bundle.getBoolean("panSupport");
        }
        // A box is shown only when d() is true and a sensor of its type exists in the list.
        if (FragmentActivitySensorSetup.currentSensor.d())
        {
            sirenCheck.setVisibility(findSensorValue((byte)37) > -1 ? View.VISIBLE : View.GONE);
            powerSwitchCheck.setVisibility(findSensorValue((byte)38) > -1 ? View.VISIBLE : View.GONE);
        }
        else
        {
            sirenCheck.setVisibility(View.GONE);
            powerSwitchCheck.setVisibility(View.GONE);
        }
        if (panSupported)
        {
            panControlLayout.setVisibility(View.VISIBLE);
            panControlLayout.setOnClickListener(panClickListener);
        }
        else
        {
            // INVISIBLE keeps the row's space in the layout. No click listener is attached in this
            // case.
            panControlLayout.setVisibility(View.INVISIBLE);
        }
        sirenCheck.setOnCheckedChangeListener(checkChangedListener);
        powerSwitchCheck.setOnCheckedChangeListener(checkChangedListener);
        view.findViewById(R.id.sensorEditDelete).setOnClickListener(deleteClickListener);
        view.findViewById(R.id.sensorEditSave).setOnClickListener(saveClickListener);
        return view;
    }

    @Override
    public void a(Context context)
    {
        hostContext = context;
        if (context instanceof Activity)
        {
            listener = (FragmentActivitySensorSetup)context;
        }
        super.a(context);
    }

    @Override
    public void a(Activity activity)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            listener = (FragmentActivitySensorSetup)activity;
        }
        super.a(activity);
    }

    /**
     * Returns the index of the first sensor with the given type. Returns -1 when none matches,
     * including when the list is empty.
     */
    private int findSensorValue(byte type)
    {
        int n = -1;
        for (PtzPoint sensor : FragmentActivitySensorSetup.sensors)
        {
            if (sensor.type == type)
            {
                n = sensor.index;
                break;
            }
        }
        return n;
    }
}
