/*
 * Renders the shared sensor list and turns taps on the add button and on rows into host actions.
 * onCreateView hides the title and list areas and wires the add button. onActivityCreated shows
 * both areas only when the list is non-empty and installs a new SensorAdapter with the row click
 * listener. SensorAdapter reads the same list on each call, picks each row's icon from the
 * sensor's type and armed flag, shows its name, and hides rows whose enabled flag is 0.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.wizard.WizardActionListener;

import app.device.protocol.PtzPoint;

import java.util.List;

/**
 * Lists the sensors in FragmentActivitySensorSetup.sensorList. Add sends action 1, and a row tap
 * sends action 4 with the row position.
 */
public class SensorListFragment extends Fragment
{
    /**
     * Set in onAttach from the host activity; the add button and row taps dispatch through it.
     */
    private WizardActionListener listener = null;
    private ListView sensorList;
    private LinearLayout titleLayout;
    private LinearLayout listLayout;
    /**
     * Holds the list object that FragmentActivitySensorSetup.sensorList referred to when this
     * fragment was built. If that static field is later given a new list, this reference keeps the
     * old one, while changes made inside the same list show up here.
     */
    private List<PtzPoint> sensors = FragmentActivitySensorSetup.sensorList;

    private View.OnClickListener addClickListener = view ->
    {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 1);
        listener.dispatch(bundle);
    };

    /**
     * position counts rows hidden by enabled 0, so it equals the tapped sensor's index in sensors;
     * with entries 0 and 2 shown and entry 1 hidden, tapping the second visible row sends
     * listIndex 2.
     */
    private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, position, id) ->
    {
        Bundle bundle = new Bundle();
        bundle.putInt("action", 4);
        bundle.putInt("listIndex", position);
        listener.dispatch(bundle);
    };

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With an empty list both areas stay GONE, as onCreateView left them.
        if (sensors.size()>0)
        {
            titleLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
        }
        // The adapter reads sensors on every getCount and getView call, so it shows the list as it
        // is whenever the ListView asks.
        SensorAdapter adapter = new SensorAdapter(getActivity());
        sensorList.setOnItemClickListener(itemClickListener);
        sensorList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_devices_list, container, false);
        ImageView ivAddSensor = view.findViewById(R.id.ivAddSensor);
        sensorList = view.findViewById(R.id.list_sensor);
        titleLayout = view.findViewById(R.id.llSensorTitle);
        listLayout = view.findViewById(R.id.llSensorList);
        // Hidden until onActivityCreated finds at least one sensor.
        titleLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        ivAddSensor.setOnClickListener(addClickListener);
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        if (context instanceof Activity)
        {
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

    public class SensorAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        SensorAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // With no sensors getCount is 0 as well, so no row exists to be enabled.
            if (sensors.size() == 0)
            {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount()
        {
            return sensors.size();
        }

        @Override
        public Object getItem(int position)
        {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position, the same value sent as listIndex on a tap.
            return position;
        }
        
        /**
         * Caches the icon and name views in the row's tag so a recycled row skips findViewById.
         */
        private final class ViewHolder
        {
            public ImageView icon;
            public TextView nameText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            PtzPoint sensorPoint = (PtzPoint)getItem(position);
            // A new row is inflated and its holder stored as the tag; a recycled convertView
            // reuses the holder saved when it was first built.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.sensor_list, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.sensor_icon);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.sensor_name);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Each listed type has two icons: armed 0 picks the "03" drawable and any other value
            // picks the "04" one, so type 0x11 with armed 1 gets img_pir04_sensorsetup. A type not
            // listed leaves the icon the inflated or recycled view already had.
            switch (sensorPoint.type)
            {
                case 0x10: // 자석 센서
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_mag03_sensorsetup) : getResources().getDrawable(R.mipmap.img_mag04_sensorsetup));
                    break;
                }
                case 0x11: // PIR 센서
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_pir03_sensorsetup) : getResources().getDrawable(R.mipmap.img_pir04_sensorsetup));
                    break;
                }
                case 0x26: // 전원 on/off 센서
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_power03_sensorsetup) : getResources().getDrawable(R.mipmap.img_power04_sensorsetup));
                    break;
                }
                case 0x25: // 사이렌 센서
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_indoor_siren03_sensorsetup) : getResources().getDrawable(R.mipmap.img_indoor_siren04_sensorsetup));
                    break;
                }
                case 0x37: // 연기센서
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_smork_detect03_sensorsetup) : getResources().getDrawable(R.mipmap.img_smork_detect04_sensorsetup));
                    break;
                }
                case 0x16: // 스마트 리모콘
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_remote03_sensorsetup) : getResources().getDrawable(R.mipmap.img_remote04_sensorsetup));
                    break;
                }
                case 0x28: // 스마트 차임
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_chime03_sensorsetup) : getResources().getDrawable(R.mipmap.img_chime04_sensorsetup));
                    break;
                }
                // Two type codes share the button icons.
                case 0x15: // 버튼
                case 0x1A: // 버튼
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_button03_sensorsetup) : getResources().getDrawable(R.mipmap.img_button04_sensorsetup));
                    break;
                }
                case 0x38: // 물누설 탐지
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_water_leak03_sensorsetup) : getResources().getDrawable(R.mipmap.img_water_leak04_sensorsetup));
                    break;
                }
                case 0x1B: // 스마트판넬
                {
                    viewHolder.icon.setImageDrawable(sensorPoint.armed == 0 ? getResources().getDrawable(R.mipmap.img_smart_pane03_sensorsetup) : getResources().getDrawable(R.mipmap.img_smart_pane04_sensorsetup));
                    break;
                }
            }
            viewHolder.nameText.setText(sensorPoint.name);
            // Visibility is set both ways because rows are recycled: a row hidden for one sensor
            // must be shown again when reused for an enabled one. A hidden row still counts in
            // getCount.
            if (sensorPoint.enabled == 0)
            {
                convertView.setVisibility(View.GONE);
            }
            else
            {
                convertView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
