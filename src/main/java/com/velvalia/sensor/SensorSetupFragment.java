/*
 * Asks for a name for a sensor of the type passed in the arguments and sends it to the host
 * activity. onCreateView fills in the name and icon from FragmentActivitySensorSetup and wires the
 * next button, whose click sends action 3 with the typed name and the stored type.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.wizard.WizardActionListener;

public class SensorSetupFragment extends Fragment
{
    private WizardActionListener listener = null;
    private Context hostContext;
    /**
     * Keeps its default 0 when there is no "sensorType" argument. The local ImageView named
     * sensorType in onCreateView hides this field there, which is why that method writes
     * this.sensorType.
     */
    private byte sensorType = 0;
    private EditText nameEdit;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_setup, container, false);
        ImageView sensorType = view.findViewById(R.id.sensorSetupType);
        ImageView next = view.findViewById(R.id.sensorSetupNext);
        nameEdit = view.findViewById(R.id.sensorSetupEditName);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // getByte gives 0 when the key is missing.
            this.sensorType = bundle.getByte("sensorType");
        }
        nameEdit.setText(FragmentActivitySensorSetup.currentSensorName());
        sensorType.setImageDrawable(FragmentActivitySensorSetup.currentSensorDrawable(hostContext));
        next.setOnClickListener(nextClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The name is read at click time, so edits made after the view opened are sent. sensorType
     * here is the byte field, since the local ImageView is out of scope.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String name = nameEdit.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putInt("action", 3);
            bundle.putString("sensorName", name);
            bundle.putByte("sensorType", sensorType);
            listener.dispatch(bundle);
        }
    };

    @Override
    public void onAttach(Context context)
    {
        // Kept for currentSensorDrawable in onCreateView, which runs after onAttach.
        hostContext = context;
        if (context instanceof Activity)
        {
            // The cast throws ClassCastException if the host activity is not a
            // FragmentActivitySensorSetup.
            listener = (FragmentActivitySensorSetup)context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            listener = (FragmentActivitySensorSetup)activity;
        }
        super.onAttach(activity);
    }
}
