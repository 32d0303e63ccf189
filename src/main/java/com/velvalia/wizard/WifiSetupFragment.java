package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.device.protocol.NameRecord;
import com.atomslabs.camsees.gcm.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Wi-Fi step of the wizard. The user picks a network from FragmentActivityWizard.getWifiApList()
 * and enters its password, or skips the step.
 */
public class WifiSetupFragment extends Fragment {
	private WizardActionListener wizardHost = null;

	private Spinner wifiSpinner;
	private EditText passwordEdit;
	private ImageView passwordToggle;
	private Button okButton, skipButton;

	private ArrayList<NameRecord> wifiList;
	private NameRecord selectedWifi;
	private boolean passwordHidden = true;

	private View.OnClickListener togglePasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			passwordHidden = !passwordHidden;
			// The image shows the opposite of the current state: img_n_show_setup while the
			// password is hidden, img_n_hide_setup while it is shown.
			passwordToggle.setImageDrawable(A().getDrawable(passwordHidden ?
					R.mipmap.img_n_show_setup : R.mipmap.img_n_hide_setup));
			if (passwordHidden) {
				passwordEdit.setTransformationMethod(
						PasswordTransformationMethod.getInstance());
			} else {
				// HideReturnsTransformationMethod shows the password as plain text.
				passwordEdit.setTransformationMethod(
						HideReturnsTransformationMethod.getInstance());
			}
		}
	};
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (validateInput()) {
				// selectedWifi stays null until the spinner reports a selection, so null can reach
				// the wizard here.
				FragmentActivityWizard.wifiApInfo = selectedWifi;
				Bundle b = new Bundle();
				// Leading and trailing spaces are dropped from the password before it is passed
				// on.
				b.putString("wifiPassword", passwordEdit.getText().toString().trim());
				b.putInt("action", 19);
				wizardHost.dispatch(b);
			}
		}

		private boolean validateInput() { return true; }
	};
	private View.OnClickListener skipClickListener = v -> {
		Bundle b = new Bundle();
		b.putInt("action", 20);
		wizardHost.dispatch(b);
	};
	private View.OnClickListener cancelClickListener = v -> {
		// Throws NullPointerException if g() yields null.
		Objects.requireNonNull(g()).setResult(Activity.RESULT_CANCELED);
		g().finish();
	};

	public void U() { super.U(); }

	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		// Needs the views looked up in a(LayoutInflater, ...). If that has not run, the
		// setOnClickListener calls below throw NullPointerException.
		wifiList = FragmentActivityWizard.getWifiApList();
		passwordToggle.setOnClickListener(togglePasswordListener);
		okButton.setOnClickListener(nextClickListener);
		skipButton.setOnClickListener(skipClickListener);

		// Entries are built index for index from wifiList, so a spinner position is also a
		// wifiList index.
		String[] ssids = new String[wifiList.size()];
		for (int i = 0; i < wifiList.size(); i++) {
			// trim() also strips trailing NUL padding, since it removes every char up to U+0020.
			// For example, "Home\0\0\0" becomes "Home". Decoding uses the platform default
			// charset.
			ssids[i] = new String(wifiList.get(i).nameBytes).trim();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(g()),
				android.R.layout.simple_spinner_item, ssids);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifiSpinner.setAdapter(adapter);
		wifiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
									   int position, long id) {
				selectedWifi = wifiList.get(wifiSpinner.getSelectedItemPosition());
			}

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		View v = inflater.inflate(R.layout.wizard_outdoor_cam_setup_wifi, container, false);

		wifiSpinner = v.findViewById(R.id.spinWiFiSSID);
		passwordEdit = v.findViewById(R.id.edtWiFiPassword);
		passwordToggle = v.findViewById(R.id.view_wifi_pwd);
		okButton = v.findViewById(R.id.btnOdCamSetWiFiOk);
		skipButton = v.findViewById(R.id.btnOdCamSkipSetWiFi);
		((FragmentActivityWizard) Objects.requireNonNull(g())).setTitleButtons(v,
				R.string.setting_wizard_title_setup_camera, null, cancelClickListener);
		return v;
	}

	public void a(Context context) {
		super.a(context);
		// wizardHost is null when the context is not an Activity. An Activity that is not a
		// FragmentActivityWizard throws ClassCastException.
		wizardHost = (context instanceof Activity) ? (FragmentActivityWizard) context : null;
	}

	public void a(Activity activity) {
		super.a(activity);
		wizardHost = (FragmentActivityWizard) activity;
	}
}
