/*
 * Builds the sensor selection screen. Each sensor row is shown only when the device reports its
 * type code and the name appears in the sensor_type_list resource, and tapping an entry sends
 * action 2 with that entry's type code to the host activity. The device, its supported types and
 * the already paired sensors come from static fields of FragmentActivitySensorSetup, which must be
 * set before the fragment is created and its view built. When two or more paired sensors have type
 * 22, the remoter entry is disabled.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.wizard.WizardActionListener;

import app.device.protocol.PtzPoint;

import java.util.List;

public class SensorSelectFragment extends Fragment {
	// Listener to send action when user clicks on button.
	private WizardActionListener listener = null;
	/**
	 * Read once when the fragment is constructed; later reassignment of the static field is not
	 * seen here.
	 */
	private List<PtzPoint> sensorList = FragmentActivitySensorSetup.sensorList;
	/**
	 * Maps the clicked view id to a type code; any id not listed, such as
	 * setup_select_gate_maglock, falls to the default of 16, and the button entry always sends 21
	 * even though its row is also shown for 26.
	 */
	private View.OnClickListener sensorClickListener = v -> {
		// send action to activity
		Bundle bundle = new Bundle();
		bundle.putInt("action", 2);
		switch (v.getId()) {
			case R.id.setup_select_button:
				bundle.putByte("sensorType", (byte) 21);
				break;
			case R.id.setup_select_door_chime:
				bundle.putByte("sensorType", (byte) 40);
				break;
			case R.id.setup_select_gate_pir:
				bundle.putByte("sensorType", (byte) 17);
				break;
			case R.id.setup_select_indoor_siren:
				bundle.putByte("sensorType", (byte) 37);
				break;
			case R.id.setup_select_power_switch:
				bundle.putByte("sensorType", (byte) 38);
				break;
			case R.id.setup_select_remoter:
				bundle.putByte("sensorType", (byte) 22);
				break;
			case R.id.setup_select_smart_panel:
				bundle.putByte("sensorType", (byte) 27);
				break;
			case R.id.setup_select_smoke_detector:
				bundle.putByte("sensorType", (byte) 55);
				break;
			case R.id.setup_select_water_leak:
				bundle.putByte("sensorType", (byte) 56);
				break;
			default:
				bundle.putByte("sensorType", (byte) 16);
				break;
		}

		// listener is set in onAttach and is null before then.
		listener.dispatch(bundle);
	};

	/**
	 * Turns support into View.VISIBLE or View.GONE, so unsupported rows take no space in the
	 * layout.
	 */
	private int visibilityFor(String sensorName, byte sensorType) {
		return isSensorSupported(sensorName, sensorType) ? View.VISIBLE : View.GONE;
	}

	/**
	 * Linear search of the sensor_type_list string array, reloaded on every call; the name must
	 * match exactly, including case.
	 */
	private boolean isSensorTypeListed(String sensorName) {
		String[] list = getResources().getStringArray(R.array.sensor_type_list);
		for (String name : list) {
			if (sensorName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts paired sensors with type 22 and reports true from two upward.
	 */
	private boolean hasMultipleRemoters() {
		int count = 0;
		for (PtzPoint p : sensorList) {
			if (p.type == 22) {
				count++;
			}
		}
		return count >= 2;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.setting_sensor_select_devices, container, false);
		layout.findViewById(R.id.sensor_list_windows).setVisibility(visibilityFor("RF_MAGNETIC", (byte) 16));
		layout.findViewById(R.id.setup_select_gate_maglock).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_motion).setVisibility(visibilityFor("RF_PIR", (byte) 17));
		layout.findViewById(R.id.setup_select_gate_pir).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_remoter).setVisibility(visibilityFor("RF_REMOTER", (byte) 22));
		layout.findViewById(R.id.setup_select_remoter).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_door_chime)
				.setVisibility(visibilityFor("RF_DOOR_CHIME", (byte) 40));
		layout.findViewById(R.id.setup_select_indoor_siren).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_siren)
				.setVisibility(visibilityFor("RF_INDOOR_SIREN", (byte) 37));
		layout.findViewById(R.id.setup_select_power_switch).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_power)
				.setVisibility(visibilityFor("RF_POWER_SWITCH", (byte) 38));
		layout.findViewById(R.id.setup_select_smoke_detector).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_smoke)
				.setVisibility(visibilityFor("RF_SMOKE_DETECTOR", (byte) 55));
		layout.findViewById(R.id.setup_select_door_chime).setOnClickListener(sensorClickListener);

		// One row covers two codes: it is visible when either 21 (RF_BUTTON) or 26
		// (RF_PANIC_BUTTON) passes isSensorSupported.
		layout.findViewById(R.id.sensor_list_button)
				.setVisibility((isSensorSupported("RF_BUTTON", (byte) 21) || isSensorSupported("RF_PANIC_BUTTON", (byte) 26)) ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.setup_select_button).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_water_leak)
				.setVisibility(visibilityFor("RF_WATERLEAK_DETECT", (byte) 56));
		layout.findViewById(R.id.setup_select_water_leak).setOnClickListener(sensorClickListener);

		layout.findViewById(R.id.sensor_list_smart_panel)
				.setVisibility(visibilityFor("RF_SMART_PANEL", (byte) 27));
		layout.findViewById(R.id.setup_select_smart_panel).setOnClickListener(sensorClickListener);

		// setEnabled only blocks taps; the remoter row itself stays visible.
		if (hasMultipleRemoters()) {
			layout.findViewById(R.id.setup_select_remoter).setEnabled(false);
		}

		return layout;
	}

	/**
	 * Both checks must pass. For example, RF_PIR with 17 returns true only if 17 is among the
	 * device's supported types and "RF_PIR" is in the resource array. The byte is widened to int
	 * for the comparison.
	 */
	private boolean isSensorSupported(String sensorName, byte sensorType) {
		int[] sensorTypeList = FragmentActivitySensorSetup.device
				.getDeviceInfo()
				.getSupportedSensorTypes();
		for (int type : sensorTypeList) {
			if (type == sensorType && isSensorTypeListed(sensorName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// The cast requires the host to be FragmentActivitySensorSetup; any other activity
			// throws ClassCastException.
			listener = (FragmentActivitySensorSetup) context;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On API levels below 23 this older callback also sets the listener to the same host.
		if (Build.VERSION.SDK_INT < 23) {
			listener = (FragmentActivitySensorSetup) activity;
		}
	}

}
